package org.glassfish.avatar.compiler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.glassfish.avatar.Options;
import org.glassfish.avatar.archive.FileArchive;
import org.glassfish.avatar.archive.ModuleArchive;
import org.glassfish.avatar.archive.ModuleSet;
import org.glassfish.avatar.compiler.transforms.CopyServiceSources;
import org.glassfish.avatar.util.Log;

/**
 * Avatar library compiler.
 * Compiles the view and service module sets of a module archive by
 * executing a list of transforms on each module set, parents first.
 * Transforms that modify the archive are only run on writable module sets.
 */
public class Compiler {

    /**
     * Holds the compile state per thread so code run by transforms, such as the Definition
     * constructor, can reach the options. It is null outside a compile.
     */
    private static final ThreadLocal<State> STATE = new ThreadLocal<State>();

    private final ModuleArchive archive;
    private final List<Transform> viewTransforms;
    private final List<Transform> serviceTransforms;

    /**
     * Create a compiler using default {@link TransformBuilder transforms}
     * @param archive the module archive
     */
    public Compiler(ModuleArchive archive) {
        this(archive, new TransformBuilder());
    }

    /**
     * Create a compiler with {@link TransformBuilder built transforms}
     */
    public Compiler(ModuleArchive archive, TransformBuilder transformBuilder) {
        this(
            archive,
            transformBuilder.build(TransformBuilder.Target.View),
            transformBuilder.build(TransformBuilder.Target.Service)
        );
    }

    /**
     * Create a new compiler that will execute the sets of transforms.
     *
     * @param archive the modules archive
     */
    public Compiler(ModuleArchive archive, List<Transform> viewTransforms, List<Transform> serviceTransforms) {
        this.archive = archive;
        this.viewTransforms = viewTransforms;
        this.serviceTransforms = serviceTransforms;
    }

    /**
     * Return the module archive this compiler was created with
     */
    public ModuleArchive getArchive() {
        return archive;
    }

    /**
     * Compile the view and service module sets. While a module set is compiled,
     * its write lock is held.
     *
     * @return {@code true} if the service compilation reported updated services.
     * @throws Exception if compiling fails
     */
    public boolean compile() throws Exception {
        compileViewModules();
        State sstate = compileServiceModules();
        // Cleared after both module sets are done, so getState() returns null once compile()
        // returns normally.
        STATE.set(null);

        if (sstate != null) {
            // Only the service state carries this flag. A missing value counts as "not updated".
            Boolean compiled = (Boolean) sstate.getData(CopyServiceSources.SERVICES_UPDATED_KEY);
            return Boolean.TRUE.equals(compiled);
        }
        return false;
    }

    /**
     * Get the active compile state in the thread local storage.
     * @see #compile() which re-sets the state to {@code null} after compiling is done.
     */
    public static State getState() {
        return STATE.get();
    }

    /**
     * Compile the view module set.
     * @return the {@link State state} of the view compiler
     * @throws Exception
     */
    State compileViewModules() throws Exception {
        // false marks this as the view module set. The same flag is true for services.
        return compileModules(archive.getViewModules(), viewTransforms, false);
    }

    /**
     * Compile the service module set.
     * @return the {@link State state} of the service compiler
     * @throws Exception
     */
    State compileServiceModules() throws Exception {
        return compileModules(archive.getServiceModules(), serviceTransforms, true);
    }


