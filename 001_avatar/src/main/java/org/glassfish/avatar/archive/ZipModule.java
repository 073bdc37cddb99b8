package org.glassfish.avatar.archive;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.glassfish.avatar.util.Log;
import org.glassfish.avatar.util.Matcher;

/**
 * A module stored in a zip file. Several modules may share the same zip file,
 * each one rooted at its own directory inside the zip.
 */
public class ZipModule extends Module {
    private Zip zip;
    private final String rootDir;

    /**
     * Shared by every ZipModule rooted in the same archive file. Each module subscribes once when
     * it is built and unsubscribes once on close, so the file stays open until the last module
     * sharing it is closed.
     */
    private static class Zip extends ZipFile {
        private File file;
        private int referenceCount;

        private Zip(File file) throws IOException {
            super(file);
            this.file = file;
        }

        /**
         * Increment the reference count for this {@link ZipFile}
         *
         * @return the {@link ZipFile} itself
         */
        private synchronized Zip subscribe() {
            referenceCount++;
            return this;
        }

        /**
         * Decrement the reference count and close the {@link java.util.zip.ZipFile zip file}
         * once it reaches zero.
         */
        private synchronized void unsubscribe() {
            // The count starts at 0, and the first subscribe makes it 1. The file is closed only
            // when the count comes back to exactly 0.
            referenceCount--;
            if (referenceCount == 0) {
                try {
                    close();
                } catch (IOException e) {
                    Log.logWarning("Could not close " + getName(), e);
                }
            }
        }
    }

    private static class Entry extends ModuleFile {
        private ZipModule module;
        private ZipEntry entry;
        Entry(ZipModule module, Directory dir, String path, ZipEntry entry) {
            super(module, dir, path);
            this.module = module;
            this.entry = entry;
        }

        /**{@inheritDoc}*/
        @Override
        public long getLastModifiedTime() {
            return entry.getTime();
        }

        /**{@inheritDoc}*/
        @Override
        public long getSize() {
            return entry.getSize();
        }

        @Override
        public InputStream getInputStream() {
            return module.inputStreamFor(entry);
        }

        @Override
        public URL toURL(HandlerFactory factory) {
            String relativePath = entry.getName();
            String filePath = module.getZipFile().getAbsolutePath();
            URLStreamHandler handler = factory.create(this);
            try {
                // The path is the absolute zip path, then "!/", then the entry name, e.g.
                // "/apps/lib.zip!/views/a.html". Reading the entry is left to the handler from the
                // factory.
                return new URL("file", null, -1, filePath+"!/"+relativePath, handler);
            } catch (MalformedURLException e) {
                // Rethrown as an Error because this method declares no checked exception.
                throw new Error(e);
            }
        }
    }

    /**
     * Create a new zip module by opening the given zip file.
     */
    ZipModule(ModuleArchive archive, String name, String relativePath, File zipFile, boolean hasSource)
            throws IOException {
        // A freshly opened Zip has no references yet. The delegated constructor subscribes it,
        // bringing the count to 1.
        this(archive, name, relativePath, new Zip(zipFile), hasSource);
    }

    /**
     * Create a new {@link ZipModule} sharing an already opened zip file.
     *
     * @param archive the module archive
     * @param name the module name
     * @param relativePath the root directory of the module inside the zip
     * @param zip the opened zip file
     * @param hasSource
     */
    ZipModule(ModuleArchive archive, String name, String relativePath, Zip zip, boolean hasSource) {
        super(archive, name, zip.file.toURI(), hasSource);
        // subscribe returns the same instance, so this field refers to the shared Zip that close()
        // must release.
        this.zip = zip.subscribe();
        this.rootDir = relativePath;
    }

    /**{@inheritDoc}*/
    @Override
    protected Module newModule(String name, String relativePath, boolean compile) {
        String rootPath;
        // A null relativePath keeps this module's own root unchanged. Any other path is appended
        // to the root and forced to end with "/", e.g. rootDir "lib/" plus "ui" gives "lib/ui/",
        // and an empty rootDir plus "ui" gives "ui/".
        if (relativePath == null) {
            rootPath = rootDir;
        } else {
            if (rootDir.length() == 0) {
                rootPath = relativePath;
            } else {
                rootPath = rootDir + relativePath;
            }
            if (!rootPath.endsWith("/")) {
                rootPath += "/";
            }
        }
        return new ZipModule(getArchive(), name, rootPath, zip, compile);
    }

    /**{@inheritDoc}*/
    @Override
    public long getLastModifiedTime() {
        assertOpen();
        return zip.file.lastModified();
    }

