/*
 * Compiles copies of the sample application and checks the generated scripts, pages, copied files
 * and locale bundle, including a second compile that finds nothing to do and one after a text
 * edit. Other tests edit index.html to cause source errors and check each message's text, file and
 * line, and check the offline compile's need for a theme folder and its resolving of relative
 * module paths. Single EL expressions are compiled directly with ELCompiler, and one result is run
 * in Nashorn to check its value. Each test works on its own copy from copySample, so edits never
 * leak between tests.
 */
package org.glassfish.avatar.compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import javax.script.ScriptEngine;
import javax.xml.namespace.QName;

import org.glassfish.avatar.Options;
import org.glassfish.avatar.tree.ElementNode;
import org.glassfish.avatar.tree.Identifier;
import org.glassfish.avatar.tree.Namespace;
import org.glassfish.avatar.tree.SourceException;
import org.glassfish.avatar.util.GeneratedResourceBundle;
import org.glassfish.avatar.util.ModuleResourceBundle;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

/**
 * Compiles the sample application under src/test/resources/sample, copied to a temporary
 * directory first.
 */
public class CompilerTest {

    @TempDir
    Path dir;

    @Test
    public void compilesSampleApplication() throws Exception {
        Path app = copySample();
        Compiler compiler = Compiler.newInstance(app.toFile(), new HashMap<String, String>());
        // The first compile returns true; a second one with no changes returns false, as checked
        // at the end of this test.
        assertTrue(compiler.compile(), "services were copied");

        String js = read(app, "view/bin/application.js");
        // template, extension, like, idref and instance
        assertTrue(js.contains("'id': 'WelcomePanel'") && js.contains("'Welcome'"), js);
        // The text 'Added' must come after the greeting node's id in the generated script.
        assertTrue(js.indexOf("'Added'") > js.indexOf("'id': 'greeting'"), js);
        // Splitting with limit -1 keeps a trailing empty piece, so pieces minus one counts the
        // matches: "x'label': 'Hello'" splits into "x" and "", which is one match; two are
        // expected.
        assertEquals(2, js.split("'label': 'Hello'", -1).length - 1, js);
        assertTrue(js.indexOf("(c) 2013") > js.indexOf("'id': 'home'"), js);
        assertTrue(js.contains("var counter = new Counter();"), js);
        // bindings in an attribute and in text
        assertTrue(js.contains("this.parent.setExpr('text', 'Count: ' + this.instances[0].count)"), js);
        assertTrue(js.contains("this.parent.setExpr('value', 'Hello ' + this.instances[0].count)"), js);
        assertTrue(js.contains("instances: [ counter ]"), js);
        assertTrue(js.contains("function Greeter() { helper(); }") && js.contains("function helper()"), js);
        // The core script is an AMD module with an empty dependency list.
        assertTrue(read(app, "view/bin/org/glassfish/avatar.js").startsWith("define('org/glassfish/avatar', [],"));

        // The pages are generated from view/src into view itself, linking the core and application
        // scripts and the style sheets.
        String index = read(app, "view/index.html");
        assertTrue(index.contains("<script src=\"bin/org/glassfish/avatar.js\">")
                && index.contains("<script src=\"bin/application.js\">"), index);
        assertTrue(index.contains("href=\"css/app.css\"") && index.contains("href=\"css/greeter.css\""), index);
        assertTrue(read(app, "view/about.html").contains("data-view=\"about\""));

        // Scripts under view/js and service sources are copied unchanged into bin, keeping their
        // subfolders.
        assertEquals(read(app, "view/js/app/main.js"), read(app, "view/bin/app/main.js"));
        assertEquals(read(app, "view/js/app/util.js"), read(app, "view/bin/app/util.js"));
        assertEquals(read(app, "view/js/legacy.js"), read(app, "view/bin/legacy.js"));
        assertEquals(read(app, "service/src/hello.js"), read(app, "service/bin/hello.js"));
        // Text from the sample's markup is collected into the view's default locale bundle.
        assertTrue(bundle(app).containsValue("Welcome"));

        assertFalse(compiler.compile(), "nothing changed");
    }

