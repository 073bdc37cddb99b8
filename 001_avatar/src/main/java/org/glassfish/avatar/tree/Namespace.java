/*
 * Groups the element nodes of one namespace of a Tree, keyed by their Identifier key, and records
 * which other namespaces it depends on. ElementNode.setId adds nodes and ElementNode.remove takes
 * them out. Both check that the node's id belongs to this namespace and throw Error on any
 * mismatch, duplicate or missing key. nodes() returns the elements ordered by source location,
 * while nodeKeys and find follow insertion order. The static helpers convert between URI form and
 * dotted name form.
 */
package org.glassfish.avatar.tree;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Namespace implements Comparable<Namespace> {

    private final Tree tree;
    private final String name;
    private final Map<String, ElementNode> nodes;
    private final Set<Namespace> dependencies;
    private final String namespaceUri;

    Namespace(Tree application, String name, String namespaceUri) {
        this.tree = application;
        this.name = name;
        // A null URI is stored as empty, and addDependency never records a namespace with an empty
        // URI as a dependency.
        this.namespaceUri = (namespaceUri == null) ? "" : namespaceUri;
        nodes = new LinkedHashMap<>();
        dependencies = new HashSet<>();
    }

    public String getName() {
        return name;
    }

    public String getNameAsModule() {
        return name.replace(".", "/");
    }

    /**
     * For example, "a.b-c" becomes "a_b__c"; doubling the hyphen keeps "a-b" and "a.b" from
     * producing the same result.
     */
    public String getNameAsParameter() {
        return name.replace(".", "_").replace("-", "__");
    }

    public String getNamespaceUri() {
        return namespaceUri;
    }

    @Override
    public int compareTo(Namespace other) {
        if (this == other) {
            return 0;
        }
        return getName().compareTo(other.getName());
    }

    public void add(ElementNode node) {
        Identifier id = node.getId();
        if (id == Identifier.UNDEFINED) {
            throw new Error("Invalid ID");
        }
        if (id.getNamespace() != this) {
            throw new Error("Wrong namespace");
        }
        String key = id.getKey();
        if (nodes.containsKey(key)) {
            throw new Error(key + " already defined in " + name);
        }
        nodes.put(key, node);
    }

    void remove(ElementNode node) {
        Identifier id = node.getId();
        if (id == Identifier.UNDEFINED) {
            throw new Error("Invalid ID");
        }
        if (id.getNamespace() != this) {
            throw new Error("Wrong namespace");
        }
        String key = id.getKey();
        if (!nodes.containsKey(key)) {
            throw new Error(key + " not defined in " + name);
        }
        nodes.remove(key);
    }

    /**
     * Ignores self-references and namespaces with an empty URI; the set drops duplicates.
     */
    public void addDependency(Namespace ns) {
        if (ns != this && ns.namespaceUri.length() > 0) {
            dependencies.add(ns);
        }
    }

    public ElementNode getNode(String key) {
        return nodes.get(key);
    }

    public Set<String> nodeKeys() {
        return Collections.unmodifiableSet(nodes.keySet());
    }

    /**
     * Sorts a copy by source location. Two distinct nodes at the same location throw Error rather
     * than being ordered arbitrarily.
     */
    public Collection<ElementNode> nodes() {
        List<ElementNode> list = new ArrayList<>(nodes.values());
        Collections.sort(list, new Comparator<ElementNode>() {
            @Override
            public int compare(ElementNode t1, ElementNode t2) {
                if (t1 == t2) {
                    return 0;
                }
                int result = t1.getSource().compareTo(t2.getSource());
                if (result == 0) {
                    throw new Error("Element nodes " + t1 + " and " + t2
                            + " have same source location " + t1.getSource());
                }
                return result;
            }
        });
        return Collections.unmodifiableCollection(list);
    }

    /**
     * Uses insertion order and includes subclasses of the type; the unchecked cast is guarded by
     * isInstance.
     */
    public <T extends ElementNode> List<T> find(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (ElementNode n : nodes.values()) {
            if (type.isInstance(n)) {
                result.add((T) n);
            }
        }
        return result;
    }

    public Set<Namespace> getDependencies() {
        return dependencies;
    }

    public Tree getTree() {
        return tree;
    }

    @Override
    public String toString() {
        return name;
    }

    public static String uriToName(String uri) {
        if (uri.length() == 0) {
            return uri;
        }
        URI res = URI.create(uri);
        StringBuilder sb = new StringBuilder();
        // A URI without a host, such as "urn:example:widgets", is named by its scheme-specific
        // part alone, e.g. "example.widgets".
        String[] domain = (res.getHost() != null) ? res.getHost().split("\\.") : new String[0];
        for (int i = domain.length - 1; i >= 0; i--) {
            if (domain[i].length() == 0 || domain[i].equalsIgnoreCase("www")) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('.');
            }
            sb.append(domain[i]);
        }
        String[] paths = (res.getHost() != null)
                ? res.getPath().split("/") : res.getSchemeSpecificPart().split("[/:]");
        for (String path : paths) {
            if (path.length() > 0) {
                if (sb.length() > 0) {
                    sb.append('.');
                }
                sb.append(path);
            }
        }
        return sb.toString();
    }

    public static String nameToUri(String name) {
        if (name.length() == 0) {
            return name;
        }
        StringBuilder sb = new StringBuilder("http://");
        String[] parts = name.split("\\.");
        for (int i = parts.length - 1; i >= 0; i--) {
            sb.append(parts[i]);
            if (i > 0) {
                sb.append(".");
            }
        }
        return sb.toString();
    }

}
