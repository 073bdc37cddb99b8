package org.glassfish.avatar.runtime.service;

/**
 * Told when a script container starts and stops.
 */
public interface ContainerCallback {

    void emitStarted();

    void emitStopped();

    void awaitStopped() throws Exception;
}
