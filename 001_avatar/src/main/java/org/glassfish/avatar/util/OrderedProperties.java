package org.glassfish.avatar.util;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Properties that keep their keys in file order, or in the order they were put, when they are
 * stored: load goes through put, and store through entrySet.
 */
public class OrderedProperties extends java.util.Properties {

    private final List<Object> order = new ArrayList<Object>();

    /**
     * Puts the key at index, moving it there when it is already present, so that a key is never
     * listed twice.
     */
    public synchronized void insert(int index, String key, String value) {
        order.remove(key);
        order.add(Math.min(index, order.size()), key);
        super.put(key, value);
    }

    @Override
    public synchronized Object put(Object key, Object value) {
        Object old = super.put(key, value);
        if (old == null) {
            order.add(key);
        }
        return old;
    }

    @Override
    public synchronized Object remove(Object key) {
        order.remove(key);
        return super.remove(key);
    }

    /**
     * A snapshot in key order; store writes the entries in this order.
     */
    @Override
    public synchronized Set<Map.Entry<Object, Object>> entrySet() {
        Set<Map.Entry<Object, Object>> result = new LinkedHashSet<Map.Entry<Object, Object>>();
        for (Object key : order) {
            result.add(new AbstractMap.SimpleImmutableEntry<Object, Object>(key, super.get(key)));
        }
        return Collections.unmodifiableSet(result);
    }
}
