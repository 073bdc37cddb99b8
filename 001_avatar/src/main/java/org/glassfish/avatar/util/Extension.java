package org.glassfish.avatar.util;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Describes a pluggable implementation of baseClass: the class to look for, the jar that holds
 * its library, and a default when neither is found. ExtensionFactory does the lookup.
 */
public abstract class Extension<T> {

    /**
     * The implementation class found for each Extension subclass. Static, because a new Extension
     * object is made for every lookup.
     */
    private static final Map<Class<?>, Class<?>> CACHE = new ConcurrentHashMap<Class<?>, Class<?>>();

    private final Artifact artifact;
    private final Class<T> baseClass;
    private final String className;
    private final boolean cache;

    /**
     * cache tells whether the class of the first instance is kept for later lookups.
     */
    protected Extension(Artifact artifact, Class<T> baseClass, String className, boolean cache) {
        this.artifact = artifact;
        this.baseClass = baseClass;
        this.className = className;
        this.cache = cache;
    }

    public Artifact artifact() {
        return artifact;
    }

    public Class<T> baseClass() {
        return baseClass;
    }

    public String className() {
        return className;
    }

    /**
     * Classes to define together with className in the extension loader, besides its nested
     * classes, which the loader takes on its own.
     */
    public List<String> dependentClassNames() {
        return Collections.emptyList();
    }

    /**
     * Null when nothing is cached.
     */
    public Class<?> cachedClass() {
        return cache ? CACHE.get(getClass()) : null;
    }

    /**
     * Initializes the instance, records its class when caching, and returns it.
     */
    public T cacheClass(T instance) {
        initialize(instance);
        if (cache) {
            CACHE.put(getClass(), instance.getClass());
        }
        return instance;
    }

    public abstract T newDefaultInstance();

    protected abstract void initialize(T extension);

    /**
     * The jar that holds the library of an extension, and where to download it.
     */
    public static class Artifact {

        private final String jarNamePrefix;
        private final String jarName;
        private final String jarURL;

        public Artifact(String jarNamePrefix, String jarName, String jarURL) {
            this.jarNamePrefix = jarNamePrefix;
            this.jarName = jarName;
            this.jarURL = jarURL;
        }

        public String jarName() {
            return jarName;
        }

        public String jarURL() {
            return jarURL;
        }

        /**
         * Matches the jar of any version, e.g. "yuicompressor-2.4.7.jar" for prefix
         * "yuicompressor-".
         */
        public Matcher<String> jarNameMatcher() {
            return new Matcher<String>() {

                public boolean matches(String name) {
                    return name.startsWith(jarNamePrefix) && name.endsWith(".jar");
                }
            };
        }
    }
}
