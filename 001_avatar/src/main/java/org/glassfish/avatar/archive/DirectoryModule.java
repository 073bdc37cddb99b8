/*
 * Serves a module's files straight from a directory on disk: path lookups turn a Directory and a
 * relative path into a File under root, and times, existence checks, listings and streams read
 * that File directly. getFile wraps an existing regular file in an Entry, which answers its own
 * time, size, stream and URL from the same File. newModule makes child modules over subdirectories
 * of root within the same archive, and output streams create parent directories as needed, so a
 * write needs no setup first.
 */
package org.glassfish.avatar.archive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.glassfish.avatar.util.Matcher;

/**
 * A writable module over a directory. Paths are relative to the directory of a Directory inside
 * the module's root and are '/'-separated on every platform.
 */
public class DirectoryModule extends Module {

    private final File root;

    private static class Entry extends ModuleFile {

        private final File file;

        Entry(DirectoryModule module, Directory dir, String path, File file) {
            super(module, dir, path);
            this.file = file;
        }

        @Override
        public long getLastModifiedTime() {
            return file.lastModified();
        }

        @Override
        public long getSize() {
            return file.length();
        }

        @Override
        public InputStream getInputStream() {
            return inputStreamFor(file);
        }

        @Override
        public File toFile() {
            return file;
        }

        @Override
        public URL toURL(HandlerFactory factory) {
            try {
                // The URL carries the handler the factory makes for this entry, so opening it goes
                // through that handler rather than the default file handler.
                return new URL("file", null, -1, file.getAbsolutePath(), factory.create(this));
            } catch (MalformedURLException e) {
                throw new Error(e);
            }
        }
    }

    DirectoryModule(ModuleArchive archive, String name, File root, boolean compile) {
        super(archive, name, root.toURI(), compile);
        this.root = root;
    }

    /**
     * A null relativePath keeps this module's directory.
     */
    @Override
    protected Module newModule(String name, String relativePath, boolean compile) {
        // A non-null relativePath gives a module rooted at that subdirectory, e.g. "lib" under
        // root gives root/lib, whether or not it exists yet.
        File dir = relativePath == null ? root : new File(root, relativePath);
        return new DirectoryModule(getArchive(), name, dir, compile);
    }

    @Override
    public long getLastModifiedTime() {
        return root.lastModified();
    }

    /**
     * -1 when the file does not exist.
     */
    @Override
    public long getLastModifiedTime(Directory directory, String relativePath) {
        File file = fileFor(directory, relativePath);
        // File.lastModified gives 0 for a missing file; returning -1 instead keeps the time
        // clearly below any real one, and Transform.shouldUpdate treats any time of 0 or less as
        // missing.
        return file.exists() ? file.lastModified() : -1;
    }

    /**
     * Every file below the directory, recursively, in name order; a null matcher accepts all.
     */
    @Override
    public Collection<String> getPaths(Directory directory, Matcher<String> matcher) {
        List<String> result = new ArrayList<String>();
        addPaths(new File(root, directory.path()), "", matcher, result);
        return result;
    }

    private static void addPaths(File dir, String prefix, Matcher<String> matcher, List<String> result) {
        File[] files = dir.listFiles();
        // listFiles gives null when dir is missing or not a directory, so that case yields no
        // paths instead of failing.
        if (files != null) {
            // Sorting happens in each directory before recursing, so a subdirectory's files appear
            // at its sorted place, e.g. "a.js", "lib/x.js", "z.js".
            Arrays.sort(files);
            for (File file : files) {
                String path = prefix + file.getName();
                if (file.isDirectory()) {
                    // The matcher sees the path relative to the starting directory, such as
                    // "lib/x.js", and directories themselves are never added.
                    addPaths(file, path + '/', matcher, result);
                } else if (matcher == null || matcher.matches(path)) {
                    result.add(path);
                }
            }
        }
    }

    @Override
    public boolean contains(Directory directory) {
        return new File(root, directory.path()).isDirectory();
    }

    /**
     * True for a file or a directory.
     */
    @Override
    public boolean contains(Directory directory, String relativePath) {
        return fileFor(directory, relativePath).exists();
    }

    @Override
    public ModuleFile getFile(Directory directory, String relativePath) {
        File file = fileFor(directory, relativePath);
        // isFile rejects directories, so a path naming a directory gives null here even though
        // contains reports it as present.
        return file.isFile() ? new Entry(this, directory, relativePath, file) : null;
    }

    @Override
    public boolean isWritable() {
        return true;
    }

    @Override
    public InputStream getInputStream(Directory directory, String relativePath) {
        File file = fileFor(directory, relativePath);
        return file.isFile() ? inputStreamFor(file) : null;
    }

    /**
     * Creates the missing parent directories.
     */
    @Override
    public OutputStream getOutputStream(Directory directory, String relativePath) {
        File file = fileFor(directory, relativePath);
        File dir = file.getParentFile();
        // mkdirs returns false when nothing was created, so the isDirectory check comes first to
        // keep an existing directory from counting as a failure.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IllegalStateException("Cannot create " + dir);
        }
        try {
            return new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }

    /**
     * Nothing is held open.
     */
    @Override
    public void close() {
    }

    private File fileFor(Directory directory, String relativePath) {
        // The two paths are joined with no separator, so the result is right only when
        // directory.path() ends in '/'.
        return new File(root, directory.path() + relativePath);
    }

    private static InputStream inputStreamFor(File file) {
        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            throw new IllegalStateException("Could not access " + file, e);
        }
    }
}
