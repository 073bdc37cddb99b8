package org.glassfish.avatar.compiler.transforms;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.namespace.QName;

import org.glassfish.avatar.compiler.State;
import org.glassfish.avatar.compiler.Transform;
import org.glassfish.avatar.tree.ElementNode;
import org.glassfish.avatar.tree.Identifier;
import org.glassfish.avatar.tree.Namespace;
import org.glassfish.avatar.tree.Node;
import org.glassfish.avatar.tree.NodeCloner;
import org.glassfish.avatar.tree.SourceException;
import org.glassfish.avatar.tree.TextNode;
import org.glassfish.avatar.tree.Tree;
import org.glassfish.avatar.tree.Visitor;

/**
 * Removes template definitions and their corresponding applications from the source tree.
 * This transform simply unfolds all the nodes within a template's contents into
 * all the template applications.
 */
public class ExpandTemplates extends Transform {

    private static final String TEMPLATE = "template";
    private static final String ATTRIBUTE = "attribute";
    private static final String ELEMENT = "element";
    private static final String CONTENTS = "contents";

    // Node name definitions...
    private static QName TEMPLATE_QN =
            new QName("http://www.glassfish.org/avatar", TEMPLATE);
    private static QName ATTRIBUTE_QN =
            new QName("http://www.glassfish.org/avatar", ATTRIBUTE);
    private static QName ELEMENT_QN =
            new QName("http://www.glassfish.org/avatar", ELEMENT);
    private static QName CONTENTS_QN =
            new QName("http://www.glassfish.org/avatar", CONTENTS);
    private static final QName[] TEMPLATE_NODE_TYPES
            = { TEMPLATE_QN, ATTRIBUTE_QN, ELEMENT_QN, CONTENTS_QN };

    // Attribute name definitions...
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String DEFAULT = "default";
    private static final String INHERITABLE = "inheritable";
    private static final String ATTRIBUTE_PREFIX = "@{";
    private static final String ATTRIBUTE_SUFFIX = "}";
    private static final String ID_PATTERN = "idPattern";

    /**
     * All three omit constants share one value, so the single marker "@{omit}" drops ids,
     * attributes and text alike.
     */
    private static final String OMIT = "omit";
    private static final String OMIT_ID = OMIT;
    private static final String OMIT_ATTRIBUTE = OMIT;
    private static final String OMIT_TEXT = OMIT;

    // Lists of allowed attributes for each node type...
    private static final String[] SUPPORTED_TEMPLATE_DEF_ATTRIBUTES = {};
    private static final String[] SUPPORTED_ATTRIBUTE_DEF_ATTRIBUTES = { NAME, DEFAULT, INHERITABLE };
    private static final String[] SUPPORTED_ELEMENT_DEF_ATTRIBUTES = { NAME, DEFAULT, INHERITABLE };
    private static final String[] SUPPORTED_ELEMENT_REF_ATTRIBUTES = {};
    private static final String[] SUPPORTED_ELEMENT_INST_ATTRIBUTES = {};
    private static final String[] SUPPORTED_CONTENTS_ATTRIBUTES = {};

    // Disallowed attributes/elements
    private static final String[] INVALID_ATTRIBUTE_NAMES =
            { ID, OMIT_ID, OMIT_ATTRIBUTE, OMIT_TEXT };


    /**
     * Transform constructor.
     */
    public ExpandTemplates() { super("expand templates", false); }


    /**
     * Expands and removes all the template definitions and applications in the given state's tree.
     *
     * @param   state   The state to expand templates in.  The transform will collect all the
     *                  template definitions and expand all the template calls in the given tree.
     *
     * @throws  Exception   If any errors occur parsing or expanding the templates.
     */
    public void execute(State state) throws Exception {
        Tree tree = state.getTree();

        // Find all the template definitions first...
        FindDefsVisitor defsVisitor = new FindDefsVisitor();
        // All definitions must be collected in a full pass before any calls are found, so a call
        // that precedes its definition in the tree is still recognised.
        tree.accept(defsVisitor);
        Map<QName,TemplateDefinition> templateDefs = defsVisitor.getTemplateDefinitions();

        // Find all the templates that are applied.  A template may be "embedded" within
        // a template definition or within another template call.
        FindCallsVisitor callsVisitor = new FindCallsVisitor(templateDefs);
        tree.accept(callsVisitor);
        Map<ElementNode,TemplateInstantiation> calls = callsVisitor.getCalls();

        // Unroll all the outermost template applications (any templates embedded within a template
        // invocation will automatically be expanded in the process).
        for (TemplateInstantiation call : callsVisitor.getOutermostCalls()) {
            // Only outermost calls are expanded here. Nested calls are in the calls map and are
            // expanded when the cloner reaches them.
            expandTemplate(state, call, calls);
        }

        // Remove all the template definitions from the tree - they are no longer useful...
        for (TemplateDefinition def : templateDefs.values()) {
            // Definitions are removed only after every expansion, because cloning reads from their
            // contents nodes.
            tree.remove(def.getTemplate());
        }
    }


