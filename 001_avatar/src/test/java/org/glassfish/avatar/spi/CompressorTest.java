/*
 * Runs the default Compressor on small script and style files in a temporary directory and checks
 * what it writes. The minified script must be much shorter, must lose its local names and must
 * still compute the same result when Nashorn evaluates it. The CSS must reduce to one exact line,
 * and a script that does not parse must fail with a CompressorException whose message names the
 * source file.
 */
package org.glassfish.avatar.spi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.script.ScriptEngine;

import org.glassfish.avatar.spi.impl.YUICompressor;
import org.glassfish.avatar.util.Buffer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

public class CompressorTest {

    @Test
    public void minifiesScriptAndStyle(@TempDir Path dir) throws Exception {
        // Long local names and a trailing comment give minification something to strip, so the
        // output can drop below half the input's length.
        String js = "function twice(aVeryLongLocalName) {\n"
                + "    var anotherVeryLongLocalName = aVeryLongLocalName * 2; // doubled\n"
                + "    return anotherVeryLongLocalName;\n}\n";
        File in = write(dir, "in.js", js);
        File out = dir.resolve("out.js").toFile();
        // Pins the shared default instance to the YUI implementation before its output is judged.
        assertEquals(YUICompressor.class, Compressor.COMPRESSOR.getClass());
        Compressor.COMPRESSOR.compressJS(in, out, new Buffer());
        String min = Files.readString(out.toPath());
        assertTrue(min.length() < js.length() / 2, min);
        assertFalse(min.contains("aVeryLongLocalName"), min);
        // Evaluating the minified text and calling twice(21) must still give 42, which shows that
        // renaming the locals kept the behaviour.
        ScriptEngine engine = new NashornScriptEngineFactory().getScriptEngine();
        assertEquals(42, ((Number) engine.eval(min + "\ntwice(21)")).intValue());

        File css = write(dir, "in.css", "body {\n    color: #ff0000;  /* red */\n    margin: 0px;\n}\n");
        File cssOut = dir.resolve("out.css").toFile();
        Compressor.COMPRESSOR.compressCSS(css, cssOut, new Buffer());
        // The comment and whitespace are dropped, #ff0000 becomes red and 0px becomes 0.
        assertEquals("body{color:red;margin:0}", Files.readString(cssOut.toPath()));
    }

    @Test
    public void brokenScriptIsACompressorException(@TempDir Path dir) throws Exception {
        // The unclosed parameter list makes this script fail to parse.
        File in = write(dir, "bad.js", "function broken( {\n  return 1;\n");
        CompressorException e = assertThrows(CompressorException.class,
                () -> Compressor.COMPRESSOR.compressJS(in, dir.resolve("bad.min.js").toFile(), new Buffer()));
        assertTrue(e.getMessage().contains("bad.js"), e.getMessage());
    }

    private static File write(Path dir, String name, String text) throws Exception {
        return Files.writeString(dir.resolve(name), text).toFile();
    }
}
