/*
 * Represents an element of the parsed view tree: its qualified name, ordered children, attributes,
 * namespace declarations, and optional Definition and Constructor. An element gets an Identifier
 * at most once, and setting it registers the element in that Identifier's Namespace; remove()
 * later unregisters it and every identified descendant. Lookups such as mapBindModelName and
 * mapPrefixInScope climb through parent links set by addChild. accept drives a depth-first Visitor
 * walk that stops at the first false callback.
 */
package org.glassfish.avatar.tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.glassfish.avatar.Constants;
import org.glassfish.avatar.compiler.Definition;
import org.glassfish.avatar.tree.script.Constructor;
import org.glassfish.avatar.util.IdGenerator;
import org.glassfish.avatar.util.StringUtil;

public class ElementNode extends Node {

    /**
     * Starts as the shared UNDEFINED placeholder, and setId replaces it once. At that point equals
     * and hashCode switch from identity to this id, so a node kept in a hash-based collection
     * before setId will not be found afterwards.
     */
    private Identifier id = Identifier.UNDEFINED;

    private final QName name;
    private final List<Node> children;
    /**
     * Not final because setDefinition replaces the whole map with a normalized copy, so maps
     * obtained earlier from getAttributes go stale.
     */
    private Map<QName, String> attributes;
    private Map<QName, String> attributeBundleKeys;

    private final Map<String, String> namespaceDecls;
    private Namespace targetNamespace = null;
    private Definition definition;
    private Constructor constructor;

    private ElementNode(Source source, QName name) {
        super(source);
        this.name = name;
        this.children = new ArrayList<>();
        this.attributes = new HashMap<>();
        this.attributeBundleKeys = new HashMap<>();
        this.namespaceDecls = new HashMap<>();
    }

    /**
     * Sets the namespace without registering the node; registration happens only when an id is
     * set, for example by generateId.
     */
    public ElementNode(Source source, QName name, Namespace namespace) {
        this(source, name);
        this.targetNamespace = namespace;
    }

    public ElementNode(Source source, QName name, Identifier id) {
        this(source, name);
        setId(id);
    }

    /**
     * Rejects UNDEFINED and a second assignment. Namespace.add then throws Error if another node
     * already holds the same key there, but only after this node's id and target namespace have
     * already been changed.
     */
    public void setId(Identifier id) {
        if (id == Identifier.UNDEFINED) {
            throw new IllegalArgumentException("Valid id required");
        }
        if (this.id != Identifier.UNDEFINED) {
            throw new IllegalStateException("id already set");
        }
        this.id = id;
        targetNamespace = id.getNamespace();
        targetNamespace.add(this);
    }

    /**
     * Does nothing if an id exists. Otherwise it needs a non-null target namespace, since the
     * Identifier constructor throws Error for null.
     */
    public void generateId() {
        if (this.id == Identifier.UNDEFINED) {
            Identifier id = new Identifier(targetNamespace,
                    IdGenerator.getInstance().nextId("_node"));
            setId(id);
        }
    }

    @Override
    public Identifier getId() {
        return id;
    }

    public QName getName() {
        return name;
    }

    public String getLocalName() {
        return name.getLocalPart();
    }

    public String getNamespaceUri() {
        return name.getNamespaceURI();
    }

    public Namespace getTargetNamespace() {
        return targetNamespace;
    }

    @Override
    public boolean hasChildren() {
        return !children.isEmpty();
    }

    /**
     * Adjacent text is merged: adding TextNode "b" after a last child TextNode "a" leaves one
     * child "ab", and the new node is neither stored nor given a parent.
     */
    public void addChild(Node child) {
        if (!children.isEmpty() && child instanceof TextNode) {
            Node last = children.get(children.size() - 1);
            if (last instanceof TextNode) {
                ((TextNode) last).appendValue(((TextNode) child).getValue());
                return;
            }
        }
        children.add(child);
        child.setParent(this);
    }

