/*
 * Only top-level nodes of the tree are visited, and only when the state is a target; each css or
 * script root node generates its own id, while nested nodes and other root kinds are left as they
 * are.
 */
package org.glassfish.avatar.compiler.transforms;

import javax.xml.namespace.QName;

import org.glassfish.avatar.Constants;
import org.glassfish.avatar.compiler.State;
import org.glassfish.avatar.compiler.Transform;
import org.glassfish.avatar.tree.ElementNode;
import org.glassfish.avatar.tree.SourceException;
import org.glassfish.avatar.tree.Tree;

/**
 * Generate ids for the root css and script nodes.
 */
public class GenerateIds extends Transform {

  public GenerateIds() {
    super("generate IDs", false);
  }

  @Override
  public void execute(State state) throws SourceException {
    if (state.isTarget()) {
      Tree tree = state.getTree();
      for (ElementNode node : tree.getRootNodes()) {
        QName name = node.getName();
        // QName equality compares namespace URI and local part, so a node matches only when both
        // agree with the constant.
        if (name.equals(Constants.CSS) || name.equals(Constants.SCRIPT)) {
          node.generateId();
        }
      }
    }
  }

}
