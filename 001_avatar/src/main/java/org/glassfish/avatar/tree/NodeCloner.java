/*
 * Deep-copies a node subtree into a target parent at a given child index. With no parent, the copy
 * becomes a root of the tree that owns the copy's namespace. Each element copy is inserted first.
 * It then receives the source's prefix mappings and namespace dependencies, and may raise the
 * State's base last-modified time. Its attributes are copied through overridable hooks, and then
 * its children are cloned recursively into it. Subclasses can change the clone's namespace, id,
 * attribute filter and attribute values by overriding the protected methods.
 */
package org.glassfish.avatar.tree;

import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.glassfish.avatar.compiler.State;

public class NodeCloner {
    /**
     * Receives base last-modified updates whenever an element is copied into a different
     * namespace.
     */
    private State state;

    public NodeCloner(State state) {
        this.state = state;
    }

    /**
     * Copies this node and its children to the target parents.
     */
    public void cloneNode(Node node, ElementNode cloneParent, int cloneIndex)
            throws SourceException {

        Node clone = null;

        ElementNode elementNode = node.asElementNode();
        if (elementNode != null) {

            // The clone takes the namespace of the parent it joins, so copied ids are re-keyed
            // into that namespace.
            ElementNode c = createElementNodeForClone(elementNode,
                    getNamespaceForClone(elementNode, cloneParent));
            if (cloneParent != null) {
                cloneParent.getChildren().add(cloneIndex, c);
                c.setParent(cloneParent);
            } else {
                // With no parent, the element clone is registered as a root node of the tree
                // owning its target namespace.
                c.getTargetNamespace().getTree().getRootNodes().add(c);
            }
            setNamespaceMappings(elementNode, c);
            setNamespaceDependencies(elementNode, c);
            // Runs only after the clone's namespace is fixed, because it compares the source and
            // clone namespaces.
            updateStateBaseLastModified(state, elementNode, c);
            copyAttributes(elementNode, c);
            cloneChildren(elementNode, c);
        }

        TextNode textNode = node.asTextNode();
        if (textNode != null) {

            TextNode c = cloneTextNode(textNode);
            // A text node cloned without a parent is built but not attached to anything, so it is
            // dropped.
            if (cloneParent != null) {
                cloneParent.getChildren().add(cloneIndex, c);
                c.setParent(cloneParent);
            }
        }
    }

    protected Namespace getNamespaceForClone(ElementNode node,
            ElementNode cloneParent) throws SourceException {
        return cloneParent != null ? cloneParent.getTargetNamespace() : node
                .getTargetNamespace();
    }

    protected void setNamespaceMappings(ElementNode node, ElementNode clone) {
        copyNamespaceMappings(node, clone);
    }

    /**
     * Copying across namespaces makes the target depend on everything the source namespace depends
     * on, plus the source namespace itself. Within one namespace nothing changes.
     */
    protected void setNamespaceDependencies(ElementNode node, ElementNode clone) {
        Namespace from = node.getTargetNamespace();
        Namespace to = clone.getTargetNamespace();
        if (from == to) { return; }
        for (Namespace dep : from.getDependencies()) {
            addNamespaceDependency(to, dep);
        }
        addNamespaceDependency(to, from);
    }

    private void addNamespaceDependency(Namespace ns, Namespace dep) {
        // Skips self-dependencies and duplicates, so repeated clones between the same namespaces
        // add each dependency once.
        if (ns == dep) { return; }
        if (ns.getDependencies().contains(dep)) { return; }
        ns.addDependency(dep);
    }

    /**
     * If we copy a node from one namespace to another, we need to update the
     * state's base last modified time.
     */
    public static void updateStateBaseLastModified(State s, ElementNode from,
            ElementNode to) {
        // Unchanged when the namespaces match. Otherwise the source file's timestamp is passed to
        // the State, which decides how the base time is updated.
        if (from.getTargetNamespace() == to.getTargetNamespace()) { return; }

        s.updateBaseLastModifiedTime(from.getSource().getLastModifiedTime());
    }