    /**{@inheritDoc}*/
    @Override
    public long getLastModifiedTime(Directory directory, String relativePath) {
        assertOpen();
        ZipEntry entry = getEntry(directory, relativePath);
        if (entry != null) {
            return entry.getTime();
        }

        return 0L;
    }

    /**{@inheritDoc}*/
    @Override
    public Collection<String> getPaths(Directory directory, Matcher<String> matcher) {
        assertOpen();
        List<String> result = new ArrayList<String>(128);
        String rootPath = getPath(directory);
        int rootPathLength = rootPath.length();
        // Walks every entry in the zip on each call, so the cost grows with the whole archive, not
        // just the directory.
        Enumeration<ZipEntry> e = (Enumeration<ZipEntry>) zip.entries();
        while (e.hasMoreElements()) {
            ZipEntry entry = e.nextElement();
            // Directory entries are skipped, and only the part after the root prefix is returned.
            // For root "lib/views/", entry "lib/views/a/b.html" yields "a/b.html". A null matcher
            // accepts every file.
            if (!entry.isDirectory()) {
                String fullPath = entry.getName();
                if (fullPath.startsWith(rootPath)) {
                    String relativePath = fullPath.substring(rootPathLength);
                    if (matcher==null || matcher.matches(relativePath)) {
                        result.add(relativePath);
                    }
                }
            }
        }
        return result;
    }

    /**{@inheritDoc}*/
    @Override
    public boolean contains(Directory directory) {
        assertOpen();
        // True only if the zip has an entry with exactly this name.
        return zip.getEntry(rootDir+directory.path()) != null;
    }

    /**{@inheritDoc}*/
    @Override
    public boolean contains(Directory directory, String relativePath) {
        assertOpen();
        return getEntry(directory, relativePath) != null;
    }

    /**{@inheritDoc}*/
    @Override
    public ModuleFile getFile(Directory directory, String relativePath) {
        assertOpen();
        ZipEntry entry = getEntry(directory, relativePath);
        if (entry != null) {
            return new Entry(this, directory, relativePath, entry);
        } else {
            return null;
        }
    }

    /**{@inheritDoc} */
    @Override
    public boolean isWritable() {
        return false;
    }

    /**{@inheritDoc}*/
    @Override
    public InputStream getInputStream(Directory directory, String relativePath) {
        assertOpen();
        ZipEntry entry = getEntry(directory, relativePath);
        if (entry != null) {
            return inputStreamFor(entry);
        }
        return null;

    }

    /**{@inheritDoc}*/
    @Override
    public OutputStream getOutputStream(Directory directory, String relativePath) {
        return null;
    }

    /**
     * Release the {@link ZipFile Zip file} referenced by this module
     */
    @Override
    public void close() {
        if (zip != null) {
            zip.unsubscribe();
            // Clearing the field makes a second close a no-op, so the shared count is never
            // decremented twice. Later accessors then fail in assertOpen.
            zip = null;
        }
    }

    /**
     * Returns a {@link java.io.InputStream InputStream} for reading the
     * contents of the specified entry.
     *
     * @param entry the entry
     * @return an input stream for reading the contents of the specified zip file entry
     */
    private InputStream inputStreamFor(ZipEntry entry) {
        try {
            return zip.getInputStream(entry);
        } catch (IOException e) {
            // The IOException is turned into an unchecked exception because the stream accessors
            // that call this declare no checked exceptions.
            throw new IllegalStateException("Could not access " + entry.getName(), e);
        }
    }

    /**
     * Getter for the file of the underlying {@link ZipFile}
     */
    private File getZipFile() {
        return zip.file;
    }

    /**
     * @return the path of the directory inside the zip, prefixed with the module root
     */
    private String getPath(Directory directory) {
        return rootDir + directory.path();
    }

    /**
     * Look up the zip entry for a file in a directory of this module.
     * @param relativePath the path of the file relative to the directory
     * @return the zip entry or {@code null} if the zip does not contain the file.
     */
    private ZipEntry getEntry(Directory directory, String relativePath) {
        // The parts are joined without adding separators, so each non-empty prefix must already
        // end with "/".
        final String path = rootDir + directory.path() + relativePath;
        return zip.getEntry(path);
    }

    /**
     * Every accessor that reads the zip calls this first, so use after close fails with the module
     * URI instead of a NullPointerException.
     */
    private void assertOpen() {
        if (zip == null) {
            throw new IllegalStateException("Closed: " + getURI());
        }
    }
}