    /**
     * Expands the given template and inserts it into the given state's tree.
     *
     * @param   state   The state to insert the expanded template into.
     * @param   call    An instantiation of the template to expand in the context of a given state.
     * @param   calls   A map of template instantiations using the template element as a key.
     *
     * @throws  SourceException If anything goes wrong processing the template.
     */
    private void expandTemplate(State state, TemplateInstantiation call,
                                Map<ElementNode,TemplateInstantiation> calls) throws SourceException {
        ElementNode node = call.getNode();

        // Keep track of where this call is located in its parent so we can re-add
        // the template contents at the same position.
        ElementNode parent = node.getParent();
        // A call without a parent gets index -1, which is passed straight through to cloning.
        int index = parent != null ? parent.getChildren().indexOf(node) : -1;

        // Remove the template call from the tree before cloning the template's contents
        // into the template call location.
        node.getTargetNamespace().getTree().remove(node);

        // Clone the children of the template contents into the template call location...
        new TemplateNodeCloner(state, calls).cloneNode(node, parent, index);
    }


    /** Visitor used to find and collect the template definitions. */
    private static class FindDefsVisitor extends Visitor {

        // The template that is currently being examined.
        private TemplateDefinition currentTemplateDef = null;

        // Indicates if the visitor is within the templateDef/contents block.  The templateDefs
        // are not stripped at this point; therefore, we must be careful to only look for element
        // references within the template contents.
        private boolean processingTemplateContents = false;

        // Map of template definitions indexed by their id.
        private Map<QName,TemplateDefinition> templateDefs =
                new HashMap<QName,TemplateDefinition>();


        /** Provides access to the collected template definitions. */
        private Map<QName,TemplateDefinition> getTemplateDefinitions() { return templateDefs; }


        /**
         * Handles template definition tags by parsing it and storing it away.
         *
         * @param   node    The current node in the visitor.
         * @param   depth   The depth of the current node.
         *
         * @return  True to continue visiting the tree.
         *
         * @throws  SourceException If there is a problem parsing the template definition.
         */
        @Override public boolean beginVisitElementNode(ElementNode node, int depth)
                throws SourceException {
            QName name = node.getName();
            if (TEMPLATE_QN.equals(name)) {
                // These parse methods rely on currentTemplateDef having been set when the
                // enclosing template node was visited. Children are visited after their parent.
                parseTemplateDefinition(node);
            }
            else if (ATTRIBUTE_QN.equals(name)) {
                parseAttribute(node);
            }
            else if (ELEMENT_QN.equals(name)) {
                parseElement(node);
            }
            else if (CONTENTS_QN.equals(name)) {
                parseContents(node);
            }
            else {
                parseNode(node);
            }
            return true;
        }


        /**
         * Resets the state within the visitor.
         *
         * @param   node    The current node in the visitor.
         * @param   depth   The depth of the current node.
         *
         * @return  True to continue visiting the tree.
         *
         * @throws  SourceException If there is a problem parsing the template definition.
         */
        @Override public boolean endVisitElementNode(ElementNode node, int depth)
                throws SourceException {
            if (TEMPLATE_QN.equals(node.getName())) {
                // Clearing on exit makes nodes outside a template fail validateParentedByTemplate.
                currentTemplateDef = null;
            }
            else if (CONTENTS_QN.equals(node.getName())) {
                processingTemplateContents = false;
            }
            return true;
        }


        /**
         * Parses a templateDef node and its attributes into a local
         * structure for use at template usage sites.
         *
         * @param   node    A templateDef node.
         *
         * @throws  SourceException If any errors occur during the parsing of the definition.
         */
        private void parseTemplateDefinition(ElementNode node) throws SourceException {

            // templateDef is root level
            if (node.getParent() != null) {
                throw new SourceException(node.getSource(), "template must be a root level node.");
            }

            // templates must specify an id
            Identifier id = node.getId();
            if (Identifier.UNDEFINED == id) {
                throw new SourceException(node.getSource(),
                                          "Template definitions must specify an 'id'");
            }
            // Calls are matched by element QName, so the template id becomes the key.
            QName type = id.toQName();

            // templates can't use same name as pre-defined node instances
            for (QName t : TEMPLATE_NODE_TYPES) {
                // A template id equal to one of the reserved names would make those nodes look
                // like template calls.
                if (t.equals(type)) {
                    throw new SourceException(
                        node.getSource(),
                        t.toString() + " is a pre-defined type.  Choose another id for this template.");
                }
            }

            // supported attributes and values for template def
            validateAttributes(node, SUPPORTED_TEMPLATE_DEF_ATTRIBUTES);

            // Store away this template definition...
            currentTemplateDef = new TemplateDefinition(node);
            templateDefs.put(type, currentTemplateDef);
        }


        /**
         * Parses an attribute node into a local structure for use at template usage sites.
         *
         * @param   node    An attribute node.
         *
         * @throws  SourceException If any errors occur during the parsing of the attribute.
         */
        private void parseAttribute(ElementNode node) throws SourceException {

            // attribute's parent must be a template
            validateParentedByTemplate(node);

            // attribute must not specify a value
            validateHasNoChildren(node);

            // attribute must specify name property
            String name = getAndValidateName(node);

            // each attribute must have a different name from within template def
            if (currentTemplateDef.getAttributes().containsKey(name)) {
                throw new SourceException(node.getSource(),
                                          "Each attribute must have a different name.");
            }
            // "id" is handled on its own and "omit" is the omit marker, so neither may name an
            // attribute.
            for (String n : INVALID_ATTRIBUTE_NAMES) {
                if (n.equals(name)) {
                    throw new SourceException(node.getSource(),
                                              "An attribute may not have the name '" + n + "'.");
                }
            }

            // only supported attributes allowed on attribute element
            validateAttributes(node, SUPPORTED_ATTRIBUTE_DEF_ATTRIBUTES);

            // Store away this attribute definition...
            currentTemplateDef.getAttributes().put(name, new AttributeDefinition(node));
        }


