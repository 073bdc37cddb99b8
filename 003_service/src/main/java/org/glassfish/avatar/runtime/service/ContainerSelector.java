package org.glassfish.avatar.runtime.service;

/**
 * Chooses the script container that serves the next request.
 */
public interface ContainerSelector {

    ServiceContainer select(ServiceContainers containers);
}
