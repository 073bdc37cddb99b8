/*
 * Builds a definition from an element node: the node's attributes give the type, the parent it
 * extends, the abstract and export flags and the id, while its last child element fixes the code
 * type and lists what it requires. The other child elements are scanned for property, css and
 * plugin declarations. Property lookups fall back from an exact name to a case-insensitive match
 * and then to the definition named by the extends value, found through the tree of the node's
 * target namespace. getProperties merges the same parent chain, and validate uses that merged set
 * to check that a target element carries every mandatory property.
 */
package org.glassfish.avatar.compiler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.glassfish.avatar.Constants;
import org.glassfish.avatar.tree.ElementNode;
import org.glassfish.avatar.tree.Namespace;
import org.glassfish.avatar.tree.Node;
import org.glassfish.avatar.tree.SourceException;
import org.glassfish.avatar.tree.Tree;
import org.glassfish.avatar.util.Log;
import org.glassfish.avatar.util.StringUtil;

/**
 * A definition representing an avatar function.
 *
 */
public class Definition {
    public enum Type {
        Internal("internal"),
        ModelDef("modelDef"),
        ModelInst("modelInst"),
        UiNode("uiNode"),
        Service("service"),
        Extension("extension");
        private String value;
        Type(String t) {value = t;}
        @Override
        public String toString() {return value;}
        /**
         * A missing or unknown type string falls through the loop and yields Internal, because
         * equals on a null argument returns false.
         */
        public static Type fromString(String t) {
            for (Type v : values()) {
                if (v.value.equals(t)) {
                    return v;
                }
            }
            return Internal;
        }
    };

    public enum CodeType {Constructor, Prototype, Function}

    private ElementNode node;
    private Type type;
    private CodeType codeType;
    private boolean exported = true;
    private String id;
    private Map<String,Property> properties = new HashMap<String,Property>();
    /**
     * Maps each lower-cased property name to the name as declared, so that "MAXLENGTH" and
     * "maxLength" both resolve to "maxLength"; when two declarations differ only in case, the
     * later one wins.
     */
    private Map<String,String> normalizer = new HashMap<String,String>();
    private List<String> css;
    private Map<String, Plugin> plugins = new HashMap<String, Plugin>();
    private Set<String> requires;
    private Set<QName> requiresId;
    private QName _extends;
    private boolean _abstract = false;
    private String exportedId;