    @Test
    public void reportsSourceErrorsWithFileAndLine() throws Exception {
        // Each case gives the text to find in index.html, what to put in its place, and the start
        // of the expected error message.
        String[][] cases = {
            // an unknown element, and a greeter without its mandatory label
            { "<img src=\"img/logo.png\"/>", "<app:nothing/>", "Unknown element" },
            { "<app:greeter label=\"Bye\" like=\"greeting\"/>", "<app:greeter like=\"greeting\"/>",
                "Mandatory property 'label'" },
            // ext1, checked first, has a dependent in the cycle ext2, ext3
            { "</a:extension>", "</a:extension><a:extension id=\"ext2\" depends=\"ext1,ext3\"/>"
                + "<a:extension id=\"ext3\" depends=\"ext2\"/>", "The extension" }
        };
        for (String[] c : cases) {
            // A fresh copy for each case, so earlier replacements do not carry over.
            Path app = copySample();
            Path index = app.resolve("view/src/index.html");
            List<String> lines = new ArrayList<>(Files.readAllLines(index));
            int line = 0;
            // Finds the first line holding the text; if no line holds it, get throws and the test
            // fails.
            while (!lines.get(line).contains(c[0])) {
                line++;
            }
            // Only that one line changes, so the line the error must name is known.
            lines.set(line, lines.get(line).replace(c[0], c[1]));
            Files.write(index, lines);
            SourceException e = assertThrows(SourceException.class,
                    () -> Compiler.newInstance(app.toFile(), new HashMap<String, String>()).compile());
            assertTrue(e.getMessage().startsWith(c[2]), e.getMessage());
            assertTrue(e.getMessage().contains("src/index.html line " + (line + 1) + ","), e.getMessage());
        }
    }

    @Test
    public void bundleKeepsUnchangedKeysWhenOneTextChanges() throws Exception {
        Path app = copySample();
        assertTrue(Compiler.newInstance(app.toFile(), new HashMap<String, String>()).compile());
        // The bundle after the first compile is the baseline for the comparison below.
        Properties before = bundle(app);

        Path index = app.resolve("view/src/index.html");
        Files.writeString(index, Files.readString(index).replace("<p>About</p>", "<p>About us</p>"));
        // The source time is pushed two seconds ahead so the second compile sees it as newer than
        // what the first one wrote.
        index.toFile().setLastModified(System.currentTimeMillis() + 2000);
        Compiler.newInstance(app.toFile(), new HashMap<String, String>()).compile();

        Properties after = bundle(app);
        // The generated-keys entry holds a comma-separated list of key names.
        List<String> generated = Arrays.asList(after.getProperty(GeneratedResourceBundle.GENERATED_KEYS).split(","));
        for (String key : before.stringPropertyNames()) {
            // Every key except the one for the edited text and the generated-keys list itself must
            // keep its old value.
            if (!before.getProperty(key).equals("About") && !key.equals(GeneratedResourceBundle.GENERATED_KEYS)) {
                assertEquals(before.getProperty(key), after.getProperty(key), key);
            }
        }
        assertTrue(after.containsValue("About us") && !after.containsValue("About"));
        for (String key : after.stringPropertyNames()) {
            // Each key whose text is Hi must be listed among the generated keys.
            if ("Hi".equals(after.getProperty(key))) {
                assertTrue(generated.contains(key), key);
            }
        }
        assertTrue(read(app, "view/bin/application.js").contains("'About us'"));
    }

