package org.glassfish.avatar.tree.script;

/**
 * The constructor function declared by the script of a model or service.
 */
public class Constructor {

    private final String name;

    Constructor(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