    protected ElementNode createElementNodeForClone(ElementNode node, Namespace ns)
            throws SourceException {
        ElementNode clone = null;

        Identifier id = getIdentifierForClone(node, ns);
        // An element with an id gets an Identifier with the same key in the new namespace. An
        // element without one is built from the namespace alone. Both forms use the node's next
        // source.
        if (id != Identifier.UNDEFINED) {
            clone = new ElementNode(node.getNextSource(), node.getName(), id);
        } else {
            clone = new ElementNode(node.getNextSource(), node.getName(), ns);
        }

        return clone;
    }

    protected Identifier getIdentifierForClone(ElementNode node, Namespace ns)
            throws SourceException {
        return (node.getId() != Identifier.UNDEFINED) ? new Identifier(ns, node
                .getId().getKey()) : Identifier.UNDEFINED;
    }

    protected void copyAttributes(ElementNode node, ElementNode clone)
            throws SourceException {

        for (QName key : node.getAttributes().keySet()) {
            copyAttribute(node, clone, key);
        }
    }

    protected void copyAttribute(ElementNode node, ElementNode clone,
            QName attribute) throws SourceException {

        // An attribute is written only if the filter hook accepts it and the value hook returns
        // non-null, so a null value leaves the attribute off the clone.
        if (doCopyAttribute(node, clone, attribute)) {
            String value = getCopiedAttributeValue(node, clone, attribute);
            if (value != null) {
                clone.getAttributes().put(attribute, value);
            }
        }
    }

    protected boolean doCopyAttribute(ElementNode node, ElementNode clone,
            QName attribute) throws SourceException {
        return true;
    }

    protected String getCopiedAttributeValue(ElementNode node, ElementNode clone,
            QName attribute) throws SourceException {
        return node.getAttributes().get(attribute);
    }

    protected void cloneChildren(ElementNode node, ElementNode clone)
            throws SourceException {
        cloneChildren(node, clone, 0);
    }

    protected void cloneChildren(ElementNode node, ElementNode cloneParent,
            int cloneIndex) throws SourceException {
        cloneChildren(node.getChildren(), cloneParent, cloneIndex);
    }

    protected void cloneChildren(List<Node> children, ElementNode cloneParent,
            int cloneIndex) throws SourceException {
        if (children == null) { return; }

        // Each cloned child adds exactly one node to cloneParent, so the growth since the start
        // gives the offset. Example: the parent has 3 children and cloneIndex is 1. The first
        // child goes at 3-3+1=1 and the second at 4-3+1=2, which keeps the original order.
        int originalSize = cloneParent != null ? cloneParent.getChildren().size() : 0;
        for (Node child : children) {
            int childCloneIndex = 0;
            if (cloneParent != null) {
                int currentSize = cloneParent.getChildren().size();
                childCloneIndex = (currentSize - originalSize) + cloneIndex;
            } else {
                // Without a parent the index is unused, because element clones are appended to the
                // tree's roots.
                childCloneIndex = 0;
            }
            cloneNode(child, cloneParent, childCloneIndex);
        }
    }

    protected TextNode cloneTextNode(TextNode from) throws SourceException {
        return new TextNode(from.getSource(), from.getValue());
    }

    /**
     * Copies the namespace prefix mappings declared on the source element and
     * its ancestors to the target element. Prefixes already in scope in the
     * target are ignored.
     */
    protected void copyNamespaceMappings(ElementNode from, ElementNode to) {
        if (from == null) { return; }
        // The walk starts at the source element and moves outward, so the nearest declaration of a
        // prefix is copied first and outer redeclarations are then already in scope.
        for (ElementNode n = from; n != null; n = n.getParent()) {
            for (Map.Entry<String, String> entry : n.getNamespaceDecls()
                    .entrySet()) {

                if (to.mapPrefixInScope(entry.getKey()) == null) {
                    to.addNamespaceDecl(entry.getKey(), entry.getValue());
                }
            }
        }
    }
}
