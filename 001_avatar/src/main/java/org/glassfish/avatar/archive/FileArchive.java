/*
 * Opens an archive from a directory or a zip/jar file that must hold avatar.properties at its
 * root, and builds view and service module sets from its view/ and service/ subtrees. Archives
 * form a parent chain: the system archive, opened from a system property path or from the location
 * holding this class, sits at the bottom, and each extension jar found in the extension
 * directories is stacked on it. That chain is the default parent of new archives. Each module set
 * links to the nearest ancestor's set of the same kind. Options merge the options files of the
 * chain, ordered from the top ancestor down to this archive. Static state is built lazily once
 * under the class lock.
 */
package org.glassfish.avatar.archive;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.glassfish.avatar.Options;
import org.glassfish.avatar.util.FileUtil;
import org.glassfish.avatar.util.Log;
import org.glassfish.avatar.util.Matcher;

public class FileArchive extends ModuleArchive {

    /**
     * Immutable empty map for constructors without overrides; shouldLoadOptions treats an empty
     * map the same as null.
     */
    private static final Map<String, String> EMPTY_OVERRIDES = Collections.emptyMap();
    private static final String SOURCE_DIR = '/' + Module.Directory.Source.path();
    private static final String SCRIPT_DIR = '/' + Module.Directory.Script.path();
    private static final String BINARY_DIR = '/' + Module.Directory.Binary.path();
    private static final String SYSTEM_ARCHIVE_NAME = "$system";
    private static final String DEFAULT_MODULE_NAME = "application";
    /**
     * These three static fields are filled once by the synchronized static getters and never
     * reset.
     */
    private static List<File> extensionDirectories;
    private static ModuleArchive systemArchive;
    private static ModuleArchive parentArchive;
    private Module root;
    private Options options;
    private ModuleSet viewModules;
    private ModuleSet serviceModules;
    private Map<String, String> optionsOverrides;

    public FileArchive(String name, File rootFile) throws IOException {
        this(name, rootFile, EMPTY_OVERRIDES);
    }

    /**
     * With no explicit parent, the system-plus-extensions chain becomes the parent, so the first
     * such construction also opens the system archive and every extension jar.
     */
    public FileArchive(String name, File rootFile, Map<String, String> optionsOverrides) throws IOException {
        this(name, getDefaultParentArchive(), rootFile, optionsOverrides);
    }

    public FileArchive(String name, ModuleArchive parent, File rootFile) throws IOException {
        this(name, parent, rootFile, EMPTY_OVERRIDES);
    }

    /**
     * Order matters here: the root must be opened first because newViewOrServiceModule reads
     * this.root. A missing or unreadable root, or one without avatar.properties, fails with
     * IllegalStateException.
     */
    public FileArchive(String name, ModuleArchive parent, File rootFile, Map<String, String> optionsOverrides)
            throws IOException {
        super(name, parent);
        this.root = newRootModule(name, rootFile);

        Module viewRoot = newViewOrServiceModule(name + "/view", VIEW_MODULES_PATH);
        if (viewRoot != null) {
            List<Module> modules = new ArrayList<Module>();
            // addModules may hand back a new "application" module, which then becomes the set's
            // root in place of the view/ module.
            viewRoot = addModules(viewRoot, modules, true);
            ModuleSet parentSet = null;
            // Walks up the ancestors until one has a view set, so ancestors without a view/
            // subtree are skipped.
            for (ModuleArchive p = parent; parentSet == null && p != null; p = p.getParent()) {
                parentSet = p.getViewModules();
            }
            this.viewModules = new ModuleSet(this, parentSet, viewRoot, modules);
        }
        Module serviceRoot = newViewOrServiceModule(name + "/service", SERVICE_MODULES_PATH);
        if (serviceRoot != null) {
            List<Module> modules = new ArrayList<Module>();
            serviceRoot = addModules(serviceRoot, modules, false);
            ModuleSet parentSet = null;
            for (ModuleArchive p = parent; parentSet == null && p != null; p = p.getParent()) {
                parentSet = p.getServiceModules();
            }
            this.serviceModules = new ModuleSet(this, parentSet, serviceRoot, modules);
        }

        this.optionsOverrides = optionsOverrides;
    }

