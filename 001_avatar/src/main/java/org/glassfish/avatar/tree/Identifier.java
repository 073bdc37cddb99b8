/*
 * Names an element node by a key within a Namespace; ElementNode.setId and Namespace use it to
 * register and look up nodes. Keys can be given or generated, and the QName form is built lazily
 * and cached. Ordering puts UNDEFINED first, then sorts by namespace name and then key.
 */
package org.glassfish.avatar.tree;

import javax.xml.namespace.QName;

import org.glassfish.avatar.util.IdGenerator;

public class Identifier implements Comparable<Identifier> {

    /**
     * Shared placeholder with a null namespace. Its equals(Identifier) and hashCode overrides are
     * by identity, so they never touch the namespace.
     */
    public static final Identifier UNDEFINED = new Identifier() {
        @Override
        public boolean equals(Identifier other) {
            return other == this;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(this);
        }
    };

    private final Namespace namespace;
    private final String key;
    /**
     * Cached by toQName on first use; the fields it is built from never change, so the cache does
     * not go stale.
     */
    private QName qname = null;

    private Identifier() {
        this.namespace = null;
        this.key = "!undefined!";
    }

    public Identifier(Namespace namespace) {
        this(namespace, IdGenerator.getInstance().nextId("_node"));
    }

    /**
     * Throws Error rather than an exception for a null namespace or a null or empty key.
     */
    public Identifier(Namespace namespace, String key) {
        if (namespace == null) {
            throw new Error("Invalid namespace");
        }
        if (key == null || key.length() == 0) {
            throw new Error("Invalid key");
        }
        this.namespace = namespace;
        this.key = key;
    }

    public Namespace getNamespace() {
        return namespace;
    }

    public String getKey() {
        return key;
    }

    public QName toQName() {
        if (qname == null) {
            qname = new QName(namespace.getNamespaceUri(), key);
        }
        return qname;
    }

    /**
     * Hashes the cached QName, which combines the namespace URI and the key.
     */
    @Override
    public int hashCode() {
        return toQName().hashCode();
    }

    @Override
    public int compareTo(Identifier other) {
        if (other == this) {
            return 0;
        }
        if (this == UNDEFINED) {
            return -1;
        }
        if (other == UNDEFINED) {
            return 1;
        }
        // Ties on namespace name fall through to the key, so a:x sorts before a:y, and both sort
        // after UNDEFINED.
        int result = namespace.compareTo(other.getNamespace());
        if (result == 0) {
            result = getKey().compareTo(other.getKey());
        }
        return result;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Identifier && equals((Identifier) other);
    }

    public boolean equals(Identifier other) {
        return key.equals(other.key)
                && namespace.getName().equals(other.getNamespace().getName());
    }

    @Override
    public String toString() {
        // Only UNDEFINED has a null namespace, since the public constructors reject null; it
        // prints as ":!undefined!".
        String name = (namespace != null) ? namespace.getName() : "";
        return name + ":" + key;
    }

}