    /**
     * Matches by identity and replaces only the first occurrence; if oldChild is not a child,
     * nothing changes.
     */
    public void replaceChild(Node oldChild, Node newChild) {
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i) == oldChild) {
                children.set(i, newChild);
                oldChild.setParent(null);
                return;
            }
        }
    }

    /**
     * Detaches from the parent's child list, then unregisters this node and its identified
     * descendants from their namespaces.
     */
    void remove() {
        if (getParent() != null) {
            getParent().getChildren().remove(this);
        }
        removed();
    }

    /**
     * Recurses into element children before unregistering this node. Nodes without an id were
     * never registered, so they are skipped.
     */
    private void removed() {
        if (hasChildren()) {
            for (Node c : getChildren()) {
                ElementNode child = c.asElementNode();
                if (child != null) {
                    child.removed();
                }
            }
        }
        if (this.id != Identifier.UNDEFINED) {
            getTargetNamespace().remove(this);
        }
    }

    @Override
    public List<Node> getChildren() {
        return children;
    }

    public Node getFirstChild() {
        return (children.size() > 0) ? children.get(0) : null;
    }

    public Node getLastChild() {
        int size = children.size();
        return (size > 0) ? children.get(size - 1) : null;
    }

    public void addAttribute(QName name, String value) {
        attributes.put(name, value);
    }

    public Map<QName, String> getAttributes() {
        return attributes;
    }

    public String getAttributeValue(String localName) {
        return attributes.get(QName.valueOf(localName));
    }

    public boolean hasAttribute(String localName) {
        return attributes.containsKey(QName.valueOf(localName));
    }

    public Map<String, String> getNamespaceDecls() {
        return namespaceDecls;
    }

    /**
     * A null prefix, meaning the default namespace, is stored under the empty string key.
     */
    public void addNamespaceDecl(String prefix, String uri) {
        namespaceDecls.put((prefix == null) ? "" : prefix, uri);
    }

    public void addNamespaceDecls(Map<String, String> decls) {
        for (Map.Entry<String, String> entry : decls.entrySet()) {
            addNamespaceDecl(entry.getKey(), entry.getValue());
        }
    }

    Definition getDefinition() {
        return definition;
    }

    /**
     * Rebuilds the attribute map. Unqualified names are lowercased and passed to
     * definition.normalizeProperty, and a non-null result becomes the new key. Namespaced names,
     * and names it returns null for, keep their original key. If two names map to the same key,
     * whichever the HashMap iterates last wins.
     */
    void setDefinition(Definition definition) {
        this.definition = definition;
        Map<QName, String> normalAttrs = new HashMap<>(attributes.size());
        for (Map.Entry<QName, String> e : attributes.entrySet()) {
            QName qname = e.getKey();
            if (qname.getNamespaceURI() == null || qname.getNamespaceURI().length() == 0) {
                String normalName = definition.normalizeProperty(qname
                        .getLocalPart().toLowerCase());
                if (normalName != null) {
                    normalAttrs.put(QName.valueOf(normalName), e.getValue());
                    continue;
                }
            }
            normalAttrs.put(qname, e.getValue());
        }
        attributes = normalAttrs;
    }

    /**
     * Searches this element and then each ancestor for an attribute with that local name. The
     * nearest one wins, and null means none was found.
     */
    public String mapBindModelName(String dollarName) {
        if (hasAttribute(dollarName)) {
            return getAttributeValue(dollarName);
        }
        if (hasParent()) {
            return getParent().mapBindModelName(dollarName);
        }
        return null;
    }

    /**
     * Uses the same nearest-first climb over namespace declarations; look up the default namespace
     * with the empty string.
     */
    public String mapPrefixInScope(String prefix) {
        String uri = namespaceDecls.get(prefix);
        return (uri != null) ? uri : (getParent() != null ? getParent()
                .mapPrefixInScope(prefix) : null);
    }

    /**
     * Adds an "id" attribute with a generated value only when none exists; this attribute is
     * separate from the node's Identifier.
     */
    public void generateIdAttribute() {
        String value = getAttributeValue("id");
        if (value == null) {
            attributes.put(new QName("", "id"), IdGenerator.getInstance()
                    .nextId("_node"));
        }
    }

    /**
     * Returns false as soon as any callback returns false. That also skips endVisitElementNode for
     * this element and for every ancestor still open.
     */
    @Override
    boolean accept(Visitor visitor, int depth) throws SourceException {
        if (!visitor.beginVisitElementNode(this, depth)) {
            return false;
        }
        for (Node child : getChildren()) {
            if (!child.accept(visitor, depth + 1)) {
                return false;
            }
        }
        return visitor.endVisitElementNode(this, depth);
    }

    @Override
    public int hashCode() {
        return (id != Identifier.UNDEFINED) ? id.hashCode() : super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof ElementNode) {
            ElementNode n = (ElementNode) obj;
            if (id != Identifier.UNDEFINED) {
                return id.equals(n.getId());
            }
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(getClass().getSimpleName());
        b.append('(').append(name);
        if (id != Identifier.UNDEFINED) {
            b.append(", ").append(id);
        }
        b.append(')');
        return b.toString();
    }

    /**
     * Renders only the opening tag. For the HTML element name, the tag uses the HTML_NAME
     * attribute's value instead, and that attribute is left out of the list; attribute order
     * follows HashMap iteration.
     */
    @Override
    public String toXmlString() {
        StringBuilder sb = new StringBuilder();
        QName displayName = name;
        if (Constants.HTML.equals(displayName)) {
            displayName = new QName(attributes.get(Constants.HTML_NAME));
        }
        sb.append("<").append(StringUtil.toXmlString(displayName));
        for (QName attrName : attributes.keySet()) {
            if (Constants.HTML_NAME.equals(attrName)){
                continue;
            }
            sb.append(" ").append(StringUtil.toXmlString(attrName))
                    .append("=\"").append(attributes.get(attrName)).append("\"");
        }
        sb.append(">");
        return sb.toString();
    }

    public Constructor getConstructor() {
        return constructor;
    }

    public void setConstructor(Constructor constructor) {
        this.constructor = constructor;
    }

    public void setAttributeBundleKey(QName attribute, String bundleKey) {
        attributeBundleKeys.put(attribute, bundleKey);
    }

    public String bundleKeyFor(QName attribute) {
        return attributeBundleKeys.get(attribute);
    }

}
