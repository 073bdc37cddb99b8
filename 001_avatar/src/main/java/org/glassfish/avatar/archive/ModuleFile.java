/*
 * Names one file by its module, its Directory and its path. Subclasses provide size, time, content
 * and URL creation. Equality and hashing use the module's URI rather than the module object, so
 * two module instances with the same URI yield equal files.
 */
package org.glassfish.avatar.archive;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public abstract class ModuleFile {

    /**
     * Default URL handler factory used by toURL(); reads go through the file's own getInputStream.
     */
    private static final HandlerFactory DEFAULT_FACTORY = new HandlerFactory() {

        public URLStreamHandler create(ModuleFile file) {
            return new DefaultHandler(file);
        }
    };
    private final Module module;
    private final Module.Directory directory;
    private final String path;
    /**
     * Cached hash where 0 means not yet computed. A true hash of 0 is simply recomputed on each
     * call, and the result stays correct.
     */
    private int hash;

    protected ModuleFile(Module module, Module.Directory directory, String path) {
        this.module = module;
        this.directory = directory;
        this.path = path;
    }

    public boolean equals(Object other) {
       if (!(other instanceof ModuleFile)) {
           return false;
       }
       ModuleFile o = (ModuleFile) other;
       return module.getURI().equals(o.module.getURI()) && directory.equals(o.directory) && path.equals(o.path);
    }

    /**
     * Combines the module URI, directory and path with the usual multiplier of 31, consistent with
     * equals.
     */
    public int hashCode() {
        int h = hash;
        if (h == 0) {
            h = module.getURI().hashCode();
            h = 31 * h + directory.hashCode();
            h = 31 * h + path.hashCode();
            hash = h;
        }
        return h;
    }

    public Module getModule() {
        return module;
    }

    public Module.Directory getDirectory() {
        return directory;
    }

    public String getPath() {
        return path;
    }

    /**
     * "a/b/c.js" yields "c.js"; a path without '/' is returned whole.
     */
    public String getFileName() {
        int k = path.lastIndexOf('/');
        return (k >= 0 ? path.substring(k + 1) : path);
    }

    public abstract long getLastModifiedTime();

    public abstract long getSize();

    public abstract InputStream getInputStream();

    public String toString() {
        return directory.path() + path + " from " + module.getName();
    }

    /**
     * The base class returns null, meaning no local file is available.
     */
    public File toFile() {
        return null;
    }

    public URL toURL() {
        return toURL(DEFAULT_FACTORY);
    }

    public abstract URL toURL(HandlerFactory factory);

    /**
     * Connections made through this handler do nothing on connect and serve only the content
     * stream; no headers or length are provided.
     */
    private static class DefaultHandler extends URLStreamHandler {

        private final ModuleFile file;

        DefaultHandler(ModuleFile file) {
            this.file = file;
        }

        protected URLConnection openConnection(URL u) throws IOException {
            return new URLConnection(u) {

                @Override
                public void connect() throws IOException {
                    // ignore
                }

                @Override
                public InputStream getInputStream() throws IOException {
                    return file.getInputStream();
                }
            };
        }
    }

    /**
     * Lets toURL callers choose which stream handler serves each file.
     */
    public interface HandlerFactory {

        URLStreamHandler create(ModuleFile file);
    }
}
