/*
 * The base class for tree walks. Every callback returns true by default, so subclasses override
 * only the events they need. In Tree.accept, returning false stops the walk.
 */
package org.glassfish.avatar.tree;

public abstract class Visitor {

    public boolean visitNamespace(Namespace namespace)
            throws SourceException {
        return true;
    }

    public boolean beginVisitElementNode(ElementNode node, int depth)
            throws SourceException {
        return true;
    }

    public boolean endVisitElementNode(ElementNode node, int depth)
            throws SourceException {
        return true;
    }

    public boolean visitTextNode(TextNode node, int depth)
            throws SourceException {
        return true;
    }
}
