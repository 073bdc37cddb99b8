package org.glassfish.avatar.runtime.service;

import org.glassfish.avatar.archive.ModuleArchive;

/**
 * The application a service pool runs.
 */
public class ApplicationDescriptor {

    public ApplicationDescriptor(String name, ModuleArchive archive) {
        this.name = name;
        this.archive = archive;
    }

    public String getName() {
        return name;
    }

    public ModuleArchive getArchive() {
        return archive;
    }

    private final String name;
    private final ModuleArchive archive;
}