    @Test
    public void offlineCompileNeedsTheThemeFolder() throws Exception {
        Path app = copySample();
        // Without a view/jquery/themes folder the offline compile fails with a message starting
        // "Theme file not found".
        Exception e = assertThrows(Exception.class,
                () -> Compiler.newInstance(app.toFile(), Map.of("offline", "true")).compile());
        assertTrue(e.getMessage().startsWith("Theme file not found"), e.getMessage());

        Path themed = copySample();
        // An empty themes folder is enough for the offline compile to pass.
        Files.createDirectories(themed.resolve("view/jquery/themes"));
        assertTrue(Compiler.newInstance(themed.toFile(), Map.of("offline", "true")).compile());
        assertTrue(read(themed, "view/index.html").contains("<script src=\"bin/application.js\">"));
    }

    @Test
    public void offlineCompileResolvesRelativeModules() throws Exception {
        Path app = copySample();
        Files.createDirectories(app.resolve("view/jquery/themes"));
        Files.createDirectories(app.resolve("view/bin/lib"));
        // top.js in js asks for ./one and app/two.js asks for ../three, both leading to names at
        // the top of js; with amdRoot lib they are looked up as bin/lib/one.js and
        // bin/lib/three.js and are expected as bin/one.js and bin/three.js.
        Files.writeString(app.resolve("view/js/top.js"), "define(['./one'], function (one) { return one; });");
        Files.writeString(app.resolve("view/js/app/two.js"), "define(['../three'], function (t) { return t; });");
        Files.writeString(app.resolve("view/bin/lib/one.js"), "define([], function () { return 1; });");
        Files.writeString(app.resolve("view/bin/lib/three.js"), "define([], function () { return 3; });");
        assertTrue(Compiler.newInstance(app.toFile(), Map.of("offline", "true", "amdRoot", "lib")).compile());
        assertTrue(Files.exists(app.resolve("view/bin/one.js")) && Files.exists(app.resolve("view/bin/three.js")));
    }

    @Test
    public void nestedTemplateCallTakesTheEnclosingCallsArgumentAndPrefixes() throws Exception {
        Path app = copySample();
        Path index = app.resolve("view/src/index.html");
        // The first replacement adds a template pair that calls panel and then greeter; the second
        // uses pair before the img element, declaring the prefix f only on that call.
        Files.writeString(index, Files.readString(index)
                .replace("<a:localModel", "<a:template id=\"pair\"><a:attribute name=\"title\"/>"
                        + "<a:attribute name=\"text\"/><a:contents><app:panel title=\"@{title}\"/>"
                        + "<app:greeter label=\"L\" text=\"@{text}\"/></a:contents></a:template><a:localModel")
                .replace("<img src=", "<app:pair xmlns:f=\"http://application\" title=\"Pair\""
                        + " text=\"#{f:up(counter.count)}\"/><img src="));
        assertTrue(Compiler.newInstance(app.toFile(), new HashMap<String, String>()).compile());
        String js = read(app, "view/bin/application.js");
        // the greeter after the nested panel call still maps the call site's prefix f
        assertTrue(js.contains("'id': 'PairPanel'")
                && js.contains("setExpr('text', up(this.instances[0].count, this, module))"), js);
    }

    @Test
    public void textBindingQuotesItsTextAndEmptyTakesAMissingProperty() throws Exception {
        // The State is built from options alone, with debug on, and the namespace of the element
        // is registered on its tree.
        State state = new State(Options.load(new ArrayList<>(), Map.of("debug", "true")), false);
        Namespace app = state.getTree().getNamespaceFromUri("http://application", true);
        ElementNode node = new ElementNode(null, new QName("http://application", "greeter"), app);
        // The Java literal is the text It's a\\b, a line break, then #{empty m.none}.
        String js = new ELCompiler().compile(state, node, "text", "It's a\\\\b\n#{empty m.none}", Property.Type.ExprR);
        ScriptEngine engine = new NashornScriptEngineFactory().getScriptEngine();
        // Runs the binding's model2Ui with a stub parent whose setExpr stores the value in out; m
        // is an empty object, so m.none is missing.
        engine.eval("var m = {}, out, binding = ({" + js + "}).text; binding.model2Ui.call("
                + "{ instances: binding.instances, parent: { setExpr: function (n, v) { out = v; } } });");
        // The doubled backslash comes out as one, the apostrophe and line break survive, and empty
        // of the missing property gives true.
        assertEquals("It's a\\b\ntrue", engine.get("out"));
    }

