/*
 * Compresses JavaScript and CSS files with the YUI compressor library, reading input and writing
 * output as UTF-8. Each method opens both files in a try-with-resources block, so they are closed
 * on every path. The output file is created or truncated before compression starts, so a failed
 * run can leave it empty or partial. I/O failures and JavaScript syntax errors both surface as
 * CompressorException.
 */
package org.glassfish.avatar.spi.impl;

import com.yahoo.platform.yui.compressor.CssCompressor;
import com.yahoo.platform.yui.compressor.JavaScriptCompressor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.glassfish.avatar.spi.Compressor;
import org.glassfish.avatar.spi.CompressorException;
import org.glassfish.avatar.util.Buffer;
import org.glassfish.avatar.util.Log;
import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;

public class YUICompressor implements Compressor {

	/**
	 * Evaluating this class literal during static initialization resolves JavaScriptCompressor. A
	 * missing YUI library therefore fails when this class is first initialized rather than midway
	 * through a compressJS call.
	 */
	private static final Class<?> FORCE_LOAD = JavaScriptCompressor.class;
	
	@Override
	@SuppressWarnings("empty-statement")
	public void compressJS(final File inputFile, File outputFile, Buffer buffer)
			throws CompressorException {
		try (
			final InputStreamReader in =
							new InputStreamReader(new FileInputStream(inputFile), "utf-8");
			final OutputStreamWriter out =
					new OutputStreamWriter(new FileOutputStream(outputFile), "utf-8");
		) {
			JavaScriptCompressor compressor = new JavaScriptCompressor(in, new ErrorReporter() {

				@Override
				public void warning(String message, String sourceName,
						int line, String lineSource, int lineOffset) {
					Log.logWarning("YUICompressor Warning: " + inputFile + "  "
							+ line + ':' + lineOffset + ':' + message);
				}

				@Override
				public void error(String message, String sourceName, 
						int line, String lineSource, int lineOffset) {
					// ErrorReporter.error declares no checked exceptions, so CompressorException
					// must be unchecked here; throwing it aborts parsing and escapes compressJS.
					throw new CompressorException("YUICompressor Error: " + inputFile + "  " 
							+ line + ':' + lineOffset + ':' + message);
				}

				@Override
				public EvaluatorException runtimeError(String message, String sourceName,
						int line, String lineSource, int lineOffset) {
					// Routed to error, which always throws, so the null return is never reached.
					error(message, sourceName, line, lineSource, lineOffset);
					return null;
				}

			});
			// Arguments are: line-break column -1 (no line breaks added), munge local names, not
			// verbose, drop redundant semicolons, and keep micro-optimizations enabled.
			compressor.compress(out, -1, true, false, false, false);
		} catch (IOException e) {
			throw new CompressorException(e);
		}
	}

	@Override
	public void compressCSS(File inputFile, File outputFile, Buffer buffer)
			throws CompressorException {
		try (
			final InputStreamReader in =
						new InputStreamReader(new FileInputStream(inputFile), "utf-8");
			final OutputStreamWriter out =
					new OutputStreamWriter(new FileOutputStream(outputFile), "utf-8");
		) {
			CssCompressor compressor = new CssCompressor(in);
			// A line-break column of -1 means no line breaks are inserted.
			compressor.compress(out, -1);
		} catch (IOException e) {
			throw new CompressorException(e);
		}
	}

}
