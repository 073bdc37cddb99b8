package org.glassfish.avatar.util;

/**
 * Selects targets, e.g. the paths of a module.
 */
public interface Matcher<T> {

    boolean matches(T target);
}
