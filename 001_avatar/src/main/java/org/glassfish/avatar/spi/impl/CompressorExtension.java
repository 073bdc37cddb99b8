/*
 * Supplies the Compressor used to shrink JavaScript and CSS files. The constructor hands the
 * Extension base four things: a descriptor of the YUI compressor jar (file name prefix, file name
 * and download location), the Compressor interface, the YUICompressor class name and a true flag.
 * newDefaultInstance provides a built-in compressor instead. NoOpCompressor is the fallback that
 * copies each input file to its output through the shared Buffer.
 */
package org.glassfish.avatar.spi.impl;

import java.io.File;
import java.io.IOException;

import org.glassfish.avatar.spi.Compressor;
import org.glassfish.avatar.spi.CompressorException;
import org.glassfish.avatar.util.Buffer;
import org.glassfish.avatar.util.Extension;

public class CompressorExtension extends Extension<Compressor> {

	public static final String VERSION = "2.4.8";
	
	private static final String CLASS_NAME = "org.glassfish.avatar.spi.impl.YUICompressor";
	private static final String JAR_NAME_PREFIX = "yuicompressor-";
	private static final String JAR_NAME = JAR_NAME_PREFIX + VERSION + ".jar";
	private static final String BASE_URL = "https://github.com/yui/yuicompressor/releases/download/";
	private static final String JAR_URL = BASE_URL + "v" + VERSION
			+ "/yuicompressor-" + VERSION + ".jar";

	public CompressorExtension() {
		super(new Artifact(JAR_NAME_PREFIX, JAR_NAME, JAR_URL), Compressor.class, CLASS_NAME, true);
	}
	
	/**
	 * Tries JSMinCompressor first. If constructing it throws anything, it returns NoOpCompressor;
	 * because Throwable is caught, this includes linkage errors.
	 */
	@Override
	public Compressor newDefaultInstance() {
		try {
			return new JSMinCompressor();
		} catch (Throwable t) {
			return new NoOpCompressor();
		}
	}

	@Override
	protected void initialize(Compressor extension) {
	}
	
	public static class NoOpCompressor implements Compressor {

		@Override
		public void compressJS(File inputFile, File outputFile, Buffer buffer)
				throws CompressorException {
			copy(inputFile, outputFile, buffer);
		}

		@Override
		public void compressCSS(File inputFile, File outputFile, Buffer buffer)
				throws CompressorException {
			copy(inputFile, outputFile, buffer);
		}

		/**
		 * Wraps the IOException from Buffer.copy in CompressorException so both compress methods
		 * keep the interface's declared exception.
		 */
		private static void copy(File inputFile, File outputFile, Buffer buffer)
				throws CompressorException {
			try {
				buffer.copy(inputFile, outputFile);
			} catch (IOException e) {
				throw new CompressorException(e);
			}
		}
	}
}