        /**
         * Parses an element allowed within the call to the template.
         *
         * @param   node    An `element` node.
         *
         * @throws  SourceException If any errors occur during the parsing of the element.
         */
        private void parseElement(ElementNode node) throws SourceException {

            // element's parent must be a template
            validateParentedByTemplate(node);

            // element must not have any children
            validateHasNoChildren(node);

            // element must specify name property; elements in template calls are matched by
            // QName, so generate the QName from the template's namespace and the name property
            // and use that as the key...
            QName name = new QName(
                    currentTemplateDef.getTemplate().getTargetNamespace().getNamespaceUri(),
                    getAndValidateName(node));

            // each element must have a different name from within template def
            if (currentTemplateDef.getElements().containsKey(name)) {
                throw new SourceException(node.getSource(),
                                          "Each element must have a different name.");
            }

            ElementDefinition elementDef = new ElementDefinition(node);

            // only default element allowed if template declares itself to handle any element
            if (currentTemplateDef.hasDefaultElement() || (elementDef.isDefaultElement()
                                                           && currentTemplateDef.getElements().size() > 0)) {
                throw new SourceException(node.getSource(),
                                          "If a template has a default element, it may not have any other elements.");
            }

            // only supported attributes allowed on element
            validateAttributes(node, SUPPORTED_ELEMENT_DEF_ATTRIBUTES);

            // Store away this element reference...
            currentTemplateDef.setHasDefaultElement(elementDef.isDefaultElement());
            currentTemplateDef.getElements().put(name, elementDef);
        }


        /**
         * Parses a contents node and records it as the contents of the current template
         * definition.
         *
         * @param   node    A contents node.
         *
         * @throws  SourceException If any errors occur during the parsing of the contents node.
         */
        private void parseContents(ElementNode node) throws SourceException {

            // contents must be inside templateDef
            validateParentedByTemplate(node);

            // only one contents element allowed
            if (currentTemplateDef.getContents() != null) {
                throw new SourceException(node.getSource(),
                                          "A template must have exactly one contents node.");
            }

            // supported attributes for contents
            validateAttributes(node, SUPPORTED_CONTENTS_ATTRIBUTES);

            // Store away a reference to the contents in the template definition...
            currentTemplateDef.setContents(node);
            // This flag enables the element-reference checks in parseNode for nodes inside
            // contents. It is cleared when the contents node ends.
            processingTemplateContents = true;
        }


        /**
         * Validates any other node: it may not be a direct child of a template, and within
         * a contents block, references to template elements must have no children and
         * only supported attributes.
         *
         * @param   node    A node within the tree.
         *
         * @throws  SourceException If any errors occur while processing any node within a
         *          template definition.
         */
        private void parseNode(ElementNode node) throws SourceException {

            // all other nodes in template def are not allowed to be direct children of the template
            if (node.getParent() != null && TEMPLATE_QN.equals(node.getParent().getName())) {
                throw new SourceException(node.getSource(),
                                          "Templates may only directly parent attributes, elements and contents");
            }

            if (!processingTemplateContents) {
                return;
            }

            // Otherwise, this is the contents block, look for references to elements passed to
            // the template.
            QName type = node.getName();
            // Inside contents, an element whose QName matches a declared template element is a
            // placeholder. It must be empty because it is replaced by the passed element's
            // children.
            if (currentTemplateDef.getElements().containsKey(type)) {
                if (node.hasChildren()) {
                    throw new SourceException(
                            node.getSource(),
                            "This node, which expands elements passed to the template, must not have any child nodes.");
                }
                validateAttributes(node, SUPPORTED_ELEMENT_REF_ATTRIBUTES);
            }
        }


        /** Validates node is parented by a template. */
        private void validateParentedByTemplate(ElementNode node) throws SourceException {
            // This tests the direct parent by identity, so deeper descendants of a template are
            // rejected.
            if (currentTemplateDef == null || currentTemplateDef.getTemplate() != node.getParent()) {
                throw new SourceException(
                       node.getSource(),
                       "This node must be parented by a template.");
            }
        }


        /** Validates node has no children. */
        private void validateHasNoChildren(ElementNode node) throws SourceException {
            if (node.hasChildren()) {
                throw new SourceException(
                    node.getSource(),
                    "This node must not have any child nodes.");
            }
        }


        /** Get the name attribute of the node and validates it is not empty. */
        private String getAndValidateName(ElementNode node) throws SourceException {
            String name = node.getAttributeValue(NAME);
            // Whitespace is trimmed, so a name of only spaces counts as empty.
            name = name != null ? name.trim() : name;  // trim whitespace
            if (name == null || name.length() < 1) {
                throw new SourceException(
                    node.getSource(),
                    "This node must set the name property to a non-empty string.");
            }

            return name;
        }
    }


