/*
 * Base type of the view tree: each node keeps its Source location and a parent ElementNode link.
 * Subclasses supply the id, children, XML text and Visitor handling. ElementNode.addChild and
 * replaceChild maintain the parent link through setParent.
 */
package org.glassfish.avatar.tree;

import java.util.List;

import javax.xml.namespace.QName;

import org.glassfish.avatar.archive.Module;

public abstract class Node {

    private ElementNode parent;
    private final Source source;

    /**
     * Counter for getNextSource; it starts at 1 and rises by one per call, so each derived Source
     * gets a different value.
     */
    private int nextColumnOffset = 1;

    public Node(Source source) {
        this(source, null);
    }

    public Node(Source source, ElementNode parent) {
        this.source = source;
        this.parent = parent;
    }

    public ElementNode getParent() {
        return parent;
    }

    public Module getModule() {
        return source.getModule();
    }

    public Source getSource() {
        return source;
    }

    public Source getNextSource() {
        return new Source(source, 0, nextColumnOffset++);
    }

    public void setParent(ElementNode parent) {
        this.parent = parent;
    }

    public ElementNode asElementNode() {
        return (this instanceof ElementNode) ? (ElementNode) this : null;
    }

    public TextNode asTextNode() {
        return (this instanceof TextNode) ? (TextNode) this : null;
    }

    abstract public Identifier getId();

    public boolean hasParent() {
        return (parent != null);
    }

    /**
     * Checks only the direct parent's name, not further ancestors.
     */
    public boolean hasParent(QName name) {
        return parent != null && parent.getName().equals(name);
    }

    abstract public boolean hasChildren();

    abstract public List<Node> getChildren();

    abstract public String toXmlString();

    abstract boolean accept(Visitor visitor, int depth) throws SourceException;
}
