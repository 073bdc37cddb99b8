/*
 * Stand-in for com.oracle.avatar.js.Loader of the Node-style script runtime
 * (not served by any registry): where the runtime finds its modules; here, the class path.
 */
package com.oracle.avatar.js;

import java.net.URL;

public class Loader {

    public Loader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    URL getResource(String name) {
        return classLoader.getResource(name);
    }

    private final ClassLoader classLoader;
}