    /**
     * Visitor used to find and associate all the template calls with their correct definitions.
     */
    private static class FindCallsVisitor extends Visitor {

        // Stack of the template calls enclosing the current node.
        private Stack<TemplateInstantiation> callStack = new Stack<TemplateInstantiation>();

        // Used to prevent a template invocation nested within a template definition from being
        // recorded as an outermost call.
        private Stack<ElementNode> defStack = new Stack<ElementNode>();

        // Collection of all the template invocations.  It maps a template invocation node to an
        // associated TemplateInstantiation object.
        private Map<ElementNode,TemplateInstantiation> calls =
                new HashMap<ElementNode,TemplateInstantiation>();

        // Just the outer-most template calls...
        private Collection<TemplateInstantiation> outermostCalls =
                new ArrayList<TemplateInstantiation>();

        // Map of template definitions to search for.
        private Map<QName,TemplateDefinition> templateDefs;


        /** Constructor. */
        private FindCallsVisitor(Map<QName,TemplateDefinition> templateDefs) {
            this.templateDefs = templateDefs;
        }


        /** Returns all the associated template invocations. */
        private Map<ElementNode,TemplateInstantiation> getCalls() { return calls; }


        /** The outermost template invocations. */
        private Collection<TemplateInstantiation> getOutermostCalls() { return outermostCalls; }


        /**
         * Looks for template calls and the elements passed to them.
         *
         * @param   node    The current node in the visitor.
         * @param   depth   The depth of the current node.
         *
         * @return  True to continue visiting the tree.
         *
         * @throws  SourceException If there is a problem parsing the template call.
         */
        @Override public boolean beginVisitElementNode(ElementNode node, int depth)
                throws SourceException {
            QName type = node.getName();
            if (type.equals(TEMPLATE_QN)) {
                // Visiting continues into the definition so calls nested in its contents are still
                // recorded in calls for later expansion. defStack keeps them out of
                // outermostCalls.
                defStack.push(node);
                return true;
            }

            // A call is any element whose QName equals a template id.
            TemplateDefinition def = templateDefs.get(type);
            if (def != null) {

                // We have a new template call; grab the current top of the stack and remember it as "parent",
                // then create the new call using the parent and push the new template call onto the stack...
                TemplateInstantiation parentCall = callStack.empty() ? null : callStack.peek();
                // The parent link lets the cloner look up inheritable elements on enclosing calls.
                TemplateInstantiation call = new TemplateInstantiation(node, def, parentCall);

                // Only add "first time" template calls...
                if (callStack.empty() && defStack.empty()) {
                    outermostCalls.add(call);
                }

                // Remember the template call so that nested nodes can be associated with it.
                callStack.push(call);
                calls.put(node, call);
            }
            // See if we have one of the supported elements for the top-most callStack object...
            else if (!callStack.isEmpty()) {
                TemplateInstantiation caller = callStack.peek();
                if (caller.getDefinition().getElements().containsKey(type)) {
                    if (caller.getElements().containsKey(type)) {
                        throw new SourceException(node.getSource(),
                                                  "Only one definition is allowed for each template element.");
                    }

                    // only supported template attributes
                    validateAttributes(node, SUPPORTED_ELEMENT_INST_ATTRIBUTES);

                    // Store away this element definition in the current stack top-most template
                    // call object.
                    caller.getElements().put(type, node);
                }
            }

            return true;
        }


        /**
         * Handles post-processing of templates.
         *
         * @param   node    The current node in the visitor.
         * @param   depth   The depth of the current node.
         *
         * @return  True to continue visiting the tree.
         *
         * @throws  SourceException If there is a problem parsing the template definition.
         */
        @Override public boolean endVisitElementNode(ElementNode node, int depth)
                throws SourceException {

            // Record when we exit a template node so that we can continue processing nested templates...
            if (!defStack.isEmpty() && defStack.peek().equals(node)) {
                defStack.pop();
            }

            // Each call is popped when its own node ends, which keeps the stack in step with
            // nesting.
            if (!callStack.isEmpty() && callStack.peek().getNode().equals(node)) {
                callStack.pop();
            }


            return true;
        }
    }


    /**
     * Tracks a template definition.  It holds all the information on what the template call
     * expects relative to attributes and elements.
     */
    private static class TemplateDefinition {
        private ElementNode template;
        private Map<String, AttributeDefinition> attributes =
                new HashMap<String, AttributeDefinition>();
        private Map<QName,ElementDefinition> elements =
                new HashMap<QName,ElementDefinition>();
        private ElementNode contents;
        private boolean hasDefaultElement = false;

        private TemplateDefinition(ElementNode template) {
            this.template = template;
        }
        public ElementNode getTemplate() { return template; }
        public Map<String,AttributeDefinition> getAttributes() { return attributes; }
        public Map<QName,ElementDefinition> getElements() { return elements; }
        public ElementNode getContents() { return contents; }
        public boolean hasDefaultElement() { return hasDefaultElement; }
        void setContents(ElementNode val) { contents = val; }
        void setHasDefaultElement(boolean val) { hasDefaultElement = val; }
    }


