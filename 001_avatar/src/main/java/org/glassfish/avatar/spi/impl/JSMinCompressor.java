/*
 * Adds nothing to NoOpCompressor, so its compress methods copy input to output unchanged.
 */
package org.glassfish.avatar.spi.impl;

public class JSMinCompressor extends CompressorExtension.NoOpCompressor {

}
