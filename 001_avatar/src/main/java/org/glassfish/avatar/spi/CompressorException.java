package org.glassfish.avatar.spi;

/**
 * Unchecked, so it can be thrown from the compressor's error callbacks, which declare nothing.
 */
public class CompressorException extends RuntimeException {

    public CompressorException(String message) {
        super(message);
    }

    public CompressorException(Throwable cause) {
        super(cause);
    }
}