    public Definition(ElementNode node) throws SourceException {
        this.node = node;
        this.type = Type.fromString(node.getAttributeValue("type"));
        String ext = node.getAttributeValue("extends");
        if (ext != null) {
            // Only uiNode definitions may name a parent; a uiNode that names none extends
            // Constants.UINODE, so every uiNode has a non-null parent to inherit properties from.
            if (type != Type.UiNode) {
                throw new SourceException(
                        node.getSource(),
                        "Attribute 'extends' only allowed on nodes of type "+type
                );
            }
            _extends = StringUtil.toXmlQName(ext.trim(), node);
        } else if (this.type == Type.UiNode) {
            _extends = Constants.UINODE;
        }
        String abs = node.getAttributeValue("abstract");
        // Any value other than exactly "true", including "TRUE", leaves the definition concrete.
        _abstract = abs!=null && abs.equals("true");

        // The last child must be an element whose name selects the code type; later code reads the
        // code text from it and skips it when scanning for declarations.
        ElementNode lastChild = node.getLastChild().asElementNode();
        QName name = lastChild.getName();
        if (name.equals(Constants.CONSTRUCTOR)) {
            codeType = CodeType.Constructor;
        } else if (name.equals(Constants.PROTOTYPE)) {
            codeType = CodeType.Prototype;
        } else if (name.equals(Constants.FUNCTION)) {
            codeType = CodeType.Function;
        } else {
            throw new SourceException(
                    node.getSource(),
                    "Cannot determine type of definition "+node
            );
        }
        // Requires
        String requiresValue = lastChild.getAttributeValue("requires");
        if (requiresValue != null) {
            requires = new HashSet<String>();
            // A value of "a, b" becomes the set {"a", "b"}, because each piece is trimmed before
            // it is added.
            String [] reqs = requiresValue.split(",");
            for (String req : reqs) {
                requires.add(req.trim());
            }
        }
        String requiresIdValue = lastChild.getAttributeValue("requiresId");
        if (requiresIdValue != null) {
            requiresId = new HashSet<QName>();
            String [] reqs = requiresIdValue.split(",");
            for (String req : reqs) {
                requiresId.add(StringUtil.toXmlQName(req.trim(), node));
            }
        }

        // Exported ?
        String exportValue = node.getAttributeValue("export");
        // Internal definitions are hidden unless export is exactly "true"; every other type is
        // exported unless export is given with a value other than "true".
        if (this.type == Type.Internal) {
            exported = "true".equals(exportValue);
        } else {
            exported = exportValue==null || exportValue.equals("true");
        }

        // Id
        id = node.getAttributeValue("id");
        if (id == null) {
            throw new SourceException(
                    node.getSource(),
                    "Cannot find id attribute in definition "+node
            );
        }
        exportedId = node.getAttributeValue("exportedId");
        if (exportedId == null) {
            // With no explicit exportedId, a constructor's id is capitalised, so "button" becomes
            // "Button"; prototypes and functions keep the id unchanged.
            exportedId = codeType == CodeType.Constructor ? Character.toUpperCase(id.charAt(0)) + id.substring(1) : id;
        }
        for (Node child : node.getChildren()) {
            if (child instanceof ElementNode) {
                ElementNode e = (ElementNode) child;
                if (e!=lastChild) {
                    String type = e.getName().getLocalPart();
                    if (type.equals("property")) {
                        String propName = e.getAttributeValue("name");
                        // A later property with the same name replaces the earlier one in both
                        // maps.
                        properties.put(propName, new Property(e));
                        normalizer.put(propName.toLowerCase(), propName);
                    } else if (type.equals("css")) {
                        if (css == null) {
                            css = new ArrayList<String>();
                        }
                       
                        String value = e.getAttributeValue("href");
                        State state = Compiler.getState();
                        // Href values go through option substitution only while Compiler.compile
                        // has a state set on this thread; outside compilation they are kept
                        // verbatim.
                        if (state != null) { // assume no substitution if compiler not running
                            value = state.getOptions().substitute(value);
                        } 
                        css.add(value);
                    } else if (type.equals("plugin")) {
                        String pluginPath = e.getAttributeValue("path");
                        if (pluginPath == null || pluginPath.trim().length() == 0) {
                            throw new SourceException(e.getSource(), "Invalid Plugin path attribute value. It should be a non-empty string value.");
                        }
                        //Creates a Plugin property instance from each plugin property and add it to
                        //the plugins Map object for later access.
                        Plugin pluginProp = new Plugin(e);
                        // Plugin stylesheets are appended to the same list as css elements, in
                        // document order; plugins that share a name replace each other in the map.
                        if (pluginProp.hasCSS()) {
                            if (css == null) {
                                css = new ArrayList<String>();
                            }
                            css.addAll(pluginProp.getCSS());
                        }
                        plugins.put(pluginProp.getName(), pluginProp);
                    } else if (type.equals("example") || type.equals("method") || type.equals("html")) {
                      // Allowed, but nothing to collect
                    } else {
                        throw new SourceException(node.getSource(), "Unsupported element: "+type);
                    }

                }
            }
        }
        // Every definition ends up with an "id" property, added here only when none was declared,
        // so getProperty("id") never needs the parent chain.
        if (!properties.containsKey("id")) {
            properties.put("id", new Property("id", Property.Type.String, false, true));
        }
    }

