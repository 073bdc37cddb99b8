package org.glassfish.avatar.compiler.transforms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.glassfish.avatar.archive.Module;
import org.glassfish.avatar.archive.ModuleFile;
import org.glassfish.avatar.compiler.Script;
import org.glassfish.avatar.compiler.State;
import org.glassfish.avatar.compiler.Transform;
import org.glassfish.avatar.util.Buffer;
import org.glassfish.avatar.util.Matcher;

/**
 * This transform collects all scripts that appear in module directory
 * {@link org.glassfish.avatar.archive.Module.Directory#Script}, loads them
 * into memory, and places those that are AMD modules into a map, stored in
 * the state under {@link #AMD_SCRIPTS_KEY}, that groups them by the name of
 * the archive module they belong to.
 */
public class CollectScripts extends Transform {

    public static final String AMD_SCRIPTS_KEY = "scripts.amd";

    private static final Matcher<String> JAVASCRIPT = new Matcher<String>() {
        @Override
        public boolean matches(String target) {
            return target.endsWith(".js");
        }
    };
    
    public CollectScripts() {
        super("collect scripts", false);
    }

    @Override
    public void execute(State state) throws Exception {
        Map<String, List<Script>> amd = new HashMap<>();
        // The map is stored before any module is read, so the key exists even when no module holds
        // a script. CopyBinaries reads this key and looks up module names in the map without a
        // null check.
        state.addData(AMD_SCRIPTS_KEY, amd);
        for (Module module : state.getModules()) {
            String moduleName = module.getName();
            // Only paths ending in ".js" are read. Each matching file is loaded into memory in
            // full.
            for (String srcPath : module.getPaths(Module.Directory.Script, JAVASCRIPT)) {
                ModuleFile file = module.getFile(Module.Directory.Script, srcPath);
                String content = Buffer.readString(file);
                Script script = new Script(srcPath, content, file.getLastModifiedTime());
                // Scripts that are not AMD modules are read but not kept anywhere.
                if (script.isModule()) {
                    add(moduleName, script, amd);
                }
            }
        }
    }

    /**
     * Groups scripts by archive module name. A module's first script creates its list, and later
     * scripts are appended in the order getPaths returns them.
     */
    private static void add(String moduleName, Script script, Map<String, List<Script>> map) {
        List<Script> list = map.get(moduleName);
        if (list == null) {
            list = new ArrayList<>();
            map.put(moduleName, list);
        }
        list.add(script);
    }
    
}
