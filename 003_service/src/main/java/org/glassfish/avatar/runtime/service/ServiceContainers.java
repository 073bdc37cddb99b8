package org.glassfish.avatar.runtime.service;

import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * The containers of a pool by their fixed index; a removed container leaves an empty slot.
 */
public class ServiceContainers {

    public ServiceContainers(int size) {
        this.containers = new AtomicReferenceArray<>(size);
    }

    public int size() {
        return containers.length();
    }

    public ServiceContainer get(int index) {
        return containers.get(index);
    }

    void set(int index, ServiceContainer container) {
        containers.set(index, container);
    }

    public void remove(int index) {
        containers.set(index, null);
    }

    private final AtomicReferenceArray<ServiceContainer> containers;
}
