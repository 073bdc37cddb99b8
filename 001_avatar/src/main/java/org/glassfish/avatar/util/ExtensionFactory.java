package org.glassfish.avatar.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

import org.glassfish.avatar.archive.FileArchive;

/**
 * Creates new instances of runtime extensions.
 */
public class ExtensionFactory {

    /**
     * The default instance
     */
    private static final ExtensionFactory defaultFactory = new ExtensionFactory();

    /**
     * The directories of jar files
     */
    private final List<File> dirs;

    /**
     * The jar files to load
     */
    private final List<File> jars;

    /**
     * Whether to load thread context before resources loader
     */
    private final boolean tryThreadContext;

    /**
     * The loader that looks in this package first
     */
    private final ResourceClassLoader loader;


    /**
     * @return the default instance
     */
    public static ExtensionFactory defaultExtensionFactory() {
        return defaultFactory;
    }

    /**
     * The default extension factory.
     */
    public ExtensionFactory() {
        // Only existing "lib" subdirectories of the extension directories are searched, and the
        // thread context is consulted before the extension jars.
        this(getExtensionLibDirs(FileArchive.getExtensionDirectories()), /*tryThreadContext*/true);
    }

    /**
     * Defines a new extension factory.
     *
     * @param extensionDirectories directories searched for jar files
     */
    public ExtensionFactory(List<File> extensionDirectories, boolean tryThreadContext) {
        dirs = extensionDirectories;
        // Lists only the direct children ending in ".jar"; subdirectories are not searched, so
        // jars nested deeper are never loaded.
        jars = FileUtil.findFiles(extensionDirectories, ".jar");
        this.tryThreadContext = tryThreadContext;
        try {
            this.loader = newClassLoader(jars);
        } catch (MalformedURLException e) {
            // A jar path that cannot become a URL makes construction fail outright instead of
            // silently running without that jar.
            throw new Error(e);
        }
    }

    /**
     * @param extension the artifact whose state is to be loaded
     * @return an instance of artifact
     */
    public synchronized <T> T newInstance(Extension<T> extension) {
        // Synchronized on the factory so that the cache lookup, the search and cacheClass happen
        // as one step per instance.
        T result = loadCachedClass(extension);

        // Lookup order is cached class, service provider, thread context loader, extension jars,
        // then the extension's own default instance.
        if (result == null) {
            if (tryThreadContext) {
                // first load up from application context
                result = loadAsService(extension);
                if (result == null) {
                     result = loadFromContextLoader(extension);
                }
            }
            if (result == null) {
                // then load up from extension context
                result = loadFromResourceLoader(extension);
                if (result == null) {
                    result = extension.newDefaultInstance();
                }
            }
        }

        // Even a default instance goes through cacheClass, and what it returns is what the caller
        // gets.
        return extension.cacheClass(result);
    }


    /**
     * @return the existing, instantiated extension, if any
     */
    private <T> T loadCachedClass(Extension<T> extension) {
        Class<?> cls = extension.cachedClass();
        if (cls != null) {
            try {
                @SuppressWarnings("unchecked")
                T result = (T) cls.newInstance();
                return result;
            } catch (Throwable e) {
                Log.logWarning("Failed to instantiate " + cls, e);
            }
        }
        return null;
    }

    /**
     * @return the extension as a service, if available
     */
    private <T> T loadAsService(Extension<T> extension) {
        Class<T> baseClass = extension.baseClass();
        if (baseClass != null) {
            try {
                // Services are looked up through the extension jar loader, whose parent is this
                // class's loader; only the first provider found is used.
                ServiceLoader<T> services = ServiceLoader.<T> load(baseClass, loader);
                Iterator<T> iterator = services.iterator();
                if (iterator.hasNext()) {
                    T result = iterator.next();
                    if (Log.willLogFiner()) {
                        Log.logFiner("Using extension as service: " + result.getClass());
                    }
                    return result;
                }
            } catch (Throwable e) {
                Log.logWarning("Failed to instantiate extension as service", e);
            }
        }

        return null;
    }

