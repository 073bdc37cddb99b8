/*
 * Hands out object ids as random UUID strings from one instance created when the class loads.
 */
package org.glassfish.avatar.runtime.service.model;

import java.util.UUID;

/**
 * Generates uuid strings
 */
public class ObjectIdGenerator {

    // singleton pattern
    private static final ObjectIdGenerator INSTANCE = new ObjectIdGenerator();

    private ObjectIdGenerator() {}

    public static ObjectIdGenerator getInstance() {
        return INSTANCE;
    }

    public String nextId() {
        return UUID.randomUUID().toString();
    }

}
