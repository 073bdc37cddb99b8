package org.glassfish.avatar.runtime.service;

/**
 * The application a service pool runs.
 */
public class ApplicationDescriptor {

    public ApplicationDescriptor(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    private final String name;
}
