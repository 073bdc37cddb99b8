/*
 * Hands out containers in rotating order, skipping null entries and ones that refuse requests; the
 * index field carries the position across calls.
 */
package org.glassfish.avatar.runtime.service;

import org.glassfish.avatar.util.Log;

/**
 * Simple script container selector: return next script container that accepts requests.
 */
public class RoundRobinContainerSelector implements ContainerSelector {

    @Override
    public ServiceContainer select(ServiceContainers containers) {
        int count;
        for (count = containers.size();;) {
            // Pre-increments and wraps, so with size 3 an index of 2 moves to 0.
            index = ++index < containers.size() ? index : 0;
            ServiceContainer result = containers.get(index);
            if (result != null && result.acceptsRequests()) {
                if (Log.willLogFinest()) {
                    Log.logFinest("Selecting service container with index " + index);
                }
                return result;
            } else if (count-- <= 0) {
                throw new IllegalStateException("All containers have been stopped.");
            }
        }
    }

    private int index;
}
