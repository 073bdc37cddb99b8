/*
 * Builds a fixed number of script containers for one application when the pool is constructed.
 * Each container gets its own Nashorn engine and script context, and all of them share one thread
 * pool, loader and logging. Containers are started one after another, and each is stored in its
 * indexed slot of the shared ServiceContainers only after it has started. Later, select passes
 * those slots to the selector to pick a container for a request, and shutdown stops every slot
 * that is still filled. findResource resolves files in the modules' binary directory while holding
 * the module set's read lock.
 */
package org.glassfish.avatar.runtime.service;

import com.oracle.avatar.js.Loader;
import com.oracle.avatar.js.eventloop.ThreadPool;
import com.oracle.avatar.js.log.Logging;

import java.io.File;
import java.net.URL;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.SimpleScriptContext;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.openjdk.nashorn.internal.objects.Global;
import org.openjdk.nashorn.internal.runtime.Context;

import org.glassfish.avatar.archive.ModuleFile;
import org.glassfish.avatar.archive.ModuleSet;
import org.glassfish.avatar.archive.Module;

/**
 * The script containers serving one application's service modules, each started with the
 * bootstrap script and chosen round-robin.
 */
public class ServicePool {

    /**
     * Script path passed to every container as the only entry of its script array.
     */
    public static final String BOOTSTRAP = "org/glassfish/avatar/bootstrap.js";

    public ServicePool(ApplicationDescriptor descriptor, ModuleSet modules, int size, File workDir) throws Exception {
        this.modules = modules;
        this.containers = new ServiceContainers(size);
        // All containers share this thread pool, which has at least two threads: a pool of size 1
        // still gets 2 threads, and a pool of size 8 gets 8.
        ThreadPool threadPool = new ThreadPool(Math.max(2, size));
        Loader loader = new Loader(ServicePool.class.getClassLoader());
        Logging logging = new Logging();
        NashornScriptEngineFactory factory = new NashornScriptEngineFactory();
        for (int i = 0; i < size; i++) {
            ScriptEngine engine = factory.getScriptEngine();
            Bindings bindings = engine.createBindings();
            // One Bindings object serves as both the engine scope and the global scope, so a name
            // put into either scope is seen in the other.
            ScriptContext scriptContext = new SimpleScriptContext();
            scriptContext.setBindings(bindings, ScriptContext.ENGINE_SCOPE);
            scriptContext.setBindings(bindings, ScriptContext.GLOBAL_SCOPE);
            // the engine's Context and Global, as seen from a call the engine makes
            Object[] internals = new Object[2];
            // The engine calls this Runnable from inside eval, on the same thread, so getContext
            // and getGlobal return this engine's own Context and Global. The array carries them
            // out, because a lambda can only capture effectively final locals.
            bindings.put("__internals", (Runnable) () -> {
                internals[0] = Context.getContext();
                internals[1] = Context.getGlobal();
            });
            engine.eval("__internals.run()", scriptContext);
            // Removed so the helper is not left in the bindings for the scripts this context runs
            // later.
            bindings.remove("__internals");
            Context context = (Context) internals[0];
            Global global = (Global) internals[1];
            // A container's name is the application name plus its index: container 0 of
            // application "shop" is named "shop.0".
            NodeContainer container = new NodeContainer(descriptor.getName() + "." + i, engine, scriptContext,
                    context, global, loader, logging, workDir, threadPool, new String[]{BOOTSTRAP},
                    descriptor, this, i, true);
            // Start is awaited before the container is stored, so a filled slot only ever holds a
            // started container. A start failure propagates out of the constructor.
            container.start(null);
            container.awaitStarted();
            containers.set(i, container);
        }
    }

    public ServiceContainers getContainers() {
        return containers;
    }

    /**
     * A slot emptied by ServiceContainers.remove holds null; what happens then is decided by the
     * selector.
     */
    public ServiceContainer select() {
        return selector.select(containers);
    }

    /**
     * The URL of a file in the service modules' bin/ directory, or null.
     */
    public URL findResource(String path) {
        // Try-with-resources releases the read lock even when findRootFile or toURL throws.
        try (ModuleSet.Release r = modules.acquireRead()) {
            ModuleFile file = modules.findRootFile(Module.Directory.Binary, path);
            return file == null ? null : file.toURL();
        }
    }

    /**
     * Slots cleared by remove are skipped. Each container is told to shut down, but this method
     * does not wait for any of them to stop.
     */
    public void shutdown() {
        for (int i = 0; i < containers.size(); i++) {
            ServiceContainer container = containers.get(i);
            if (container != null) {
                container.shutdown();
            }
        }
    }

    private final ModuleSet modules;
    private final ServiceContainers containers;
    private final ContainerSelector selector = new RoundRobinContainerSelector();
}
