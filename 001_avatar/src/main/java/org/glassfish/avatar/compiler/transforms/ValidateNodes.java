package org.glassfish.avatar.compiler.transforms;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

import org.glassfish.avatar.Constants;
import org.glassfish.avatar.compiler.Definition;
import org.glassfish.avatar.compiler.State;
import org.glassfish.avatar.compiler.Transform;
import org.glassfish.avatar.compiler.TransformBuilder;
import org.glassfish.avatar.tree.ElementNode;
import org.glassfish.avatar.tree.Identifier;
import org.glassfish.avatar.tree.Namespace;
import org.glassfish.avatar.tree.Node;
import org.glassfish.avatar.tree.TextNode;
import org.glassfish.avatar.tree.Tree;
import org.glassfish.avatar.util.Log;
import org.glassfish.avatar.util.StringUtil;

/**
 * This transform traverses an avatar module tree and ensures that all
 * the compile-time nodes are valid.  It also constructs the set of definitions
 * that are used in the module.
 */
public class ValidateNodes extends Transform {

    public static final String
            DEFINITIONS_IN_USE_KEY = "definitions.in.use";
    public static final String
            DEFINITIONS_WITH_CSS_KEY = "definitions.with.css";

    public static final String
            REQUIRES_WS_KEY = "requires.web.socket";

    public static final String
            REQUIRES_SSE_KEY = "requires.server.sent.events";

    private final TransformBuilder.Target target;

    public ValidateNodes(TransformBuilder.Target target) {

        super("validate nodes", false);
        this.target = target;

    }

    @Override
    public void execute(State state) throws Exception {

        if (state.isTarget()) {

            // Default the flags only when they are absent, so a "true" stored earlier on this
            // state is kept. Later validation may set them to "true".
            if (state.getData(REQUIRES_WS_KEY) == null) {
                
                state.addData(REQUIRES_WS_KEY, "false");
            }
            
            if (state.getData(REQUIRES_SSE_KEY) == null) {
                
                state.addData(REQUIRES_SSE_KEY, "false");
            }
            
            Tree tree = state.getTree();
            Set<Definition> inUse = new HashSet<Definition>();
            Set<Definition> css = new HashSet<Definition>();

            // The size is re-read on every pass because CSS nodes are appended to the root list
            // during validation. Those appended nodes are then validated in this same loop.
            for (int i = 0; i < tree.getRootNodes().size(); ++i) {

                ElementNode node = tree.getRootNodes().get(i);
                validate(state, tree, node, inUse, css);
            }

            // ProcessRequires reads this set and throws if it is missing.
            state.addData(DEFINITIONS_IN_USE_KEY, inUse);
            state.addData(DEFINITIONS_WITH_CSS_KEY, css);
        }
    }

    /**
     * Validates one node and records the definitions it uses. Definition nodes are checked but
     * their children are not visited. Instance nodes are validated recursively.
     */
    private void validate(State state, Tree tree, ElementNode node,
            Set<Definition> defsInUse, Set<Definition> defsWithCss)
            throws Exception {

        QName name = node.getName();

        if (name.equals(Constants.DEFINITION)) {

            //
            // If the node is a definition, then merge the attributes from
            // the definition node with its superset.  This will generate
            // a SourceException if any illegal attributes are added.
            //
            Definition defDef = tree.getNodeDefinition(Constants.DEFINITION);
            defDef.validate(node, tree);

            //
            // If the definition to be defined extends a model, then the
            // model should be included.  This avoids discarding models that
            // are extended by a definition but unused directly.
            //
            Definition nodeDef = tree.newDefinition(node);
            QName extend = nodeDef.getExtends();

            if (extend != null) {

                // The extended definition counts as in use even if nothing instantiates it
                // directly.
                defsInUse.add(tree.getNodeDefinition(extend));

                if (Log.willLogFinest()) {
                    Log.logFinest("Definition " + nodeDef.getId()
                            + " in use.");
                }
            }

            // Only Internal definitions count as in use just by being declared. Other types count
            // only when an instance appears.
            if (nodeDef.getType() == Definition.Type.Internal) {

                defsInUse.add(nodeDef);

                if (Log.willLogFinest()) {
                    Log.logFinest("Definition " + nodeDef.getId()
                            + " in use.");
                }
            }
            //
            // Otherwise, we are dealing with an instance of a leaf node.
            //
        } else {

            // Any other element is an instance, so its own definition validates it and is marked
            // in use.
            Definition def = tree.getDefinition(node);
            def.validate(node, tree);

            defsInUse.add(def);

            if (Log.willLogFinest()) {
                Log.logFinest("Definition " + def.getId() + " in use.");
            }
            
            if(name.equals(Constants.SOCKET_MODEL)) {
                
                state.addData(REQUIRES_WS_KEY, "true");
            }
            else if(name.equals(Constants.PUSH_MODEL)) {
                
                state.addData(REQUIRES_SSE_KEY, "true");
            }

            //
            // If the definition declares any css files, then make sure
            // that the definition and css are added to the used definitions
            // list so they will be copied.
            //
            List<String> allCss = def.getCSS();

            if (allCss != null) {

                ElementNode css = null;
                
                for(String href : allCss) {
                    
                    // One CSS root node is added per href.
                    css = new ElementNode(node.getNextSource(), Constants.CSS,
                            new Identifier(node.getTargetNamespace()));
                    css.addAttribute(Constants.HREF, href);
                    tree.getRootNodes().add(css);
                }

                // css stays null for an empty list, so neither set changes. The CSS definition is
                // looked up from the last node created.
                if(css != null) {

                    defsInUse.add(tree.getDefinition(css));
                    defsWithCss.add(def);
                }
            }

            //
            // No matter what, we need to validate any descendants.
            //
            for (Node childNode : node.getChildren()) {

                ElementNode child = childNode.asElementNode();

                // Element children recurse; continue skips the text handling below.
                if (child != null) {

                    validate(state, tree, child, defsInUse, defsWithCss);
                    continue;
                }
                
                // Only view targets care about text children. Text containing an expression needs
                // the output definition, and plain text needs the text definition. These nodes are
                // built only to look up definitions and are never added to the tree.
                if(target == TransformBuilder.Target.View) {
                    
                    TextNode textNode = childNode.asTextNode();

                    if (textNode != null) {

                        if(StringUtil.containsExpr(textNode.getValue())) {
                            
                            Namespace ns = tree.getNamespaceFromUri(
                                    Constants.OUTPUT.getNamespaceURI(), false);
                            ElementNode output = new ElementNode(textNode.getSource(),
                                    Constants.OUTPUT, ns);
                            defsInUse.add(tree.getDefinition(output));                   
                        }
                        else {

                            Namespace ns = tree.getNamespaceFromUri(
                                    Constants.TEXT.getNamespaceURI(), false);
                            ElementNode text = new ElementNode(textNode.getSource(),
                                Constants.TEXT, ns);
                            defsInUse.add(tree.getDefinition(text));
                        }
                    }     
                }
            }
        }
    }
}
