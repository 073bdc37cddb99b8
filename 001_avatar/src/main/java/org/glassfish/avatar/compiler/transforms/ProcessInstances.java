/*
 * When the state is a target, adds root-level model elements for the named instances of model
 * definitions. Each root node whose definition is a ModelDef is checked for an "instance"
 * attribute. Every name in that attribute becomes a new model element with that id and an idref
 * pointing back to the definition.
 */
package org.glassfish.avatar.compiler.transforms;

import java.util.StringTokenizer;

import org.glassfish.avatar.Constants;
import org.glassfish.avatar.compiler.Definition;
import org.glassfish.avatar.compiler.State;
import org.glassfish.avatar.compiler.Transform;
import org.glassfish.avatar.tree.ElementNode;
import org.glassfish.avatar.tree.Identifier;
import org.glassfish.avatar.tree.SourceException;
import org.glassfish.avatar.tree.Tree;

/**
 * Evaluates instances on model definitions to include a global node lookup
 * for instances of models
 */
public class ProcessInstances extends Transform
{
    private static final String INSTANCE="instance";

    public ProcessInstances()
    {
        super("generate IDs", false);
    }


    @Override
    public void execute(State state) throws SourceException
    {
        if (state.isTarget())
        {
            Tree tree = state.getTree();

            // The size is read once, so model elements appended during the loop are not looked at
            // again.
            int size = tree.getRootNodes().size();
            for (int i = 0; i < size; i++)
            {
                ElementNode node = tree.getRootNodes().get(i);
                Definition nodeDef = tree.getDefinition(node);

                if (nodeDef.getType() == Definition.Type.ModelDef)
                {
                    String instances = node.getAttributeValue(INSTANCE);
                    if (instances != null)
                    {
                        // Spaces and commas both split names, and empty tokens are skipped. For
                        // example, instance="a, b" yields "a" and "b", which gives two new model
                        // elements.
                        StringTokenizer st = new StringTokenizer(instances, " ,");
                        while (st.hasMoreTokens())
                        {
                            String id = st.nextToken();
                            Identifier newId = new Identifier(node.getTargetNamespace(), id);
                            ElementNode model = new ElementNode(node.getNextSource(), Constants.MODEL, newId);
                            model.addAttribute(Constants.ID, id);
                            // The idref holds the definition's unprefixed id key, so it resolves
                            // in the same target namespace as the new element.
                            model.addAttribute(Constants.IDREF, node.getId().getKey());
                            tree.getRootNodes().add(model);
                        }
                    }
                }
            }
        }
    }
}
