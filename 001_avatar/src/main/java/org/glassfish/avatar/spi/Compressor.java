/*
 * Declares JavaScript and CSS compression from an input file to an output file using a Buffer,
 * with one shared implementation created at class load from the default extension factory.
 */
package org.glassfish.avatar.spi;

import java.io.File;

import org.glassfish.avatar.spi.impl.CompressorExtension;
import org.glassfish.avatar.util.Buffer;
import org.glassfish.avatar.util.ExtensionFactory;

public interface Compressor {
    
    Compressor COMPRESSOR =
            ExtensionFactory.defaultExtensionFactory().newInstance(
            new CompressorExtension());
        
    void compressJS(File in, File out, Buffer buffer) throws CompressorException;
    void compressCSS(File in, File out, Buffer buffer) throws CompressorException;
}