    /**
     * The system archive has no parent. A configured path that does not exist, or any IOException
     * while opening it, is raised as an Error rather than a checked exception.
     */
    public static synchronized ModuleArchive getSystemArchive() {
        if (systemArchive == null) {
            try {
                String path = System.getProperty(SYSTEM_ARCHIVE_PROPERTY);
                if (path == null) {
                    systemArchive = archiveFrom(null, SYSTEM_ARCHIVE_NAME, FileArchive.class, EMPTY_OVERRIDES);
                } else {
                    File file = new File(path);
                    if (!file.exists()) {
                        throw new Error(path + " (from " + SYSTEM_ARCHIVE_PROPERTY + ") does not exist.");
                    }
                    systemArchive = new FileArchive(SYSTEM_ARCHIVE_NAME, null, file, EMPTY_OVERRIDES);
                }
            } catch (IOException e) {
                throw new Error(e);
            }
        }

        return systemArchive;
    }

    /**
     * Each extension jar wraps the previous archive. For jars a.jar then b.jar, the result is b,
     * whose parent is a, whose parent is $system.
     */
    public static synchronized ModuleArchive getDefaultParentArchive() {
        if (parentArchive == null) {
            ModuleArchive parent = getSystemArchive();

            try {
                for (File archive : getExtensionArchives()) {
                    String name = archive.getName();
                    // Only the last extension is stripped, so "ext-1.0.jar" becomes "ext-1.0". The
                    // lastDot > 0 test leaves a name that starts with its only dot unchanged.
                    int lastDot = name.lastIndexOf('.');
                    if (lastDot > 0) {
                        name = name.substring(0, lastDot);
                    }

                    if (Log.willLogFine()) {
                        Log.logFine("Adding system extension: " + archive);
                    }

                    parent = new FileArchive(name, parent, archive, EMPTY_OVERRIDES);
                }
            } catch (IOException e) {
                throw new Error(e);
            }
            
            parentArchive = parent;
        }

        return parentArchive;
    }

    /**
     * The cached list is built once and returned by reference to every caller. Entries from the
     * property are kept only when they exist and are directories; every other entry is logged and
     * dropped.
     */
    public static synchronized List<File> getExtensionDirectories() {
        if (extensionDirectories == null) {
            String key = EXTENSION_DIRECTORIES_PROPERTY;
            String value = System.getProperty(EXTENSION_DIRECTORIES_PROPERTY);
            if (value == null) {
                extensionDirectories = getDefaultExtensionsDirectories();
                // Iterating backwards lets remove(i) drop missing defaults without shifting
                // entries that have not been visited yet.
                for (int i = extensionDirectories.size() - 1; i >= 0; --i) {
                    File dir = extensionDirectories.get(i);
                    if (!dir.exists()) {
                        Log.logInfo("Default extension directory '" + dir + "' does not exist.");
                        extensionDirectories.remove(i);
                    }
                }
            } else {
                extensionDirectories = new ArrayList<File>();
                for (String path: value.split(File.pathSeparator)) {
                    File dir = new File(path);
                    if (dir.exists()) {
                        if (dir.isDirectory()) {
                            extensionDirectories.add(dir);
                        } else {
                            Log.logInfo(path + " (from " + key + ") is not a directory.");
                        }
                    } else {
                        Log.logInfo(path + " (from " + key + ") does not exist.");
                    }
                }
            }
        }
        return extensionDirectories;
    }

    public static FileArchive archiveFrom(ModuleArchive parent, String name, Class<?> cls,
            Map<String, String> optionsOverrides) throws IOException {
        // The code-source URL is converted to a file, so the root is the jar or class directory
        // that loaded cls.
        File root = new File(URI.create(cls.getProtectionDomain().getCodeSource().getLocation().toString()));
        return new FileArchive(name, parent, root, optionsOverrides);
    }

