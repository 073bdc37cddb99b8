/*
 * Holds the parsed model: namespaces keyed by name, top-level root elements, and a cache of
 * Definitions built from definition elements. Element lookups resolve a namespace first, then ask
 * it for a node by local name or id. Lookups never create namespaces. Visitors see every namespace
 * first, then each root subtree, and can stop the walk early by returning false.
 */
package org.glassfish.avatar.tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.glassfish.avatar.compiler.Definition;

/**
 * Tree presents the tree of elements.
 */
public class Tree {

    /**
     * Insertion order is kept, so visits and getNamespaces follow the order in which namespaces
     * were registered.
     */
    private final Map<String, Namespace> namespaces =
            new LinkedHashMap<String, Namespace>();

    /** A list of the top-level UI root element nodes */
    private final List<ElementNode> roots =
            new ArrayList<ElementNode>();

    /**
     * Shares one Definition per definition element. remove evicts entries so removed nodes are not
     * kept here.
     */
    private final Map<ElementNode, Definition> definitionCache =
            new HashMap<ElementNode, Definition>();

    public Namespace getNamespaceFromUri(String uri, boolean create) {
        // Namespaces are keyed by the name derived from the URI, not by the URI itself. create
        // decides whether a missing namespace is made and registered or null is returned.
        String nsName = Namespace.uriToName(uri);
        Namespace ns = namespaces.get(nsName);
        if (ns == null && create) {
            ns = new Namespace(this, nsName, uri);
            namespaces.put(nsName, ns);
        }
        return ns;
    }

    public Namespace getNamespace(String name) {
        return namespaces.get(name);
    }

    public List<Namespace> getNamespaces() {
        // Returns a copy, so callers can iterate safely even if namespaces are added meanwhile.
        return new ArrayList<Namespace>(namespaces.values());
    }

    public List<ElementNode> getRootNodes() {
        return roots;
    }

    public Visitor accept(Visitor visitor) throws SourceException {
        // A false from any callback ends the walk immediately and the visitor is returned as it
        // stands.
        for (Namespace ns : getNamespaces()) {
            if (!visitor.visitNamespace(ns)) {
                return visitor;
            }
        }

        for (Node n : getRootNodes()) {
            if (!n.accept(visitor, 0)) {
                return visitor;
            }
        }

        return visitor;
    }

    public Definition getDefinition(ElementNode node) throws SourceException {
        // A definition already stored on the node is reused. Otherwise the definition element is
        // found by the node's local name in its URI's namespace, built through the cache, and
        // stored back on the node.
        Definition result = node.getDefinition();
        if (result == null) {
            Namespace ns = getNamespaceFromUri(node.getNamespaceUri(), false);
            ElementNode defNode = (ns == null) ? null : ns.getNode(node.getLocalName());
            if (defNode == null) {
                throw new SourceException(node.getSource(),
                        "Unknown element: '" + node.getName() + "'");
            }

            result = newDefinition(defNode);
            node.setDefinition(result);
        }

        return result;
    }

    public Definition newDefinition(ElementNode defNode) throws SourceException {
        Definition def = definitionCache.get(defNode);
        if (def == null) {
            def = new Definition(defNode);
            definitionCache.put(defNode, def);
        }
        return def;
    }

    public Definition getNodeDefinition(QName qname) throws SourceException {
        Namespace ns = getNamespaceFromUri(qname.getNamespaceURI(), false);
        if (ns == null) {
            throw new SourceException(null,
                    "Unable to find namespace for URI '" + qname.getNamespaceURI() + "'");
        }

        ElementNode uiNode = ns.getNode(qname.getLocalPart());
        if (uiNode == null) {
            throw new SourceException(null, "Unable to find definition '" + qname + "'");
        }
        return newDefinition(uiNode);
    }

    public void remove(ElementNode node) {
        node.remove();

        if (getRootNodes().contains(node)) {
            getRootNodes().remove(node);
        }
        if (definitionCache.containsKey(node)) {
            definitionCache.remove(node);
        }
    }

    /**
     * Resolves the id string to a namespace URI and local id, then fetches the element. Missing
     * elements raise a SourceException that names the namespace.
     */
    public ElementNode getNodeById(String qname, ElementNode node)
            throws SourceException {
        QName globalId = getNodeGlobalId(qname, node);

        Namespace namespace = getNamespaceFromUri(globalId.getNamespaceURI(), false);
        ElementNode target = namespace.getNode(globalId.getLocalPart());
        if (target == null) {
            throw new SourceException(node.getSource(), "Cannot find a node "
                    + "with the identifier " + globalId.getLocalPart()
                    + " in the namepace " + namespace.getName());
        }

        return target;
    }
    
    public QName getNodeGlobalId(String qname, ElementNode node)
            throws SourceException {
        // QName.valueOf accepts "{uri}id" or a bare string. In the bare form, a colon marks a
        // prefix that is resolved against the node's in-scope declarations.
        QName qn = QName.valueOf(qname);
        String nsURI = qn.getNamespaceURI();
        String id = qn.getLocalPart();
        if (nsURI == null || nsURI.length() <= 0) {
            int idx = id.indexOf(':');
            if (idx == -1) {
                // For example, "button" resolves to the node's own target namespace. "ui:button",
                // with ui mapped to U, gives U and "button". An unmapped prefix throws.
                nsURI = null;
            } else {
                String nsAlias = id.substring(0, idx);
                id = id.substring(idx + 1);
                nsURI = node.mapPrefixInScope(nsAlias);
                if (nsURI == null) {
                    throw new SourceException(node.getSource(),
                            "Cannot find namespace for the alias " + nsAlias);
                }
            }
        }

        Namespace namespace = (nsURI == null)
                ? node.getTargetNamespace()
                : getNamespaceFromUri(nsURI, false);
        if (namespace == null) {
            throw new SourceException(node.getSource(), "Cannot find namespace " + nsURI);
        }

        // Rebuilds the QName from the namespace's canonical URI, so the forms that reach the same
        // namespace yield equal QNames.
        return new QName(namespace.getNamespaceUri(), id);
    }

    /**
     * Uses the QName's prefix rather than a colon in the local part. An unmapped prefix throws an
     * unchecked exception; a missing id, or a namespace not in the tree, returns null.
     */
    public ElementNode getNodeById(QName qname, ElementNode node) {
        String prefix = qname.getPrefix();
        if (prefix != null && prefix.length() > 0) {
            String uri = node.mapPrefixInScope(prefix);
            if (uri == null) {
                throw new RuntimeException("Unable to find node with id '"
                        + qname + "'");
            }

            Namespace ns = getNamespaceFromUri(uri, false);
            return (ns == null) ? null : ns.getNode(qname.getLocalPart());
        } else {
            return node.getTargetNamespace().getNode(qname.getLocalPart());
        }
    }
}