    /**
     * Attempt to load with the thread context class loader.
     */
    private <T> T loadFromContextLoader(Extension<T> extension) {
        String className = extension.className();
        if (className != null) {
            try {
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                // Missing here is the normal case when the class lives only in the extension jars,
                // so only other failures are logged.
                Class<?> cls = loader.loadClass(className);

                @SuppressWarnings("unchecked")
                T result = (T) cls.newInstance();
                return result;

            } catch (ClassNotFoundException e) {
                // the expected outcome
            } catch (NoClassDefFoundError e) {
                Log.logWarning("Failed to load " + className + ", missing dependency " + e.getMessage());
            } catch (Throwable e) {
                Log.logWarning("Failed to load " + className, e);
            }
        }
        return null;
    }

    /**
     * @return an instance of the artifact class, if possible
     */
    private <T> T loadFromResourceLoader(Extension<T> extension) {
        String className = extension.className();
        if (className != null) {
            List<String> dependencies = extension.dependentClassNames();
            try {
                Class<?> cls = loader.loadOverrideClass(className, dependencies);

                @SuppressWarnings("unchecked")
                T result = (T) cls.newInstance();

                return result;

            } catch (ClassNotFoundException e) {
                // Only this last lookup logs a hint, because a miss in the earlier lookups still
                // leaves the extension jars to try.
                logNotFound(extension);
            } catch (NoClassDefFoundError e) {
                Log.logWarning("Failed to load " + className + ", missing dependency " + e.getMessage());
            } catch (Throwable e) {
                Log.logWarning("Failed to load " + className, e);
            }
        }
        return null;
    }

    /**
     * Log some hints when a specific artifact is missing from the jars directories.
     */
    @SuppressWarnings("rawtypes")
    private void logNotFound(Extension extension) {
        Extension.Artifact artifact = extension.artifact();
        if (artifact != null) {
            // Separates a jar that is present but lacks the class from a jar that is absent, which
            // gets a download hint.
            if (containsJarName(artifact)) {
                Log.logWarning(extension.className() + " was not found in " + artifact.jarName() + ".");
            } else if (!dirs.isEmpty() && artifact.jarName() != null && artifact.jarURL() != null) {
                StringBuilder b = new StringBuilder();
                b.append(LogFormatter.EOL);
                b.append(artifact.jarName());
                b.append(" was not found. It can be downloaded from: ");
                b.append(LogFormatter.EOL);
                b.append(LogFormatter.EOL);
                b.append("  ");
                b.append(artifact.jarURL());
                b.append(LogFormatter.EOL);
                b.append(LogFormatter.EOL);
                b.append("and placed into the following directory:");
                b.append(LogFormatter.EOL);
                b.append(LogFormatter.EOL);
                b.append("    ");
                // Only the first extension library directory is suggested, even when several
                // exist.
                b.append(dirs.get(0).getAbsolutePath());
                b.append(LogFormatter.EOL);
                b.append(LogFormatter.EOL);
                Log.logInfo(b.toString());
            }
        }
    }


    /**
     * @return true if one of the jars matches the pattern supplied by extension
     */
    private boolean containsJarName(Extension.Artifact artifact) {
        Matcher<String> matcher = artifact.jarNameMatcher();
        for (File jar : jars) {
            if (matcher.matches(jar.getName())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Define a class loader for the given .jar files, with our own
     * class loader as parent.
     */
    private static ResourceClassLoader newClassLoader(List<File> files) throws MalformedURLException {
        Class<?> ourClass = ExtensionFactory.class;
        ClassLoader ourLoader = ourClass.getClassLoader();

        URL[] urls = toURLs(files);
        CodeSource cs = ourClass.getProtectionDomain().getCodeSource();
        // The parent is this class's own loader, so classes visible to it are also visible from
        // the extension jars.
        return new ResourceClassLoader(ourLoader, urls, cs);
    }

    private static URL[] toURLs(List<File> files) throws MalformedURLException {
        URL[] result = new URL[files.size()];
        for (int i = 0; i < files.size(); i++) {
            // Going through toURI escapes characters such as spaces before the URL is built.
            result[i] = files.get(i).toURI().toURL();
        }
        return result;
    }

    private static List<File> getExtensionLibDirs(List<File> extensionsDirectories) {
        List<File> result = new ArrayList<File>();
        for (File extDir : extensionsDirectories) {
            File libDir = new File(extDir, "lib");
            // Missing lib directories are dropped, so the list may be empty; logNotFound checks
            // for that before indexing it.
            if (libDir.exists() && libDir.isDirectory()) {
                result.add(libDir);
            }
        }
        return result;
    }
}
