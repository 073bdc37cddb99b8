/*
 * A leaf node holding a string value and an optional bundle key. It has no id and no children. It
 * can produce an output or text element that stands in its place under the same parent.
 */
package org.glassfish.avatar.tree;

import java.util.List;

import org.glassfish.avatar.Constants;
import org.glassfish.avatar.util.StringUtil;

public class TextNode extends Node {

    private String value;
    private String bundleKey;

    public TextNode(Source source, String value) {
        super(source);

        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void appendValue(String value) {
        // Concatenates onto the current value, so a node whose value is null would start with
        // "null".
        this.value += value;
    }

    public String getBundleKey() {
        return bundleKey;
    }

    public void setBundleKey(String key) {
        bundleKey = key;
    }

    /**
     * Text nodes are never addressable by id.
     */
    @Override
    public Identifier getId() {
        return Identifier.UNDEFINED;
    }

    @Override
    public boolean hasChildren() {
        return false;
    }

    @Override
    boolean accept(Visitor visitor, int depth) throws SourceException {
        return visitor.visitTextNode(this, depth);
    }

    @Override
    public List<Node> getChildren() {
        // Callers should check hasChildren, which is always false here, before asking for
        // children.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public ElementNode toOutputElementNode(Tree tree, String value) {
        // Looks up the output namespace without creating it, so the element's namespace is null if
        // it was never registered. The element's parent link is set, but it is not added to the
        // parent's child list here.
        Namespace ns = tree.getNamespaceFromUri(
                Constants.OUTPUT.getNamespaceURI(), false);

        ElementNode output = new ElementNode(getSource(), Constants.OUTPUT, ns);
        output.setParent(getParent());
        // Uses the value argument, not this node's value, with line spacing stripped by
        // StringUtil.
        output.addAttribute(Constants.VALUE, StringUtil.stripLineSpace(value));

        return output;
    }

    public ElementNode toTextElementNode(Tree tree, String value) {
        Namespace ns = tree.getNamespaceFromUri(
                Constants.TEXT.getNamespaceURI(), false);

        ElementNode text = new ElementNode(getSource(), Constants.TEXT, ns);
        text.setParent(getParent());
        // Unlike the output form, the value is stored unmodified.
        text.addAttribute(Constants.VALUE, value);

        return text;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(this.getClass().getSimpleName());
        b.append('(').append(value).append(')');
        return b.toString();
    }

    @Override
    public String toXmlString() {
        // Text contributes nothing to the XML rendering.
        return "";
    }
}
