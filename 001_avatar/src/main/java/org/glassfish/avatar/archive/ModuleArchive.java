package org.glassfish.avatar.archive;

import java.io.Closeable;
import java.util.Collection;

import org.glassfish.avatar.Options;
import org.glassfish.avatar.util.Matcher;

/**
 * Archives form a chain through getParent. Options files and modules are looked up along that
 * chain, with nearer archives taking precedence.
 */
public abstract class ModuleArchive implements Closeable {

    /**
     * Every FileArchive root must contain this file, or opening it fails.
     */
    public static final String OPTIONS_PATH = "avatar.properties";
    /**
     * Trailing slashes match the form of Module.Directory paths.
     */
    public static final String VIEW_MODULES_PATH = "view/";
    public static final String SERVICE_MODULES_PATH = "service/";
    /**
     * Absolute or relative path to the system-level module archive, used in
     * place of the archive containing this library. The system archive is
     * opened only once and this property must therefore be set before the
     * system archive is first requested.
     */
    public static final String SYSTEM_ARCHIVE_PROPERTY = "avatar.system.path";
    /**
     * System property specifying one or more directories to look in for system
     * extension archives. This overrides the default directories which are
     * inferred from the location of the code source of this library.
     * This is either relative to the working directory or absolute. Use the
     * platform-specific path separator to separate multiple directories (e.g.
     * ':' or ';').
     */
    public static final String EXTENSION_DIRECTORIES_PROPERTY = "avatar.ext.dirs";
    /**
     * Name of the default extensions directory. When
     * {@link #EXTENSION_DIRECTORIES_PROPERTY} is not set, the directory of this
     * name next to the containing JAR file is searched for system extension
     * archives.
     */
    public static final String EXTENSIONS_DIR_NAME = "avatar-ext";
  
    private final String name;
    private final ModuleArchive parent;

    protected ModuleArchive(String name, ModuleArchive parent) {
        this.name = name;
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    public ModuleArchive getParent() {
        return parent;
    }

    public abstract Options getOptions();

    public abstract ModuleFile getFile(String relativePath);

    public abstract Collection<String> getPaths(Matcher<String> matcher);

    public abstract ModuleSet getViewModules();

    public abstract ModuleSet getServiceModules();

    public abstract void close();
}