    private static class AttributeDefinition {
        private ElementNode attribute;
        private String defaultValue;
        private boolean inheritable;

        private AttributeDefinition(ElementNode attribute) {
            this.attribute = attribute;
            // A missing default attribute gives null, meaning no default.
            defaultValue = attribute.getAttributeValue(DEFAULT);
            // Boolean.parseBoolean returns false for null or any text other than "true" in any
            // case, so inheritable defaults to false.
            inheritable = Boolean.parseBoolean(attribute.getAttributeValue(INHERITABLE));
        }
        public ElementNode getAttribute() { return attribute; }
        public String getDefaultValue() { return defaultValue; }
        public boolean isInheritable() { return inheritable; }
    }


    private static class ElementDefinition {
        private ElementNode element;
        private boolean defaultElement;
        private boolean inheritable;

        private ElementDefinition(ElementNode element) {
            this.element = element;
            // As with attributes, only "true", ignoring case, makes this the default element.
            defaultElement = Boolean.parseBoolean(
                    element.getAttributeValue(DEFAULT));
            inheritable = Boolean.parseBoolean(
                    element.getAttributeValue(INHERITABLE));
        }
        public ElementNode getElement() { return element; }
        public boolean isDefaultElement() { return defaultElement; }
        public boolean isInheritable() { return inheritable; }
    }


    /** Tracks a template instantiation at a specific node in the tree. */
    private static class TemplateInstantiation {
        private ElementNode call;
        private TemplateDefinition def;
        private TemplateInstantiation parent;
        private Map<QName,ElementNode> elements = new HashMap<QName,ElementNode>();
        private boolean processingElements;

        private TemplateInstantiation(ElementNode call, TemplateDefinition def, TemplateInstantiation parent) {
            this.call = call;
            this.def = def;
            this.parent = parent;
        }
        private ElementNode getNode() { return call; }
        private TemplateDefinition getDefinition() { return def; }
        private TemplateInstantiation getParent() { return parent; }
        private Map<QName,ElementNode> getElements() { return elements; }
        private void setProcessingElements(boolean val) { processingElements = val; }
        /**
         * Read by the cloner to skip a call while its passed elements are being copied.
         */
        private boolean isProcessingElements() { return processingElements; }
    }


    /**
     * A NodeCloner subclass used to copy nodes while expanding any embedded template calls.
     * This ultimately "flattens" the template definitions into the final source tree.
     */
    private static class TemplateNodeCloner extends NodeCloner {

        // Maps template calls using the elements in the tree that bind calls to their defs
        private Map<ElementNode, TemplateInstantiation> calls = null;

        // Stack of template calls.  Each cloned node may need access to the template definition that
        // contains it as well as the template callsite so that it can look up attribute values.
        private Stack<TemplateInstantiation> callStack = new Stack<TemplateInstantiation>();

        // Set to true when cloner is traversing template definition's contents block.
        private boolean copyingTemplateDefinitionContents = false;


        /** Constructor. */
        private TemplateNodeCloner(State state, Map<ElementNode,TemplateInstantiation> calls) {
            super(state);
            this.calls = calls;
        }


        /** Clones and expands any template invocations along the way. */
        public void cloneNode(Node node,
                              ElementNode cloneParent,
                              int cloneIndex) throws SourceException {
            ElementNode n = node.asElementNode();
            if (n != null) {
                TemplateInstantiation call = calls.get(n);
                if (call != null) {
                    callTemplate(call, cloneParent, cloneIndex);
                    return;
                }

                // Check whether this node references an element passed into an enclosing
                // template call; if so, replace it with the passed element's contents.
                if (!callStack.isEmpty()) {
                    QName type = n.getName();

                    // Find the innermost invocation that is not currently expanding its elements
                    // and use it to determine if the current node needs to be replaced.
                    TemplateInstantiation scope = null;
                    // The loop scans from the innermost call outward and skips calls that are
                    // currently expanding their passed elements. Those elements come from the
                    // caller's side, so references inside them belong to the enclosing call. For
                    // example, with stack [A, B] and B busy, the scope is A.
                    for (int i = callStack.size(); scope == null && i > 0; i--) {
                        TemplateInstantiation c = callStack.get(i - 1);
                        if (!c.isProcessingElements()) {
                            scope = c;
                        }
                    }
                    // Nodes that are neither calls nor placeholders of the current scope are
                    // cloned normally.
                    if (scope != null && scope.getDefinition().getElements().containsKey(type)) {
                        expandElements(scope, type, cloneParent, cloneIndex);
                        return;
                    }
                }
            }

            // Use the parent's cloner...
            super.cloneNode(node, cloneParent, cloneIndex);
        }


        private void callTemplate(TemplateInstantiation call,
                                  ElementNode cloneParent, int cloneIndex) throws SourceException {

            // The call is pushed before cloning so nested nodes resolve arguments and elements
            // against it. The finally block keeps the stack balanced if cloning throws.
            callStack.push(call);
            // A nested call restores the flag it found, so the enclosing contents cloned after it
            // still get their call's namespace mappings.
            boolean copying = copyingTemplateDefinitionContents;
            try {
                // Clone the contents directly inside the templateDef as children of the cloned parent.
                copyingTemplateDefinitionContents = true;
                // Only the children are cloned, so the contents wrapper never appears in the
                // output.
                cloneChildren(call.getDefinition().getContents(), cloneParent, cloneIndex);
                copyingTemplateDefinitionContents = copying;
            }
            finally {
                callStack.pop();
            }
        }


