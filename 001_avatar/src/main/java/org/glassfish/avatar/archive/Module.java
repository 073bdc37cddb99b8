/*
 * An abstract module inside an archive: a name, a URI and a compile flag, with files addressed by
 * a Directory plus a path relative to it. Subclasses supply the storage, the timestamps, the
 * streams and child modules created through newModule.
 */
package org.glassfish.avatar.archive;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Collection;

import org.glassfish.avatar.util.Log;
import org.glassfish.avatar.util.Matcher;

public abstract class Module implements Closeable {

    /**
     * Accepts every path; getPaths(Directory) uses it to list all entries.
     */
    public static final Matcher<String> ANY = new Matcher<String>() {

        public boolean matches(String target) {
            return true;
        }
    };
    private final ModuleArchive archive;
    private final String name;
    private final URI uri;
    private final boolean compile;

    /**
     * Root has an empty prefix, so its paths are relative to the module itself. Every other prefix
     * ends in '/', so prefix plus path forms a full path, as ModuleFile.toString shows.
     */
    public enum Directory {

        Root(""),
        Source("src/"),
        Binary("bin/"),
        Script("js/"),
        Css("css/"),
        Image("img/"),
        NodeModules("node_modules/");
        
        private final String path;

        Directory(String path) {
            this.path = path;
        }

        public String path() {
            return path;
        }
    }

    protected Module(ModuleArchive archive, String name, URI uri, boolean compile) {
        this.archive = archive;
        this.name = name;
        this.uri = uri;
        this.compile = compile;
        if (Log.willLogFine()) {
            Log.logFine("Opened module '" + name + "' from: " + uri);
        }
    }

    /**
     * The compile flag given here is what the child's shouldCompile later reports.
     */
    protected abstract Module newModule(String name, String relativePath, boolean compile);

    public ModuleArchive getArchive() {
        return archive;
    }

    public String getName() {
        return name;
    }

    /**
     * Dots become slashes, so "app.util" is exposed as "app/util".
     */
    public String getExternalName() {
        return name.replace('.', '/');
    }

    public URI getURI() {
        return uri;
    }

    public boolean shouldCompile() {
        return compile;
    }

    public abstract long getLastModifiedTime();

    public abstract long getLastModifiedTime(Directory directory, String relativePath);

    public Collection<String> getPaths(Directory directory) {
        return getPaths(directory, ANY);
    }

    public abstract Collection<String> getPaths(Directory directory, Matcher<String> matcher);

    public abstract boolean contains(Directory directory);

    public abstract boolean contains(Directory directory, String relativePath);

    public abstract ModuleFile getFile(Directory directory, String relativePath);

    public abstract boolean isWritable();

    public abstract InputStream getInputStream(Directory directory, String relativePath);

    public abstract OutputStream getOutputStream(Directory directory, String relativePath);

    public abstract void close();

    public String toString() {
        return name + '@' + uri;
    }
}
