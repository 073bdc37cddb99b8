package org.glassfish.avatar.compiler;

import java.util.ArrayList;
import java.util.List;

import org.glassfish.avatar.compiler.transforms.CollectScripts;
import org.glassfish.avatar.compiler.transforms.CopyBinaries;
import org.glassfish.avatar.compiler.transforms.CopyServiceSources;
import org.glassfish.avatar.compiler.transforms.ExpandLike;
import org.glassfish.avatar.compiler.transforms.ExpandTemplates;
import org.glassfish.avatar.compiler.transforms.GenerateHTML;
import org.glassfish.avatar.compiler.transforms.GenerateIds;
import org.glassfish.avatar.compiler.transforms.GenerateResourceBundle;
import org.glassfish.avatar.compiler.transforms.GenerateViewJS;
import org.glassfish.avatar.compiler.transforms.Parse;
import org.glassfish.avatar.compiler.transforms.ProcessExtensions;
import org.glassfish.avatar.compiler.transforms.ProcessIdRefs;
import org.glassfish.avatar.compiler.transforms.ProcessInstances;
import org.glassfish.avatar.compiler.transforms.ProcessRequires;
import org.glassfish.avatar.compiler.transforms.ProcessSASS;
import org.glassfish.avatar.compiler.transforms.ValidateNodes;
import org.glassfish.avatar.compiler.transforms.ValidateScriptNodes;

/**
 * Builds the list of transforms for the view or the service module sets. Every call returns new
 * transform instances, since some of them keep state while they run.
 */
public class TransformBuilder {

    public enum Target { View, Service }

    public List<Transform> build(Target target) {
        List<Transform> result = new ArrayList<Transform>();
        // Parse builds the tree; templates, extensions and like must be expanded before any
        // node is validated.
        result.add(new Parse());
        result.add(new ExpandTemplates());
        result.add(new ProcessExtensions());
        result.add(new ExpandLike());
        if (target == Target.View) {
            // Script nodes get their ids before instances refer to them, and idrefs are
            // resolved before validation needs the referenced properties.
            result.add(new ValidateScriptNodes(target));
            result.add(new ProcessInstances());
            result.add(new ProcessIdRefs());
            result.add(new ValidateNodes(target));
            result.add(new ProcessRequires());
            result.add(new GenerateIds());
            result.add(new GenerateResourceBundle());
            result.add(new CollectScripts());
            result.add(new GenerateViewJS());
            result.add(new ProcessSASS());
            result.add(new CopyBinaries());
            result.add(new GenerateHTML());
        } else {
            result.add(new ProcessIdRefs());
            result.add(new ValidateScriptNodes(target));
            result.add(new ValidateNodes(target));
            result.add(new CopyServiceSources());
        }
        return result;
    }
}