        private void expandElements(TemplateInstantiation scope, QName elementName,
                                    ElementNode cloneParent, int cloneIndex) throws SourceException {

            ElementNode element = getElements(scope, elementName);

            // If no elements were found, then don't copy anything..
            if (element == null) {
                return;
            }

            // Found element to replace; clone its children while marking the scope as busy...
            scope.setProcessingElements(true);
            try {
                cloneChildren(element, cloneParent, cloneIndex);
            }
            finally {
                scope.setProcessingElements(false);
            }
        }


        private ElementNode getElements(TemplateInstantiation scope,
                                        QName elementName) throws SourceException {

            // A template with a default element uses the template invocation as the
            // single element used to satisfy all the elements expected by the template.
            if (scope.getDefinition().hasDefaultElement()) {
                return scope.getNode();
            }

            // Look for the element in this call and, where inheritable, its parent calls...
            TemplateInstantiation call = scope;
            // The lookup walks to parent calls until one holds the element. It stops at a
            // definition that declares the element as non-inheritable. A definition that does not
            // declare it is passed through.
            while (call != null) {
                ElementNode element = call.getElements().get(elementName);
                if (element != null) {
                    return element;
                }

                // Make sure this template def allows inheritable (default false)...
                ElementDefinition elementDef = call.getDefinition().getElements().get(elementName);
                // ElementDefinition reads a missing inheritable attribute as false, so declared
                // elements are non-inheritable unless stated.
                if (elementDef != null && !elementDef.isInheritable()) {
                    break;
                }
                call = call.getParent();
            }

            return null;
        }


        /**
         * Overrides the base to return the namespace where the outermost template was invoked.
         * Any template definition contents will be "rehomed" into that namespace.
         *
         * @see NodeCloner#getNamespaceForClone
         */
        @Override protected Namespace getNamespaceForClone(ElementNode node, ElementNode cloneParent)
                throws SourceException {
            // Every clone happens inside callTemplate, so the stack is never empty here. Index 0
            // is the outermost call, so all expanded contents take that call's namespace however
            // deeply templates nest.
            return callStack.get(0).getNode().getTargetNamespace();
        }


        // Template contents also receive the namespace mappings of the current template call.
        @Override protected void setNamespaceMappings(ElementNode node, ElementNode clone) {
            super.setNamespaceMappings(node, clone);
            if (copyingTemplateDefinitionContents) {
                // Clones from definition contents also get the current call's namespace mappings,
                // so prefixes used at the call site resolve in the expanded nodes.
                copyNamespaceMappings(callStack.peek().getNode(), clone);
            }
        }


        /**
         * Overrides to support using the idPattern to generate the "stem" of the
         * identifier from the template's argument.
         *
         * @see NodeCloner#getIdentifierForClone
         */
        @Override protected Identifier getIdentifierForClone(ElementNode node, Namespace ns)
                throws SourceException {
            // A missing idPattern or one that is exactly "@{omit}" leaves the clone without an id.
            // For example, idPattern="@{name}Panel" with name="main" gives "mainPanel".
            String idKey =
                    expandTemplateableValue(node, node.getAttributeValue(ID_PATTERN), OMIT_ID);
            return idKey == null ? Identifier.UNDEFINED : new Identifier(ns, idKey);
        }


        @Override protected void copyAttributes(ElementNode node, ElementNode clone)
                throws SourceException {

            // Ensure the ID for the node is explicitly provided as an attribute
            if (clone.getId() != Identifier.UNDEFINED) {
                // The generated id is written as an explicit attribute so it is kept on the clone.
                clone.getAttributes().put(QName.valueOf(ID), clone.getId().getKey());
            }
            super.copyAttributes(node, clone);
        }


        @Override protected boolean doCopyAttribute(ElementNode node,
                                                    ElementNode clone,
                                                    QName attribute) throws SourceException {

            // No longer needed...
            return ID_PATTERN.equals(attribute.getLocalPart()) ?
                    false : super.doCopyAttribute(node, clone, attribute);
        }


        @Override protected String getCopiedAttributeValue(ElementNode node,
                                                           ElementNode clone,
                                                           QName attribute) throws SourceException {
            return expandTemplateableValue(
                node, super.getCopiedAttributeValue(node, clone, attribute), OMIT_ATTRIBUTE);
        }


        @Override protected TextNode cloneTextNode(TextNode from) throws SourceException {
            String value = expandTemplateableValue(
                from.getParent().asElementNode(), from.getValue(), OMIT_TEXT);

            // If the text node wants to omit completely, then return empty text.
            if (value == null) {
                value = "";
            }
            return new TextNode(from.getSource(), value);
        }


        /**
         * Parses and expands any template variables within the value and returns the value with
         * the template arguments replaced with concrete values.
         */
        private String expandTemplateableValue(ElementNode node, String value, String noValue)
                throws SourceException {
            // Resolution starts at the innermost call on the stack.
            return expandTemplateableValue(node, value, noValue, callStack.size(), callStack.size() - 1);
        }


