/*
 * Tests FileArchive on small trees written into a temporary folder, often opened both as a
 * directory and as a zip or jar made from it. The tests check that a zip reads the same as its
 * directory and that avatar.properties options merge from parent to child archive and then to
 * explicit overrides, and are read again after the file changes. They also check that definitions
 * from an extension archive reach the compiled core script, that archiveFrom works from a class in
 * a folder whose name has a space, and that an inner read release leaves the outer one held.
 */
package org.glassfish.avatar.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.glassfish.avatar.Options;
import org.glassfish.avatar.compiler.Compiler;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileArchiveTest {

    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards.
     */
    @TempDir
    Path tmp;

    @Test
    void zipArchiveReadsLikeItsDirectory() throws Exception {
        Path dir = tmp.resolve("app");
        write(dir.resolve("avatar.properties"), "widgetLib=jquery\n");
        write(dir.resolve("view/chat/src/index.html"), "<p/>");
        write(dir.resolve("view/chat/js/app.js"), "var a;");
        write(dir.resolve("view/news/src/news.xml"), "<a/>");
        write(dir.resolve("view/news/img/logo.png"), "png");
        write(dir.resolve("service/src/hello.js"), "function Hello() {}");
        FileArchive fromDir = new FileArchive("app", null, dir.toFile());
        // The same tree is opened twice with no parent: once as a folder, once as a zip of it.
        FileArchive fromZip = new FileArchive("app", null, zip(dir, tmp.resolve("app.zip")).toFile());
        try {
            List<String> expected = describe(fromDir);
            // describe sorts its lines, so the comparison does not depend on the order in which
            // paths or modules are listed.
            assertEquals(expected, describe(fromZip));
            // A folder under view gives a module named after it, with the files of src, js and img
            // in their directories, while the service folder gives one module named application.
            assertTrue(expected.contains("view: chat compile=true src=[index.html] js=[app.js] img=[]"));
            assertTrue(expected.contains("service: application compile=true src=[hello.js] js=[] img=[]"));
            assertEquals("jquery", fromZip.getOptions().get("widgetLib"));
        } finally {
            fromDir.close();
            fromZip.close();
        }
    }

    @Test
    void optionsMergeAlongTheChainAndReload() throws Exception {
        Path base = tmp.resolve("base");
        // The parent sets three options and the child overrides only debug, so the other two must
        // come through from the parent.
        write(base.resolve("avatar.properties"), "widgetLib=jquery\ndebug=true\nlocalize=true\n");
        Path app = tmp.resolve("app");
        Path appOptions = write(app.resolve("avatar.properties"), "debug=false\n");
        // The parent is a jar, as the system archive is when the program runs from its package.
        FileArchive parent = new FileArchive("base", null, zip(base, tmp.resolve("base.jar")).toFile());
        FileArchive child = new FileArchive("app", parent, app.toFile());
        // Options passed as a map win over both files, so localize is false here although the
        // parent file says true.
        FileArchive overridden = new FileArchive("app", parent, app.toFile(), Map.of("localize", "false"));
        try {
            Options options = child.getOptions();
            assertEquals("jquery", options.get("widgetLib"));
            assertFalse(options.isDebug());
            assertTrue(options.shouldLocalize());
            assertFalse(overridden.getOptions().shouldLocalize());
            assertFalse(overridden.getOptions().isDebug());
            // While the file is unchanged the same Options object is returned.
            assertSame(options, child.getOptions());

            write(appOptions, "debug=true\nwidgetLib=dojo\n");
            // Moving the file time five seconds ahead makes it differ from the time of the first
            // read, even where file times are coarse.
            appOptions.toFile().setLastModified(System.currentTimeMillis() + 5000);
            options = child.getOptions();
            assertTrue(options.isDebug());
            assertEquals("dojo", options.get("widgetLib"));
            // Localize still comes from the parent after the reload, so the merge along the chain
            // is done again, not just the child file reread.
            assertTrue(options.shouldLocalize());
        } finally {
            // Closed in the reverse order of creation, children before their parent.
            overridden.close();
            child.close();
            parent.close();
        }
    }

    @Test
    void definitionsOfAnExtensionJarGoToTheCoreScript() throws Exception {
        Path ext = tmp.resolve("ext");
        write(ext.resolve("avatar.properties"), "");
        // The extension archive defines one uiNode named fancy, with a constructor function.
        write(ext.resolve("view/com.example.widgets/src/widgets.xml"), "<a:defs xmlns:a=\"http://www.glassfish.org/avatar\">"
                + "<a:definition id=\"fancy\" type=\"uiNode\"><a:constructor>function Fancy() {}</a:constructor>"
                + "</a:definition></a:defs>");
        Path app = tmp.resolve("app");
        write(app.resolve("avatar.properties"), "");
        // The app defines its own box, whose constructor requires the widgets module, and its main
        // view uses both fancy and box.
        write(app.resolve("view/src/index.html"), "<a:app xmlns:a=\"http://www.glassfish.org/avatar\" "
                + "xmlns:app=\"http://application\" xmlns:w=\"http://widgets.example.com\"><a:definition id=\"box\" "
                + "type=\"uiNode\"><a:constructor requires=\"widgets.example.com\">function Box() {}</a:constructor>"
                + "</a:definition><a:view main=\"true\"><w:fancy/><app:box/></a:view></a:app>");
        // chained as FileArchive.getDefaultParentArchive chains a jar of avatar-ext/
        FileArchive parent = new FileArchive("widgets", FileArchive.getSystemArchive(), zip(ext, tmp.resolve("widgets.jar")).toFile());
        FileArchive archive = new FileArchive("app", parent, app.toFile());
        try {
            new Compiler(archive).compile();
            // Fancy's constructor must appear inside the generated core script, not in a script of
            // its own.
            assertTrue(Files.readString(app.resolve("view/bin/org/glassfish/avatar.js")).contains("function Fancy() {}"));
            // Checks the exact start of the application module's define call, with its dependency
            // list and parameter names.
            assertTrue(Files.readString(app.resolve("view/bin/application.js")).startsWith("define('application', "
                    + "['org/glassfish/avatar', 'org/glassfish/avatar'], function (org_glassfish_avatar, com_example_widgets)"));
        } finally {
            archive.close();
            parent.close();
        }
    }

    @Test
    void archiveFromAClassInAFolderWithASpace() throws Exception {
        Path dir = tmp.resolve("with space");
        write(dir.resolve("avatar.properties"), "widgetLib=dojo\n");
        // Matcher refers to no other avatar class, so it loads on its own in a loader whose parent
        // is null.
        String name = "org/glassfish/avatar/util/Matcher.class";
        // write with empty text creates the package folders and an empty file, which the copy then
        // replaces with the class bytes.
        Files.copy(Path.of(getClass().getResource("/" + name).toURI()), write(dir.resolve(name), ""), StandardCopyOption.REPLACE_EXISTING);
        // toUri encodes the space in the folder name, so archiveFrom must find the folder from an
        // encoded URL.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {dir.toUri().toURL()}, null)) {
            FileArchive archive = FileArchive.archiveFrom(null, "spaced", loader.loadClass("org.glassfish.avatar.util.Matcher"), Map.of());
            assertEquals("dojo", archive.getOptions().get("widgetLib"));
            archive.close();
        }
    }

    @Test
    void anInnerReleaseLeavesTheOuterOneHeld() throws Exception {
        Path dir = tmp.resolve("app");
        write(dir.resolve("avatar.properties"), "");
        write(dir.resolve("view/src/index.html"), "<p/>");
        FileArchive archive = new FileArchive("app", null, dir.toFile());
        ModuleSet set = archive.getViewModules();
        // The outer release stays held while an inner read is acquired and closed; the modules
        // must still be readable afterwards.
        try (ModuleSet.Release outer = set.acquireRead()) {
            set.acquireRead().close();
            // A single module comes from the one source file under view/src.
            assertEquals(1, set.getModules().size());
        } finally {
            archive.close();
        }
    }

    /**
     * The lines are the archive's paths, one line per view or service module, and the raw text of
     * avatar.properties; sorting them makes equal archives give equal lists.
     */
    private static List<String> describe(FileArchive archive) throws IOException {
        List<String> result = new ArrayList<String>(archive.getPaths(null));
        describe("view", archive.getViewModules(), result);
        describe("service", archive.getServiceModules(), result);
        try (java.io.InputStream in = archive.getFile("avatar.properties").getInputStream()) {
            result.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        Collections.sort(result);
        return result;
    }

    private static void describe(String kind, ModuleSet set, List<String> result) {
        // The modules are iterated only while the read release is held.
        try (ModuleSet.Release release = set.acquireRead()) {
            for (Module m : set) {
                result.add(kind + ": " + m.getName() + " compile=" + m.shouldCompile()
                        + " src=" + sorted(m, Module.Directory.Source)
                        + " js=" + sorted(m, Module.Directory.Script)
                        + " img=" + sorted(m, Module.Directory.Image));
            }
        }
    }

    private static List<String> sorted(Module m, Module.Directory dir) {
        // A sorted copy, so the order in which the module lists paths does not matter.
        List<String> paths = new ArrayList<String>(m.getPaths(dir));
        Collections.sort(paths);
        return paths;
    }

    private static Path write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }

    /**
     * Directories get their own entries, as jar and zip tools write them.
     */
    private static Path zip(Path dir, Path zip) throws IOException {
        try (OutputStream os = Files.newOutputStream(zip);
                ZipOutputStream out = new ZipOutputStream(os);
                Stream<Path> paths = Files.walk(dir)) {
            // The cast lets a for-each loop run over the stream, so Files.copy can throw its
            // IOException, which a lambda could not; sorting puts each folder before its contents.
            for (Path p : (Iterable<Path>) paths.sorted()::iterator) {
                // Zip entry names need forward slashes, so a relative path such as view\chat\src
                // from the platform separator becomes view/chat/src.
                String name = dir.relativize(p).toString().replace('\\', '/');
                if (Files.isDirectory(p)) {
                    // The root folder relativizes to the empty name and gets no entry.
                    if (name.length() > 0) {
                        // The trailing slash marks the entry as a directory.
                        out.putNextEntry(new ZipEntry(name + '/'));
                    }
                } else {
                    out.putNextEntry(new ZipEntry(name));
                    Files.copy(p, out);
                }
            }
        }
        return zip;
    }
}
