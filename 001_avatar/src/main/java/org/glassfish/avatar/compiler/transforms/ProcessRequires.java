/*
 * Expands the set of definitions in use, which ValidateNodes built earlier and stored in the
 * State, with everything those definitions require, and records namespace dependencies along the
 * way. execute snapshots the set and walks each definition. processRequires adds each required
 * namespace as a dependency of the definition's namespace. It then resolves each required id to a
 * node and, the first time that node's definition is seen, adds it to the set and recurses into
 * it. The shared set is changed in place, so later readers of the same key see the expanded set.
 */
package org.glassfish.avatar.compiler.transforms;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

import org.glassfish.avatar.compiler.Definition;
import org.glassfish.avatar.compiler.State;
import org.glassfish.avatar.compiler.Transform;
import org.glassfish.avatar.tree.ElementNode;
import org.glassfish.avatar.tree.Namespace;
import org.glassfish.avatar.tree.SourceException;
import org.glassfish.avatar.tree.Tree;
import org.glassfish.avatar.util.Log;

public class ProcessRequires extends Transform
{
    public ProcessRequires()
    {
        super("process requires", false);
    }

    @Override
    public void execute(State state) throws SourceException
    {
        if (state.isTarget())
        {
            Tree tree = state.getTree();

            //
            // Ensure that the definitions used by this module are accessible
            // from the module structure.
            //
            Set<Definition> inUse = (Set<Definition>) state.getData(ValidateNodes.DEFINITIONS_IN_USE_KEY);

            // ValidateNodes stores this set only when the state is a target, so this transform
            // must run after it; running first fails here.
            if (inUse == null)
            {
                throw new IllegalStateException();
            }

            // Iterates over a snapshot because processRequires adds to inUse while the loop runs,
            // which would otherwise break iteration over the live set.
            List<Definition> copy = new ArrayList<Definition>(inUse);

            for (Definition def : copy)
            {
                processRequires(tree, def, inUse);
            }
        }
    }

    /**
     * Links the namespaces named by def's requires to def's namespace, then pulls in every
     * definition named by its required ids, depth first.
     */
    private void processRequires(Tree tree, Definition def,
                                 Set<Definition> inUse)
            throws SourceException
    {
        Namespace targetNamespace = def.getNamespace();

        Collection<String> requires = def.getRequires();

        for (String dep : requires)
        {
            Namespace ns = tree.getNamespaceFromUri("http://" + dep, true);

            targetNamespace.addDependency(ns);

            if (Log.willLogFine())
            {
                Log.logFine("Processed requires " + dep +
                            " for " + def.getId());
            }
        }

        Collection<QName> requiresId = def.getRequiresId();

        for (QName rid : requiresId)
        {
            // The id is resolved relative to the requiring definition's own node, and a miss stops
            // compilation with a SourceException naming both ids.
            ElementNode required = tree.getNodeById(rid, def.getNode());

            if (required == null)
            {
                throw new SourceException(def.getNode().getSource(),
                                          "Unable to find dependency '" +
                                          rid + "' required by '" +
                                          def.getId() + "'");
            }

            Definition requiredDef = tree.newDefinition(required);

            // The membership check stops repeated work and cycles: if A requires B and B requires
            // A, B is added and walked once, and the walk back to A stops here.
            if (!inUse.contains(requiredDef))
            {
                inUse.add(requiredDef);
                processRequires(tree, requiredDef, inUse);
            }

            if (Log.willLogFine())
            {
                Log.logFine("Processed requiresId " + rid +
                            " for " + def.getId());
            }
        }
    }
}
