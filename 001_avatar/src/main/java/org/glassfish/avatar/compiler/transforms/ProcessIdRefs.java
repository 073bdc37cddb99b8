/*
 * Replaces each element that carries an idref attribute with the root-level element it names, then
 * takes those root-level elements out of the tree's root list. The visitor does the checks and the
 * swap through the parent's replaceChild, and records each swapped-in element through markNode.
 * execute then calls sweepMarkedNodes once the whole tree has been visited. The marked set is held
 * on the transform instance, and the visitor writes to it because it is an inner class.
 */
package org.glassfish.avatar.compiler.transforms;

import java.util.HashSet;
import java.util.Set;

import org.glassfish.avatar.Constants;
import org.glassfish.avatar.compiler.State;
import org.glassfish.avatar.compiler.Transform;
import org.glassfish.avatar.tree.ElementNode;
import org.glassfish.avatar.tree.Namespace;
import org.glassfish.avatar.tree.SourceException;
import org.glassfish.avatar.tree.Tree;
import org.glassfish.avatar.tree.Visitor;
import org.glassfish.avatar.util.Log;

public class ProcessIdRefs extends Transform
{
    /**
     * Holds the root-level elements that were moved under a parent. It is created on the first
     * markNode call and stays null if no idref is found.
     */
    Set<ElementNode> markedNodes;

    public ProcessIdRefs()
    {
        super("process idrefs", false);
    }

    @Override
    public void execute(State state) throws Exception
    {
        Tree tree = state.getTree();
        tree.accept(new ProcessIdRefsVisitor(state));
        // Removal waits until accept has returned, so the root list is not changed while the
        // visitor is still walking it.
        sweepMarkedNodes(tree);
    }

    private void markNode(ElementNode node)
    {
        if (markedNodes == null)
        {
            markedNodes = new HashSet<ElementNode>();
        }
        markedNodes.add(node);
    }

    /**
     * Removes each marked element from the root list only. By then every one of them already hangs
     * under the parent of the node that referenced it.
     */
    private void sweepMarkedNodes(Tree tree)
    {
        if (markedNodes != null)
        {
            for (ElementNode node : markedNodes)
            {
                tree.getRootNodes().remove(node);
            }
        }
    }

    private class ProcessIdRefsVisitor extends Visitor
    {
        private State state;

        private ProcessIdRefsVisitor(State state)
        {
            this.state = state;
        }

        @Override
        public boolean beginVisitElementNode(ElementNode node, int depth) throws SourceException
        {
            // Model and controller elements are never resolved here, even when they carry an
            // idref.
            if (!Constants.MODEL.equals(node.getName()) && !Constants.CONTROLLER.equals(node.getName()))
            {
                String idref = Constants.IDREF.getLocalPart();
                if (node.hasAttribute(idref))
                {
                    // The idref must be the node's only attribute, except on the HTML element. For
                    // example, an element with both idref="a" and class="x" fails.
                    if (node.getAttributes().size() > 1 && !node.getName().equals(Constants.HTML))
                    {
                        throw new SourceException(node.getSource(),
                            "Only a single idref attribute allowed here");
                    }

                    ElementNode parent = node.getParent();
                    // A root-level node has no parent to splice into, so it cannot be replaced.
                    if (parent == null)
                    {
                        throw new SourceException(node.getSource(),
                            "Node with idref cannot be global '" + node.getLocalName() + "'");
                    }

                    Namespace ns = node.getTargetNamespace();

                    String id = node.getAttributeValue(idref);

                    // A "prefix:id" value looks the node up in the namespace bound to the prefix
                    int k = id.indexOf(":");
                    // Only a colon after the first character counts as a prefix. For example,
                    // "ns:item" looks up "item" in the namespace bound to "ns". A value that
                    // starts with a colon is looked up whole in the node's own target namespace.
                    if (k > 0)
                    {
                        String prefix = id.substring(0, k);
                        String uri = node.mapPrefixInScope(prefix);
                        ns = uri != null ? state.getTree().getNamespaceFromUri(uri, false) : null;
                        if (ns == null)
                        {
                            throw new SourceException(node.getSource(), "Unable to find namespace for '" + id + "'");
                        }
                        id = id.substring(k + 1);
                    }

                    ElementNode other = ns.getNode(id);
                    if (other == null)
                    {
                        throw new SourceException(node.getSource(), "Unable to find node using id '" + id + "'");
                    }
                    // The target must have the same qualified name as the referencing node. For
                    // example, an idref on a view element may only point to another view element.
                    if (!other.getName().equals(node.getName()))
                    {
                        throw new SourceException(node.getSource(),
                            "Nodes must be of same kind when using idref: " + node.getName() + "!=" +
                                other.getName());
                    }
                    if (other.getParent() != null)
                    {
                        throw new SourceException(other.getSource(),
                            "Node referenced via idref must be global " + other.getName() + "'");
                    }
                    // The global element is moved into the referencing node's place, so the
                    // position among its siblings is kept.
                    parent.replaceChild(node, other);

                    // mark for later removal from tree
                    markNode(other);

                    if (Log.willLogFine())
                    {
                        Log.logFine("Processed idref replacing " + node.getLocalName() + " by node with id " + id);
                    }
                }
                // Both branches return true, so children are always visited.
                return true;
            }
            return true;
        }
    }
}
