package org.glassfish.avatar.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Ids unique within the JVM, each a prefix followed by a counter, e.g. "_node12", so that they
 * serve as HTML ids and JavaScript identifiers.
 */
public final class IdGenerator {

    private static final IdGenerator INSTANCE = new IdGenerator();

    private final AtomicLong counter = new AtomicLong();

    private IdGenerator() {
    }

    public static IdGenerator getInstance() {
        return INSTANCE;
    }

    public String nextId(String prefix) {
        return prefix + counter.incrementAndGet();
    }
}