    /**
     * When a reload fails, a warning is logged and the previously cached options are returned.
     * That value is null if loading never succeeded.
     */
    public synchronized Options getOptions() {
        if (shouldLoadOptions()) {
            try {
                // The options files are passed top ancestor first, with this archive's file last.
                List<ModuleFile> files = collect(this, new ArrayList<ModuleFile>());
                options = Options.load(files, optionsOverrides);
                if (Log.willLogFinest()) {
                    Log.logFinest("Loaded " + OPTIONS_PATH);
                }
            } catch (Exception e) {
                Log.logWarning("Could not load " + OPTIONS_PATH, e);
            }
        }
        return options;
    }

    /**
     * After close, root is null and every lookup yields null.
     */
    public synchronized ModuleFile getFile(String relativePath) {
        if (root == null) {
            return null;
        }
        return root.getFile(Module.Directory.Root, relativePath);
    }

    public synchronized Collection<String> getPaths(Matcher<String> matcher) {
        if (root == null) {
            return Collections.emptyList();
        }
        return root.getPaths(Module.Directory.Root, matcher);
    }

    @Override
    public synchronized ModuleSet getViewModules() {
        return viewModules;
    }

    @Override
    public synchronized ModuleSet getServiceModules() {
        return serviceModules;
    }

    /**
     * Guarded by root, so a second close does nothing.
     */
    public synchronized void close() {
        if (root != null) {
            if (viewModules != null) {
                viewModules.close();
                viewModules = null;
            }
            if (serviceModules != null) {
                serviceModules.close();
                serviceModules = null;
            }
            root.close();
            root = null;
            options = null;
        }
    }

    /**
     * Called during construction, through newRootModule, so an override runs before any subclass
     * fields are set. Directories become DirectoryModule; any other file is opened as a zip.
     */
    protected Module createRootModule(String name, File rootFile) throws IOException {
        if (rootFile.isDirectory()) {
            return new DirectoryModule(this, name, rootFile, false);
        } else {
            return new ZipModule(this, name, "", rootFile, false);
        }
    }

    /**
     * The checks run in order. Options that were never loaded are loaded. Non-empty overrides
     * force a reload on every call. A read-only root keeps its cache. Otherwise the file is
     * reloaded only when it is newer: a cached time of 1000 and a file time of 1500 trigger a
     * reload.
     */
    protected boolean shouldLoadOptions() {
        if (options == null) {
            return true;
        }

        if (optionsOverrides != null && !optionsOverrides.isEmpty()) {
            return true;
        }

        if (!root.isWritable()) {
            return false;
        }

        long modTime = root.getLastModifiedTime(Module.Directory.Root, OPTIONS_PATH);
        return modTime > options.getLastModifiedTime();
    }

    /**
     * Recursion reaches the top ancestor before anything is added. For $system, ext, app, the
     * result is [system file, ext file, app file], skipping any archive without an options file.
     */
    private List<ModuleFile> collect(ModuleArchive archive, List<ModuleFile> result) throws IOException {
        if (archive != null) {
            collect(archive.getParent(), result);
            ModuleFile file = archive.getFile(OPTIONS_PATH);
            if (file != null) {
                result.add(file);
            }
        }
        return result;
    }

    private Module newRootModule(String name, File rootFile) throws IOException {
        if (!rootFile.exists()) {
            throw new IllegalStateException("Does not exist: " + rootFile);
        }
        if (!rootFile.canRead()) {
            throw new IllegalStateException("Cannot read: " + rootFile);
        }

        // If avatar.properties is missing, the freshly opened module is closed before throwing so
        // it is not left open.
        Module root = createRootModule(name, rootFile);
        if (!root.contains(Module.Directory.Root, OPTIONS_PATH)) {
            root.close();
            throw new IllegalStateException("Does not contain " + OPTIONS_PATH + ": " + root);
        }
        return root;
    }

    /**
     * Returns null when the subtree is absent; the constructor then leaves that module set null.
     */
    private Module newViewOrServiceModule(String name, String relativePath) {
        if (root.contains(Module.Directory.Root, relativePath)) {
            return root.newModule(name, relativePath, false);
        }
        return null;
    }

