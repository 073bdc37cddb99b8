package org.glassfish.avatar.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Loads from the parent first, then from the extension jars, except for override classes: those
 * are classes of our own jar that are defined again in this loader, so that their references to
 * library classes resolve against the extension jars, which the parent cannot see.
 */
public class ResourceClassLoader extends URLClassLoader {

    static {
        registerAsParallelCapable();
    }

    private final ProtectionDomain domain;
    private final Set<String> overrides = new CopyOnWriteArraySet<String>();

    public ResourceClassLoader(ClassLoader parent, URL[] extensionJars, CodeSource ourCodeSource) {
        super(extensionJars, parent);
        this.domain = new ProtectionDomain(ourCodeSource, null, this, null);
    }

    /**
     * Defines className, its nested classes and the given dependencies in this loader.
     */
    public Class<?> loadOverrideClass(String className, List<String> dependencies)
            throws ClassNotFoundException {
        overrides.add(className);
        overrides.addAll(dependencies);
        return loadClass(className);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!isOverride(name)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> result = findLoadedClass(name);
            if (result == null) {
                result = defineOverride(name);
            }
            if (resolve) {
                resolveClass(result);
            }
            return result;
        }
    }

    private boolean isOverride(String name) {
        for (String override : overrides) {
            if (name.equals(override) || name.startsWith(override + '$')) {
                return true;
            }
        }
        return false;
    }

    /**
     * The bytes come from the parent, which holds our own jar.
     */
    private Class<?> defineOverride(String name) throws ClassNotFoundException {
        String path = name.replace('.', '/') + ".class";
        try (InputStream in = getParent().getResourceAsStream(path)) {
            if (in == null) {
                throw new ClassNotFoundException(name);
            }
            byte[] bytes = in.readAllBytes();
            return defineClass(name, bytes, 0, bytes.length, domain);
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }
}