    /**
     * Identity equality means two definitions parsed from the same node are distinct keys in hash
     * sets and maps.
     */
    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }

    @Override
    public boolean equals(Object other) {
        return this==other;
    }

    public Type getType() {
        return type;
    }

    public CodeType getCodeType() {
        return codeType;
    }

    public QName getExtends() {
        return _extends;
    }

    public boolean isAbstract() {
        return _abstract;
    }

    public boolean isExported() {
        return exported;
    }

    public String getCode() {
        // The code text is read from the node on each call: it is the first child of the last
        // element, which the constructor checked to be a constructor, prototype or function
        // element.
        return node.getLastChild().asElementNode().getFirstChild().asTextNode().getValue();
    }

    public String getId() {
        return id;
    }

    public Namespace getNamespace() {
        return node.getTargetNamespace();
    }

    public ElementNode getNode() {
        return node;
    }

    public String getExportedId() {
        return exportedId;
    }

    /**
     * Only the lower-case key is looked up, without lowering the argument: for a declared
     * "maxLength", "maxlength" returns "maxLength" but "maxLength" returns null.
     */
    public String normalizeProperty(String name) {
        
        return normalizer.get(name);
    }

    /**
     * Lookup order is exact name, then the case-insensitive name, then the parent definition,
     * which repeats the same steps up the extends chain; a SourceException from resolving the
     * parent is swallowed and the result is null.
     */
    public Property getProperty(String name) {
        Property p = properties.get(name);
        if (p == null) {
            String propName = normalizer.get(name.toLowerCase());
            p = properties.get(propName);
        }
        
        if (p == null && _extends != null) {
            try {
                return node.getTargetNamespace().getTree().getNodeDefinition(_extends).getProperty(name);
            } catch (SourceException ex) {
            }
        }
        
        return p;
    }

    /**
     * Returns the property objects for this definition object. This is a
     * union of its properties and its ancestor's properties, if there is any.
     *
     * @return a set of Property objects
     */
    public Set<Property> getProperties() {
        // Parent properties are added before this definition's own, collected recursively up the
        // extends chain; a parent that cannot be resolved contributes nothing.
        HashSet<Property> result = new HashSet<Property>();
        if (_extends != null) {
            try {
                result.addAll(node.getTargetNamespace().getTree().getNodeDefinition(_extends).getProperties());
            } catch (SourceException ex) { }
        }
        result.addAll(properties.values());
        return result;
    }

    public Set<QName> getRequiresId() {
        return requiresId == null ? Collections.<QName>emptySet() : requiresId;
    }

    public Set<String> getRequires() {
        return requires == null ?
                Collections.<String> emptySet() : requires;
    }

    /**
     * Validate the target against this definition by checking that every
     * mandatory property is present as an attribute without namespace.
     * HTML targets are not validated; abstract definitions cannot be used.
     *
     * @param target the target element node
     * @param tree the tree representing the metadata
     * @throws SourceException in case of exception
     */
    public void validate(ElementNode target, Tree tree) throws SourceException {
        // HTML elements return before the abstract check, so they are never rejected here.
        if (target.getName().equals(Constants.HTML)) {
            if (Log.willLogFiner()) {
                Log.logFiner("Validation skipped for " + target.getLocalName()+" ("+ target.getSource()+")");
            }
            return;
        }

        if (isAbstract()) {
            throw new SourceException(
                    target.getSource(),
                    "Attempting to use a node whose definition is marked as abstract in "+
                    target.getLocalName()+" ("+ target.getSource()+")"
            );
        }
        
        if (Log.willLogFiner()) {
            Log.logFiner("Validating " + target.getLocalName()+" ("+ target.getSource()+")");
        }

        Map<QName, String> attributes = target.getAttributes();
        Set<QName> targetAttrs = attributes.keySet();

        for (Property prop : getProperties()) {
            // Mandatory
            if (!prop.isOptional()) {
                boolean found = false;
                for(QName targetAttr : targetAttrs) {
                    String attrNs = targetAttr.getNamespaceURI();
                    // Only attributes with no namespace count, so an attribute named label in
                    // another namespace does not satisfy a mandatory label property; the next if
                    // is the body of this one.
                    if (attrNs == null || attrNs.equals(""))
                    if (targetAttr.getLocalPart().equals(prop.getName())) {
                        found = true;
                        break;
                    }
                }
                // Validation stops at the first missing mandatory property; because the properties
                // come from a hash set, which one is reported depends on iteration order.
                if (!found) {
                    throw new SourceException(target.getSource(),
                            "Mandatory property '"+prop.getName()+"' not found in <"+ target.getLocalName() +">");
                }
            }

        }
    }

    public List<String> getCSS() {
        return css;
    }

    public Map<String, Plugin> getPlugins() {
        return plugins;
    }

    /**
     * Returns false when neither this definition nor any parent declares the attribute; otherwise
     * Property.validate checks the value, and any failure surfaces as its SourceException rather
     * than as false.
     */
    private static boolean validProperty(Definition def, ElementNode target,
            String attrName, String attrValue, Tree tree) throws SourceException {

        Property p = def.getProperty(attrName);

        if (p != null) {
            p.validate(target, attrName, attrValue, tree);
        } else {
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        return "definition id='" + getId()+"'" + " type='" + type+"'";
    }
}
