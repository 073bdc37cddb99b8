/*
 * Fills in attributes of tree elements from other elements they name through a "like" attribute,
 * then strips every "like" attribute. The first visitor follows each element's chain of liked
 * nodes, nearest first. For each property of the element's definition that the element lacks, it
 * copies the value from the first liked node that holds it with a matching property type. The
 * second visitor must run only after the whole first pass, because chains are followed through the
 * "like" attributes of the liked nodes.
 */
package org.glassfish.avatar.compiler.transforms;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.glassfish.avatar.compiler.Definition;
import org.glassfish.avatar.compiler.Property;
import org.glassfish.avatar.compiler.State;
import org.glassfish.avatar.compiler.Transform;
import org.glassfish.avatar.tree.ElementNode;
import org.glassfish.avatar.tree.NodeCloner;
import org.glassfish.avatar.tree.SourceException;
import org.glassfish.avatar.tree.Tree;
import org.glassfish.avatar.tree.Visitor;

public class ExpandLike extends Transform {

    private static final String LIKE = "like";
    private static final QName LIKE_QN = QName.valueOf(LIKE);

    public ExpandLike() {
        super("expand like", false);
    }

    @Override
    public void execute(State state) throws Exception {
        Tree tree = state.getTree();
        tree.accept(new ExpandLikeVisitor(state));
        tree.accept(new RemoveLikeVisitor());
    }

    private static class ExpandLikeVisitor extends Visitor {

        private State state;
        
        private ExpandLikeVisitor(State state) {
            this.state = state;
        }
        
        @Override
        public boolean beginVisitElementNode(ElementNode node, int depth) throws SourceException {
            List<ElementNode> fromNodes = getFromNodes(node);
            // Nodes without a "like" attribute are left alone; returning true descends into
            // children either way.
            if (fromNodes != null && fromNodes.size() > 0) {
                importProperties(node, fromNodes);
            }
            return true;
        }

        /**
         * Builds the chain nearest first. A node reached twice means a cycle: with A liking B and
         * B liking A, visiting A collects B and then A, and the next step reaches B again and
         * throws.
         */
        private List<ElementNode> getFromNodes(ElementNode node) throws SourceException {
            ElementNode from = getFrom(node);
            if (from == null) {
                return null;
            }
            else {
                List<ElementNode> fromNodes = new ArrayList<>();
                while (from != null) {
                    if (fromNodes.contains(from)) {
                        throw new SourceException(from.getSource(), "Liked node recursively likes itself");
                    }
                    fromNodes.add(from);
                    from = getFrom(from);
                }
                return fromNodes;
            }
        }

        private ElementNode getFrom(ElementNode node) throws SourceException {
            String idref = node.getAttributeValue(LIKE);
            if (idref == null) {
                return null;
            }
            else {
                // The id is resolved in the tree of the node's target namespace.
                return node.getTargetNamespace().getTree().getNodeById(idref, node);
            }
        }

        private void importProperties(ElementNode node, List<ElementNode> fromNodes) throws SourceException {
            Definition def = node.getTargetNamespace().getTree().getDefinition(node);
            for (Property property : def.getProperties()) {
                importProperty(node, property, fromNodes);
            }
        }

        private void importProperty(ElementNode node, Property property, List<ElementNode> fromNodes) throws SourceException {
            String name = property.getName();
            // The id is never copied, so the liked node's id is not duplicated onto the liking
            // node.
            if ("id".equals(name)) {
                return;
            }
            QName qn = QName.valueOf(name);
            // An attribute the node sets itself wins over any liked value.
            if (node.getAttributes().containsKey(qn)) {
                return;
            }
            // The nearest liked node wins; a liked node that was visited earlier already carries
            // the values it imported itself.
            for (ElementNode from : fromNodes) {
                if (importProperty(node, property, from)) {
                    NodeCloner.updateStateBaseLastModified(state, from, node);
                    break;
                }
            }
        }

        private boolean importProperty(ElementNode node, Property property, ElementNode from) throws SourceException {
            String name = property.getName();
            QName qn = QName.valueOf(name);
            if (!from.getAttributes().containsKey(qn)) {
                return false;
            }
            Property fromProperty = node.getTargetNamespace().getTree().getDefinition(from).getProperty(property.getName());
            // If the liked node's definition lacks the property, fromType is null and the value is
            // copied only when the target's type is null too.
            Property.Type fromType = fromProperty == null ? null : fromProperty.getType();
            Property.Type toType = property.getType();
            if (fromType != toType) {
                return false;
            }
            // Copies the raw attribute text as it stands on the liked node.
            node.getAttributes().put(qn, from.getAttributeValue(name));
            return true;
        }
    }

    private static class RemoveLikeVisitor extends Visitor {

        @Override
        public boolean beginVisitElementNode(ElementNode node, int depth) throws SourceException {
            // Removes the no-namespace "like" attribute; returning true continues into children.
            node.getAttributes().remove(LIKE_QN);
            return true;
        }
    }
}