    @Test
    public void functionCallsUseTheModuleParameterName() throws Exception {
        State state = new State(Options.load(new ArrayList<>(), new HashMap<String, String>()), false);
        Namespace app = state.getTree().getNamespaceFromUri("http://application", true);
        // Registers the second namespace so that the my prefix resolves to a known module.
        state.getTree().getNamespaceFromUri("http://my-lib", true);
        ElementNode node = new ElementNode(null, new QName("http://application", "greeter"), app);
        node.addNamespaceDecl("app", "http://application");
        node.addNamespaceDecl("my", "http://my-lib");
        // The expected my__lib shows the hyphen of my-lib written as a double underscore in the
        // parameter name.
        String js = new ELCompiler().compile(state, node, "text", "#{app:fmt(1)}#{my:fmt(2)}", Property.Type.ExprR);
        // the element's own module needs no qualifier; another one is named as its parameter
        assertTrue(js.contains("'text', fmt(1, this, module) + my__lib.fmt(2, this, module))"), js);
    }

    @Test
    public void elementOfAUrnNamespaceIsAnUnknownElement() throws Exception {
        Path app = copySample();
        Path index = app.resolve("view/src/index.html");
        // Adds an element in a urn namespace, declared on the element itself.
        Files.writeString(index, Files.readString(index).replace("<app:greeter like=\"g1\"/>",
                "<app:greeter like=\"g1\"/><v:shape xmlns:v=\"urn:schemas-microsoft-com:vml\"/>"));
        SourceException e = assertThrows(SourceException.class,
                () -> Compiler.newInstance(app.toFile(), new HashMap<String, String>()).compile());
        assertTrue(e.getMessage().startsWith("Unknown element: '{urn:schemas-microsoft-com:vml}shape'"), e.getMessage());
        // The name drops "urn:" and turns the remaining colon into a dot:
        // urn:schemas-microsoft-com:vml gives schemas-microsoft-com.vml.
        assertEquals("schemas-microsoft-com.vml", Namespace.uriToName("urn:schemas-microsoft-com:vml"));
    }

    @Test
    public void undefinedIdentifierCanBeHashed() {
        // A set lookup needs equals and hashCode to agree for UNDEFINED.
        assertTrue(new HashSet<>(List.of(Identifier.UNDEFINED)).contains(Identifier.UNDEFINED));
    }

    private Path copySample() throws Exception {
        // Paths.get needs the sample to be a folder on the class path, not an entry in a jar.
        Path sample = Paths.get(getClass().getResource("/sample").toURI());
        // A new subfolder per call, so a test that makes two copies gets two separate trees.
        Path app = Files.createTempDirectory(dir, "app");
        try (Stream<Path> files = Files.walk(sample)) {
            // Files.walk yields each folder before its contents, so the target folder exists
            // before any file is copied into it.
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = app.resolve(sample.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target);
                }
            }
        }
        return app;
    }

    private static String read(Path app, String path) throws Exception {
        return new String(Files.readAllBytes(app.resolve(path)), StandardCharsets.UTF_8);
    }

    private static Properties bundle(Path app) throws Exception {
        Properties props = new Properties();
        // BUNDLE_DIR is the Source directory of the view module, where locale.properties is the
        // default bundle.
        Path file = app.resolve("view").resolve(ModuleResourceBundle.BUNDLE_DIR.path()).resolve("locale.properties");
        try (InputStream in = Files.newInputStream(file)) {
            props.load(in);
        }
        return props;
    }
}