        /**
         * Parses and expands any template variables within the value and returns the value with
         * the template arguments replaced with concrete values.
         */
        private String expandTemplateableValue(ElementNode node, String value, String noValue,
                                               int depth, int callIdx) throws SourceException {
            String noValueToken = ATTRIBUTE_PREFIX + noValue + ATTRIBUTE_SUFFIX;

            // If no value has been provided, then nothing to substitute...
            if (value == null) {
                return value;
            }

            // If the entire value signals the omitting of the caller, then return nothing...
            if (noValue != null && noValueToken.equals(value)) {
                return null;
            }

            // If no embedded expansions, return the value...
            List<Token> tokens = tokenize(node, value);
            if (tokens == null) {
                return value;
            }

            // Otherwise, construct the value by replacing the embedded tokens
            // with the evaluated arguments.
            boolean appended = false;
            StringBuilder sb = new StringBuilder();
            for (Token token : tokens) {
                if (token.isLiteral()) {
                    appended = true;
                    sb.append(token.getText());
                    continue;
                }

                // The omit token is passed through unchanged...
                if (noValue != null && noValue.equals(token.getText())) {
                    appended = true;
                    sb.append(noValueToken);
                    continue;
                }

                String attrValue = getAttributeValue(node, token.getText(), noValue, depth + 1, callIdx);
                if (attrValue != null) {
                    appended = true;
                    sb.append(attrValue);
                }
            }

            // If nothing was appended, every argument resolved to null (omitted). The whole value
            // is then omitted rather than becoming an empty string. For example, "@{x}" where x is
            // "@{omit}" yields null.
            return appended ? sb.toString() : null;
        }


        /**
         * Retrieves the specified argument's value evaluated in the current scope.
         * The value is first looked up in the template calls, then in the template
         * definitions' defaults; an exception is thrown if neither provides it.
         */
        private String getAttributeValue(ElementNode node, String name, String noValue,
                                         int depth, int callIdx) throws SourceException {

            // If there is no call left to search, then throw an error
            if (callIdx < 0) {
                throw new SourceException(
                    node.getSource(), "The template argument '" + name + "' has not been specified.");
            }

            // Explicit values on calls are searched before any defaults, so an argument set on an
            // enclosing call wins over a default declared by an inner definition, as long as the
            // inheritance rules let the search reach that call.
            ValueResult result = getAttributeValueFromInstances(node, name, noValue, depth + 1, callIdx);
            if (!result.haveValue()) {
                result = getAttributeValueFromDefaults(node, name, noValue, depth + 1, callIdx);
            }

            // No call or default provided the argument
            if (!result.haveValue()) {
                throw new SourceException(
                    node.getSource(), "The template argument '" + name + "' has not been specified.");
            }

            return result.getValue();
        }


        /** Gets the specified attribute's value from the template instantiation if possible. */
        private ValueResult getAttributeValueFromInstances(ElementNode node, String name, String noValue,
                                                           int depth, int callIdx) throws SourceException {

            // The search walks outward from callIdx. A call node that sets the attribute is always
            // checked first. Only a call whose definition does not declare the attribute ends the
            // search, and only when the nearest inner definition that did declare it marked it
            // non-inheritable. Definitions that never declare it let the search pass through.
            boolean inheritable = true;
            for (int i = callIdx; i >= 0; i--) {
                TemplateInstantiation call = callStack.get(i);

                // We found this attr; process it and return the inherited value
                if (call.getNode().hasAttribute(name)) {
                    String value = call.getNode().getAttributeValue(name);
                    // The found value is expanded with index i, not the original index, so any
                    // @{...} inside it resolves against the call that supplied it and that call's
                    // enclosing calls. For example, title="@{name}" set on the call at index 0
                    // looks up name starting from index 0. A value that names its own argument,
                    // such as title="@{title}" on the call at index 1, starts from index 0.
                    int from = value.contains(ATTRIBUTE_PREFIX + name + ATTRIBUTE_SUFFIX) ? i - 1 : i;
                    return new ValueResult(expandTemplateableValue(node, value, noValue, depth + 1, from));
                }

                // We didn't find it; if this definition has this attr,
                // verify it is inheritable...
                AttributeDefinition attrDef = call.getDefinition().getAttributes().get(name);
                if (attrDef != null) {
                    inheritable = attrDef.isInheritable();
                }
                // Stop searching once a non-inheritable attribute has been passed
                else if (!inheritable) {
                    return new ValueResult();
                }
            }

            return new ValueResult();
        }


        /** Gets the specified attribute's value from the template defaults if possible. */
        private ValueResult getAttributeValueFromDefaults(ElementNode node, String name, String noValue,
                                                          int depth, int callIdx) throws SourceException {

            // Same walk as the instance search, but it returns the first non-null default. A
            // declaring definition without a default only updates the inheritance flag.
            boolean inheritable = true;
            for (int i = callIdx; i >= 0; i--) {
                TemplateInstantiation call = callStack.get(i);

                // If this definition has this attr, use its default or
                // verify it is inheritable...
                AttributeDefinition attrDef = call.getDefinition().getAttributes().get(name);
                if (attrDef != null) {
                    String value = attrDef.getDefaultValue();
                    if (value != null) {
                        return new ValueResult(expandTemplateableValue(node, value, noValue, depth + 1, i));
                    }
                    inheritable = attrDef.isInheritable();
                }
                // Stop searching once a non-inheritable attribute has been passed
                else if (!inheritable) {
                    return new ValueResult();
                }
            }

            return new ValueResult();
        }