    private static final Matcher<String> MULTI_VIEW_MODULE_DIR = new Matcher<String>() {

        public boolean matches(String path) {
            return path.contains(FileArchive.SOURCE_DIR) && (path.endsWith(".xml") || path.endsWith(".html") || path.endsWith(".xhtml"));
        }
    };
    private static final Matcher<String> MULTI_SERVICE_MODULE_DIR = new Matcher<String>() {

        public boolean matches(String path) {
            return path.contains(FileArchive.SOURCE_DIR) && path.endsWith(".js");
        }
    };

    private static Set<String> multiModuleDirectories(Module root, boolean view) {
        Set<String> result = new HashSet<String>();
        Matcher<String> matcher = view ? MULTI_VIEW_MODULE_DIR : MULTI_SERVICE_MODULE_DIR;
        for (String path : root.getPaths(Module.Directory.Root, matcher)) {
            int index = path.indexOf('/');
            if (index > 0) {
                result.add(path.substring(0, index));
            }
        }
        return result;
    }
    private static final Matcher<String> SINGLE_VIEW_MODULE_DIR = new Matcher<String>() {

        public boolean matches(String path) {
            return path.startsWith(Module.Directory.Source.path()) && (path.endsWith(".xml") || path.endsWith(".html") || path.endsWith(".xhtml"));
        }
    };
    private static final Matcher<String> SINGLE_SERVICE_MODULE_DIR = new Matcher<String>() {

        public boolean matches(String path) {
            return path.startsWith(Module.Directory.Source.path()) && path.endsWith(".js");
        }
    };

    /**
     * A multi-module layout, with sources under name/src/, yields one compiled module per name,
     * and the root is kept. Otherwise a single "application" module is created with a null
     * relative path and returned as the new root. It compiles only when src/ directly holds
     * matching sources. For example, service/ containing only "src/main.js" gives one compiled
     * "application" module. A null root is returned unchanged.
     */
    private Module addModules(Module root, List<Module> result, boolean view) throws IOException {
        Collection<String> sources;
        if (root != null) {
            Set<String> multiModuleDirs = multiModuleDirectories(root, view);
            if (!multiModuleDirs.isEmpty()) {
                for (String name : multiModuleDirs) {
                    result.add(root.newModule(name, name, true));
                }
            } else {
                Matcher<String> matcher = view ? SINGLE_VIEW_MODULE_DIR : SINGLE_SERVICE_MODULE_DIR;
                sources = root.getPaths(Module.Directory.Root, matcher);
                if (!sources.isEmpty()) {
                    root = root.newModule(DEFAULT_MODULE_NAME, null, true);
                    result.add(root);
                } else {
                    root = root.newModule(DEFAULT_MODULE_NAME, null, false);
                    result.add(root);
                }
            }
        }
        return root;
    }

    private static List<File> getExtensionArchives() {
        // Only files ending in ".jar" in the extension directories are taken as extension
        // archives.
        return FileUtil.findFiles(getExtensionDirectories(), ".jar");
    }

    /**
     * When the code source is a class directory, the root is three levels up: for "/p/a/b/classes"
     * it is "/p". Any exception here becomes an Error.
     */
    private static List<File> getDefaultExtensionsDirectories() {
        try {
            List<File> result = new ArrayList<File>(2);
            Class c = FileArchive.class;
            URI uri = c.getProtectionDomain().getCodeSource().getLocation().toURI();
            File cs = new File(uri);

            if (cs.isFile()) {
                // loaded from an archive file: look next to it
                File parentDir = cs.getParentFile();
                result.add(new File(parentDir, EXTENSIONS_DIR_NAME));
            } else {
                // loaded from a class directory: look in the build output
                File rootDir = cs.getParentFile().getParentFile().getParentFile();
                result.add(new File(rootDir, "runtime/target/avatar-ext"));
                result.add(new File(rootDir, "dojo/target"));
            }
            return result;
        } catch (Exception e) {
            throw new Error(e);
        }
    }
}
