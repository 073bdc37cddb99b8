/*
 * Compiles a small application with the sass option on and checks the CSS that results. A .scss
 * file that imports an underscore partial is turned into a .css beside it, and the partial gets no
 * .css of its own. A .css newer than its source is left untouched. A source that does not parse
 * fails the compile with an exception naming that file.
 */
package org.glassfish.avatar.spi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.HashMap;
import java.util.Map;

import org.glassfish.avatar.compiler.Compiler;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SASSProcessorTest {

    /**
     * Options for Compiler.newInstance that turn SASS processing on; each compile in this class
     * receives this one map.
     */
    private static final Map<String, String> SASS = new HashMap<String, String>(Map.of("sass", "true"));

    @Test
    public void compileTurnsScssIntoCss(@TempDir Path app) throws Exception {
        Files.createDirectories(app.resolve("view/src"));
        Files.createDirectories(app.resolve("view/css/parts"));
        Files.writeString(app.resolve("avatar.properties"), "");
        // The page gives the compile a main view, so the check for view/index.html below can show
        // that compilation went on past SASS.
        Files.writeString(app.resolve("view/src/index.html"),
                "<a:app xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:a=\"http://www.glassfish.org/avatar\">\n"
                + "  <a:view id=\"home\" main=\"true\"><p>Hi</p></a:view>\n</a:app>\n");
        // The leading underscore marks a partial: site.scss imports it as "parts/colors", without
        // the underscore or the extension.
        Files.writeString(app.resolve("view/css/parts/_colors.scss"), "$accent: #336699;\n");
        Files.writeString(app.resolve("view/css/site.scss"),
                "@import \"parts/colors\";\n$gap: 4px;\n.title { color: $accent; margin: $gap * 2; }\n");

        Compiler.newInstance(app.toFile(), SASS).compile();
        Path css = app.resolve("view/css/site.css");
        String text = Files.readString(css);
        // $gap is 4px, so margin: $gap * 2 must come out as 8px, and the variable from the partial
        // must resolve to #336699.
        assertTrue(text.contains("color: #336699;") && text.contains("margin: 8px;"), text);
        assertTrue(Files.notExists(app.resolve("view/css/parts/_colors.css")));
        // The compile went on under its lock after SASS: the page is written.
        assertTrue(Files.exists(app.resolve("view/index.html")));

        // A .css newer than its source is kept; a broken source is an error naming the file.
        Files.writeString(css, "kept");
        // The timestamp is a minute in the future, so site.css counts as newer than site.scss.
        Files.setLastModifiedTime(css, FileTime.fromMillis(System.currentTimeMillis() + 60000));
        Files.writeString(app.resolve("view/css/broken.scss"), ".x { color: red;\n");
        // The brace is never closed, so this source fails to compile.
        SASSProcessorException e = assertThrows(SASSProcessorException.class,
                () -> Compiler.newInstance(app.toFile(), SASS).compile());
        assertTrue(e.getMessage().contains("broken.scss"), e.getMessage());
        // The newer site.css keeps its text even though the compile failed.
        assertEquals("kept", Files.readString(css));
    }
}