        /**
         * Parses the given value into tokens (value fragments) so that any contained
         * templating expressions can be expanded in context.
         */
        private List<Token> tokenize(ElementNode node, String value) throws SourceException {
            // Values without "@{" skip tokenizing and are returned unchanged.
            if (value.indexOf(ATTRIBUTE_PREFIX) == -1) {
                return null;
            }

            int index = 0;
            List<Token> tokens = new ArrayList<Token>();
            while (index < value.length()) {
                int prefix = value.indexOf(ATTRIBUTE_PREFIX, index);
                int suffix =
                    prefix != -1 ? value.indexOf(ATTRIBUTE_SUFFIX, prefix + ATTRIBUTE_PREFIX.length()) : -1;
                // An "@{" without a later "}" is an error.
                if (prefix != -1 && suffix == -1) {
                    throw new SourceException(node.getSource(), "Missing } after }");
                }

                if (prefix != -1) {
                    String literal = value.substring(index, prefix);
                    // The argument ends at the first "}", so arguments cannot nest. For example,
                    // "x@{a}y" gives literal "x", arg "a", literal "y".
                    String arg = value.substring(prefix + ATTRIBUTE_PREFIX.length(), suffix);
                    // "@{}" names no argument and is rejected.
                    if (arg.length() < 1) {
                        throw new SourceException(node.getSource(), "@{} - missing arg name");
                    }
                    // Empty literals, as between two adjacent arguments, are not added as tokens.
                    if (literal.length() > 0) {
                        tokens.add(new Token(literal, true));
                    }
                    tokens.add(new Token(arg, false));
                    index = suffix + ATTRIBUTE_SUFFIX.length();
                }
                else {
                    String literal = value.substring(index);
                    tokens.add(new Token(literal, true));
                    index = value.length();
                }
            }

            return tokens;
        }


        /**
         * A value result wraps a template parameter's value and indicates if it was defined
         * or not.
         */
        private static class ValueResult {
            private boolean _haveValue;
            private String _value;

            private ValueResult() {
                _haveValue = false;
                _value = null;
            }

            /**
             * haveValue is true even when value is null. That means the argument was found and
             * resolved to omit, which is different from not found.
             */
            private ValueResult(String value) {
                _haveValue = true;
                _value = value;
            }

            private boolean haveValue() { return _haveValue; }
            private String getValue() { return _value; }
        }


        /** Represents a single chunk of a text string that contains template expressions. */
        private static class Token {
            private String text;
            private boolean literal;

            private Token(String text, boolean literal) {
                this.text = text;
                this.literal = literal;
            }

            private String getText() { return text; }
            private boolean isLiteral() { return literal; }
        }
    }


    // Utility to validate a node's attributes.  Every attribute on the node, other than "id",
    // must match one of the names in the supportedAttributes array.
    private static void validateAttributes(ElementNode node,
                                           String[] supportedAttributes) throws SourceException {
        // Only the local part is compared, so an attribute in any namespace with a matching name
        // passes.
        for (QName attr : node.getAttributes().keySet()) {
            String have = attr.getLocalPart();

            // Every template-related node can have an "id" attribute...
            if (ID.equals(have)) {
                continue;
            }

            boolean supported = false;
            for (String want : supportedAttributes) {
                if (want.equals(have)) {
                    supported = true;
                    break;
                }
            }

            if (!supported) {
                throw new SourceException(node.getSource(), "Unsupported attribute : " + have);
            }
        }
    }


    // Utility method used to create indent spaces for a given depth...
    private static String indent(int depth) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < depth; i++) {
            sb.append("  ");
        }
        return sb.toString();
    }


    // Utility method use to print out ElementNode objects.
    private static String print(ElementNode node) {
        StringBuilder sb = new StringBuilder();
        sb.append("<" + getNodeType(node));
        if (node.getId() != Identifier.UNDEFINED) {
            sb.append(" id=\"" + node.getId().getKey() + "\"");
        }
        sb.append(" h=\"" + node.hashCode() + "\"");
        sb.append(">");
        return sb.toString();
    }


    // Utility method to get a node's type name given an ElementNode object.
    private static String getNodeType(ElementNode node) {
        String ns = node.getNamespaceUri();

        // Find a declared mapping...
        String prefix = "";
        for (ElementNode n = node; prefix.length() == 0 && n != null; n = n.getParent()) {
            for (Map.Entry<String, String> entry : n.getNamespaceDecls().entrySet()) {
                if (ns.equals(entry.getValue())) {
                    prefix = entry.getKey() + ":";
                    break;
                }
            }
        }

        // If no mapping found, then just use the full namespace..
        if (prefix.length() == 0 && ns.length() > 0) {
            prefix = "{" + ns + "}";
        }

        return prefix + node.getLocalName();
    }
}
