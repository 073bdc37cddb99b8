/*
 * Runs the three XSLT tools, GenModelLib, GenReferenceDoc and Xml2Html, on the core definitions
 * from the test classpath and checks what they print. The out helper captures a main method's
 * standard output into a UTF-8 string. The reference-doc test takes its expected ids by scanning
 * the definition files directly. The usage test starts each tool in a separate JVM so that its
 * exit status can be read.
 */
package org.glassfish.avatar.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * The three XSLT tools, run through their main methods on the core definitions.
 */
public class ToolsTest {

    /**
     * Lets a lambda calling a main method that declares checked exceptions be passed to out.
     */
    private interface Main {
        void run() throws Exception;
    }

    /**
     * Standard output is swapped for an in-memory UTF-8 stream and put back in finally, so a
     * failing main cannot leave System.out redirected for later tests.
     */
    private static String out(Main main) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try {
            main.run();
        } finally {
            System.setOut(old);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    private static Path coreSources() throws Exception {
        // Turns the classpath resource into a file-system Path, so these resources must lie in a
        // directory on disk for Files.walk and resolve to work.
        return Paths.get(ToolsTest.class.getResource("/view/org.glassfish.avatar/src").toURI());
    }

    @Test
    public void genModelLibPrintsEachLibrary() throws Exception {
        // With no arguments the jQuery variant is printed, so the dojo run must say nothing of
        // jQuery.
        String jquery = out(() -> GenModelLib.main(new String[0]));
        assertTrue(jquery.contains("system.model.modelLoad = function modelLoad("), jquery);
        assertTrue(jquery.contains("jQuery.ajax("), jquery);
        String dojo = out(() -> GenModelLib.main(new String[] {"--widgetLib=dojo"}));
        assertTrue(dojo.contains("system.model.modelRequest = function modelRequest("), dojo);
        assertTrue(dojo.contains("dojo/request"), dojo);
        assertFalse(dojo.contains("jQuery"), dojo);
    }

    @Test
    public void genReferenceDocListsEveryCoreDefinition() throws Exception {
        String html = out(() -> GenReferenceDoc.main(new String[0]));
        assertTrue(html.startsWith("<!DOCTYPE html>") && html.trim().endsWith("</html>"), html);
        Pattern id = Pattern.compile("<a:definition id=\"([^\"]+)\"");
        List<Path> files;
        try (Stream<Path> s = Files.walk(coreSources())) {
            // modelLibrary.xml is left out of the expected ids; each other .xml file under the
            // sources is scanned.
            files = s.filter(p -> p.toString().endsWith(".xml") && !p.endsWith("modelLibrary.xml"))
                    .collect(Collectors.toList());
        }
        // Guards the loop below: if it found no files it would pass without checking anything.
        assertTrue(files.size() >= 4, files.toString());
        for (Path file : files) {
            Matcher m = id.matcher(Files.readString(file));
            while (m.find()) {
                // Each definition id must have both a heading and a link to it in the generated
                // document.
                assertTrue(html.contains("<h3>" + m.group(1) + "</h3>"), m.group(1));
                assertTrue(html.contains("href=\"#" + m.group(1) + "\""), m.group(1));
            }
        }
        assertTrue(html.contains("<td>value</td><td>ExprR</td><td>mandatory</td>"), html);
        assertTrue(html.contains("For the dijit widget library only."), html);
    }

    @Test
    public void xml2HtmlDescribesADefinitionFile() throws Exception {
        String file = coreSources().resolve("node.xml").toString();
        String html = out(() -> Xml2Html.main(new String[] {file}));
        assertTrue(html.contains("<title>node.xml</title>"), html);
        assertTrue(html.contains("<h2 id=\"view\">view</h2>"), html);
        assertTrue(html.contains("<li>title (String, optional, translated)</li>"), html);
    }

    @Test
    public void badOptionPrintsUsage() throws Exception {
        // Each run pairs a tool's class name with arguments it rejects: an unknown widget library,
        // a widget option given to GenReferenceDoc, and two input files for Xml2Html.
        String[][] runs = {
            {"GenModelLib", "--widgetLib=dijit"},
            {"GenReferenceDoc", "--widgetLib=dojo"},
            {"Xml2Html", "a.xml", "b.xml"},
        };
        for (String[] run : runs) {
            // The child JVM uses the same java executable and classpath as this test.
            List<String> command = new ArrayList<String>(List.of(
                    Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"), "org.glassfish.avatar.util." + run[0]));
            command.addAll(List.of(run).subList(1, run.length));
            // Standard error is merged into standard output, so the usage text is found on
            // whichever stream it is written to.
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            // All output is read before waitFor, so the child cannot block on a full pipe while
            // the test waits for it to exit.
            String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(1, p.waitFor(), text);
            assertTrue(text.contains("Usage: "), text);
        }
    }
}
