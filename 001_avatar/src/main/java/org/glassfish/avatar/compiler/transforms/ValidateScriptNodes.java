/*
 * Walks every root element of a target module tree. For elements outside the avatar namespace
 * whose definition is a model or a service, it parses the first child's script text into a
 * Constructor and attaches it to the node. Recursion stops at such a declaration, so elements
 * nested inside a model or service are not visited; other elements are descended into. Models are
 * accepted only for the View target and services only for the Service target, and an id given in
 * the source must equal the parsed constructor name.
 */
package org.glassfish.avatar.compiler.transforms;

import org.glassfish.avatar.compiler.Definition;
import org.glassfish.avatar.compiler.State;
import org.glassfish.avatar.compiler.Transform;
import org.glassfish.avatar.compiler.TransformBuilder;
import org.glassfish.avatar.tree.ElementNode;
import org.glassfish.avatar.tree.Identifier;
import org.glassfish.avatar.tree.Namespace;
import org.glassfish.avatar.tree.Node;
import org.glassfish.avatar.tree.SourceException;
import org.glassfish.avatar.tree.TextNode;
import org.glassfish.avatar.tree.Tree;
import org.glassfish.avatar.tree.script.Constructor;
import org.glassfish.avatar.tree.script.ConstructorBuilder;
import org.glassfish.avatar.util.Log;

/**
 * This transform traverses an avatar module tree and ensures that all
 * of the model and service declarations are valid.
 */
public class ValidateScriptNodes extends Transform {

    private final TransformBuilder.Target target;

    public ValidateScriptNodes(TransformBuilder.Target target) {

        super("validate script nodes", false);
        this.target = target;
    }

    @Override
    public void execute(State state) throws Exception {

        if (state.isTarget()) {

            Tree tree = state.getTree();
            Namespace avatarNS = tree.getNamespace("org.glassfish.avatar");

            for (ElementNode node : tree.getRootNodes()) {

                validate(tree, avatarNS, node);
            }
        }
    }

    private void validate(Tree tree, Namespace avatarNS, ElementNode node)
            throws SourceException {

        // Elements in the avatar namespace are skipped together with all of their children.
        if (!node.getTargetNamespace().equals(avatarNS)) {

            Definition def = definitionFor(node, tree);

            if (def != null && def.getType() == Definition.Type.ModelDef) {

                validateModel(node);
            } else if (def != null && def.getType() == Definition.Type.Service) {

                validateService(node);
            } else {

                for (Node childNode : node.getChildren()) {

                    ElementNode child = childNode.asElementNode();

                    if (child != null) {

                        validate(tree, avatarNS, child);
                    }
                }
            }
        }
    }

    /**
     * Returns null instead of propagating the SourceException from getDefinition, so an element
     * with no definition is treated as a plain container whose children are still checked.
     */
    private Definition definitionFor(ElementNode node, Tree tree) {

        try {

            return tree.getDefinition(node);
        } catch (SourceException e) {

            /* not a definition */
        }

        return null;
    }

    private void validateModel(ElementNode model) throws SourceException {

        // fail always throws, so validateNode is reached only when the target allows models.
        if (target != TransformBuilder.Target.View) {

            fail(model, "Models may only be declared in view modules");
        }

        validateNode(model);
    }

    private void validateService(ElementNode service) throws SourceException {

        if (target != TransformBuilder.Target.Service) {

            fail(service, "Services may only be declared in service modules");
        }

        validateNode(service);
    }

    private void validateNode(ElementNode node) throws SourceException {

        Identifier id = node.getId();

        // The script must be the first child and must be a text node; an element first child or no
        // children gives "Missing script text in <name>."
        Node first = node.getFirstChild();
        TextNode textNode = first == null ? null : first.asTextNode();
        if (textNode == null) {
            // fail always throws, so the next line runs only with a non-null text node.
            fail(node, "Missing script text in");
        }

        String code = textNode.getValue();

        Constructor ctor = new ConstructorBuilder(node.getSource(),
                code).toConstructor();
        String name = ctor.getName();

        if (Log.willLogFiner()) {

            Log.logFiner("Parsed '" + name + "' constructor.");
        }

        // An explicit id must match the parsed name: id key "Foo" with a constructor declared as
        // "Bar" raises a SourceException. Without an id, the node receives one built from its
        // target namespace and the constructor name.
        if (id != Identifier.UNDEFINED) {

            if (!id.getKey().equals(name)) {

                //
                // If the id was specified in the XML file, then the
                // constructor name must match what was given in the id.
                //
                throw new SourceException(node.getSource(), "id '"
                        + id.getKey() + "' does not match declared name '"
                        + name + "'");
            }
        } else {

            //
            // If id was not specified in the XML, then just use
            // the name of the constructor.
            //
            id = new Identifier(node.getTargetNamespace(), name);
            node.setId(id);
        }

        //
        // Now store the model on the node.  This will make
        // the variable available during code generation phases.
        //
        node.setConstructor(ctor);
    }

    /**
     * Appends the element's local name in angle brackets and throws, so a call with "Models may
     * only be declared in view modules" on a "model" element reports "Models may only be declared
     * in view modules <model>."
     */
    private void fail(ElementNode node, String error)
            throws SourceException {

        StringBuilder b = new StringBuilder();

        b.append(error);
        b.append(" <");
        b.append(node.getLocalName());
        b.append(">.");

        throw new SourceException(node.getSource(), b.toString());
    }
}