    /**
     * Compile a module set by executing all transforms.
     * @param modules the module
     * @param transforms the transforms to execute
     * @param serviceSources is it the service module set ?
     * @return the compile state
     * @throws Exception
     */
    protected State compileModules(ModuleSet modules, List<Transform> transforms, boolean serviceSources) throws Exception {
        if (modules == null) {
            return null;
        }
        if (modules.shouldCompile()) {
            // The write lock is held for every transform of every set and is released when this
            // block exits, including on an exception.
            try (ModuleSet.Release release = modules.acquireWrite();) {
                State state = new State(getOptions(), serviceSources);
                List<ModuleSet> allSets = parentsFirst(modules);
                // If no set in the chain is writable, no transform runs and STATE is not set. The
                // new state is still returned.
                if (containsWritableModule(allSets)) {
                    STATE.set(state);
                    for (ModuleSet set : allSets) {
                        boolean writable = set.isWritable();
                        // The second argument is true only for the set that was asked for, and
                        // false for its parents.
                        state.setModules(set, set == modules);
                        if (Log.willLogFine()) {
                            Log.logFine("Compiling " + set);
                        }
                        for (Transform transform : transforms) {
                            // Transforms that modify the archive are skipped on read-only sets.
                            // All other transforms run on every set.
                            if (writable || !transform.modifiesArchive()) {
                                if (Log.willLogFiner()) {
                                    Log.logFiner("Transform: " + transform.getName());
                                }
                                transform.execute(state);
                            }
                        }
                        if (Log.willLogFine()) {
                            Log.logFine("Compilation complete");
                        }
                    }
                } else {
                    if (Log.willLogFine()) {
                        Log.logFine("Compilation skipped, no writable modules.");
                    }
                }
                // One state object is shared across all sets in the chain, so data stored by a
                // transform on a parent is visible when the child is compiled.
                return state;
            }
        } else {
            if (Log.willLogFine()) {
                Log.logFine("Compilation skipped, no compilable modules.");

            }
        }
        return null;
    }

    /**
     * Do these module sets contain any writable modules. If not, the compilation will not be done.
     *
     * @param sets this {@link ModuleSet} and all parents
     * @return {@code true} if any module is writable.
     */
    protected boolean containsWritableModule(List<ModuleSet> sets) {
        for (ModuleSet set : sets) {
            if (set.isWritable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Return a list of {@link ModuleSet} objects where parent sets go
     * first in case of inheritance of module sets.
     *
     * @param set the module set
     * @return the list of modules sets parent first
     */
    protected List<ModuleSet> parentsFirst(ModuleSet set) {
        List<ModuleSet> result = new ArrayList<ModuleSet>();
        while (set != null) {
            // Inserting at the front reverses the parent walk. A child C with parent P, whose
            // parent is G, gives [G, P, C]. The loop ends only when getParent returns null.
            result.add(0, set);
            set = set.getParent();
        }
        return result;
    }

    /**
     * Return the {@link Options options} of the module archive.
     * If the {@code logLevel} attribute is present its value is used to configure
     * the log level. <br>
     *
     * @return the options for this module archive.
     */
    private Options getOptions() {
        Options result = archive.getOptions();
        String logLevel = result.get("logLevel");
        if (logLevel != null) {
            // Upper-cased so a value like "fine" is accepted. Level.parse throws
            // IllegalArgumentException for an unknown name.
            Log.setLevel(Level.parse(logLevel.toUpperCase()));
        }
        return result;
    }

    /**
     * Create a new instance of a compiler
     * @param appDir the application directory.
     * @param overrides a map of option overrides
     * @return a {@link Compiler compiler} for the application directory
     * @throws Exception
     */
    public static Compiler newInstance(File appDir, Map<String,String> overrides) throws Exception {
        String value = overrides.get("systemArchive");
        if (value != null) {
            // This is a process-wide property, set before the archive is created.
            System.setProperty("avatar.system.path", value);
        }
        // Do not show timestamp in logging
        System.setProperty("avatar.log.time", "false");

        // The archive is named after the last segment of the application directory.
        ModuleArchive archive = new FileArchive(appDir.getName(), appDir, overrides);
        TransformBuilder builder = new TransformBuilder();
        List<Transform> view = builder.build(TransformBuilder.Target.View);
        List<Transform> service = builder.build(TransformBuilder.Target.Service);
        return new Compiler(archive, view, service);
    }

}
