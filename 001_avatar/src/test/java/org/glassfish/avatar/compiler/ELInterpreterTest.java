/*
 * Checks that an ELInterpreter built from the options a FileArchive holds evaluates #{...}
 * expressions to booleans. The options come from the avatar.properties file written into a
 * temporary application directory, and the expressions cover plain flags, negation joined with
 * "and", and comparison against a string value.
 */
package org.glassfish.avatar.compiler;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.glassfish.avatar.archive.FileArchive;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ELInterpreterTest {

    @Test
    void evaluatesOptionExpressions(@TempDir Path app) throws Exception {
        Files.writeString(app.resolve("avatar.properties"), "debug=true\noffline=false\nwidgetLib=jquery\n");
        FileArchive archive = new FileArchive("app", null, app.toFile());
        try {
            ELInterpreter el = new ELInterpreter(archive.getOptions());
            assertTrue(el.evaluateExpr("#{debug}"));
            assertFalse(el.evaluateExpr("#{offline}"));
            // offline=false makes !offline true and widgetLib is jquery, so both sides hold and
            // the whole expression is true.
            assertTrue(el.evaluateExpr("#{!offline and widgetLib == 'jquery'}"));
            assertFalse(el.evaluateExpr("#{widgetLib == 'dojo'}"));
            // An option that is not set is false, not an error.
            assertFalse(el.evaluateExpr("#{sass}"));
        } finally {
            // Closing in finally releases the archive even when an assertion fails.
            archive.close();
        }
    }
}
