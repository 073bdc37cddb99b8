/*
 * For target builds, copies the .js files in the Source directory of each module set's root
 * module, starting with the current set and then each parent set, into the Binary directory of
 * that same module. When anything was copied, it sets a flag in the state.
 */
package org.glassfish.avatar.compiler.transforms;

import java.io.InputStream;
import java.io.OutputStream;

import org.glassfish.avatar.archive.Module;
import org.glassfish.avatar.archive.ModuleSet;
import org.glassfish.avatar.compiler.State;
import org.glassfish.avatar.compiler.Transform;
import org.glassfish.avatar.util.Log;
import org.glassfish.avatar.util.Matcher;

public class CopyServiceSources extends Transform {

    /**
     * Set to true in the state when at least one source file was copied; this transform never sets
     * it to false.
     */
    public static String SERVICES_UPDATED_KEY = "services.updated";
    
    /**
     * Excludes paths that start with '.' and anything that does not end in .js.
     */
    private static Matcher<String> SOURCES = new Matcher<String>() {
        @Override
        public boolean matches(String target) {
            return !target.startsWith(".") && target.endsWith(".js");
        }
    };
    
    public CopyServiceSources() {
        super("copy sources", true);
    }

    @Override
    public void execute(State state) throws Exception {
        if (state.isTarget()) {
            ModuleSet set = state.getModules();
            while (set != null) {
                copy(state, set.getRoot());
                set = set.getParent();
            }
        }
    }
    
    private void copy(State state, Module root) throws Exception {
        Module.Directory srcDir = Module.Directory.Source;
        Module.Directory dstDir = Module.Directory.Binary;
        boolean didCopy = false;
        // Only the root module of each set is scanned; the other modules in the set are not.
        for (String srcPath : root.getPaths(srcDir, SOURCES)) {
            // shouldUpdate, inherited from Transform, decides whether the copy is needed; source
            // and destination share the same path.
            if (shouldUpdate(root, srcDir, srcPath, root, dstDir, srcPath, state)) {
                try (InputStream in = root.getInputStream(srcDir, srcPath)) {
                    try (OutputStream out = root.getOutputStream(dstDir, srcPath)) {
                        state.copy(in, out);
                    }
                }
                didCopy = true;
                if (Log.willLogFine()) {
                    Log.logFine("Copied " + srcPath);
                }
            }
        }
        if (didCopy) {
            state.addData(SERVICES_UPDATED_KEY, true);
        }
    }
    
}
