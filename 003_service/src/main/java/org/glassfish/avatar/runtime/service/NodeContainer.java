/*
 * Runs one JavaScript service container on its own daemon thread. The constructor publishes a
 * logger, the pool and the container itself as script globals. start builds a Server and runs its
 * event loop on that thread until the loop exits. Callers block in awaitStarted until the script
 * side calls startupCompleted or the thread ends, and any startup Throwable is rethrown there.
 * Once start has set eventLoop, invoke, submit, execute and postEvent hand work to the loop. load
 * and loadWithNewGlobal evaluate pool resources in Nashorn, and shutdown runs the script shutdown
 * hook, leaves the pool and closes the server.
 */
package org.glassfish.avatar.runtime.service;

import com.oracle.avatar.js.Loader;
import com.oracle.avatar.js.Server;
import com.oracle.avatar.js.eventloop.Callback;
import com.oracle.avatar.js.eventloop.Event;
import com.oracle.avatar.js.eventloop.EventLoop;
import com.oracle.avatar.js.eventloop.ThreadPool;
import com.oracle.avatar.js.log.Logging;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;
import org.openjdk.nashorn.internal.objects.Global;
import org.openjdk.nashorn.internal.runtime.Context;

import org.glassfish.avatar.util.Log;

public class NodeContainer implements ServiceContainer {


    //
    // package-private
    //
    NodeContainer(String name, ScriptEngine engine, ScriptContext scriptContext, Context context, Global global,
            Loader loader, Logging logging, File workDir, ThreadPool threadPool, String[] arguments,
            ApplicationDescriptor descriptor, ServicePool pool, int index, boolean acceptsRequests) throws Exception {
        this.name = name;
        this.engine = engine;
        this.scriptContext = scriptContext;
        this.context = context;
        this.global = global;
        this.loader = loader;
        this.logging = logging;
        this.workDir = workDir;
        this.threadPool = threadPool;
        this.arguments = arguments;
        this.descriptor = descriptor;
        this.pool = pool;
        this.index = index;
        this.acceptsRequests = acceptsRequests;
        // The engine must implement Invocable and the global-scope bindings must be a
        // ScriptObjectMirror; otherwise these casts throw ClassCastException and no container is
        // built.
        this.invocable = (Invocable) engine;
        this.globalMirror = (ScriptObjectMirror) scriptContext.getBindings(ScriptContext.GLOBAL_SCOPE);
        // Scripts read these three values under the names held in LOGGER_GLOBAL_VAR,
        // POOL_GLOBAL_VAR and CONTAINER_GLOBAL_VAR, so script code can reach this container's
        // public methods.
        this.globalMirror.put(LOGGER_GLOBAL_VAR, logging.get(name));
        this.globalMirror.put(POOL_GLOBAL_VAR, pool);
        this.globalMirror.put(CONTAINER_GLOBAL_VAR, this);

    }

    @Override
    public void start(ContainerCallback callback) throws Exception {
        // The thread field doubles as the started flag, so a second start on a running container
        // fails here.
        if (thread != null) {
            throw new IllegalStateException("Already started");
        }

        this.callback = callback;
        thread = new Thread(() -> {
            try {
                // The Nashorn Global is per thread, so it is made current before the Server is
                // built and any script runs on this thread.
                Context.setGlobal(global);
                 // initialize server instance
                server = new Server(engine, loader, logging, workDir.getPath(), scriptContext, index,
                        threadPool, null /*tracer*/, null /* admin listener */, true);
                // eventLoop is assigned only here, on the new thread; invoke, submit, execute and
                // postEvent dereference it and so need this line to have run.
                eventLoop = server.eventLoop();
                Log.logFine("Starting '" + name + "' script container.");
                // run blocks for the life of the event loop, so the log line and the latch release
                // below happen only when the loop exits or startup throws.
                server.run(arguments); // run server event loop
                Log.logFine("Script '" + name + "' container exited.");
            } catch (Throwable t) {
                // Kept so awaitStarted can rethrow it on the waiting thread.
                startupFailure = t;
                Log.logWarning("'" + name + "' script container caught ", t);
            }
            // Releasing the latch here too keeps awaitStarted from hanging when startupCompleted
            // is never called; a countDown on an already released latch has no effect.
            startupCompleted.countDown();
        }, "avatar." + name);
        // As a daemon, a running event loop does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Releases awaitStarted waiters and then reports the start through the callback that start
     * stored, if any.
     */
    public void startupCompleted() {
        startupCompleted.countDown();
        if (callback != null) {
            callback.emitStarted(); // in a cluster send message about started service
        }
        if (Log.willLogFine()) {
            Log.logFine("Script container '" + name + "' started.");
        }
    }

    @Override
    public void awaitStarted() throws InterruptedException {
        // Returns as soon as either startupCompleted or the end of the container thread releases
        // the latch; a failure recorded after that release is not reported here.
        startupCompleted.await();
        if (startupFailure != null) {
            throw new RuntimeException(startupFailure);
        }
    }

    @Override
    public boolean acceptsRequests() {
        return acceptsRequests;
    }

    @Override
    public int currentLoad() {
        // Always reports zero, whatever work is queued.
        return 0;
    }

    /**
     * Shutdown script container.
     */
    @Override
    public void shutdown() {
        // Called outside the try below, so a failure in invoke, such as eventLoop still being null
        // before start, reaches the caller; the hook itself runs later on the event loop.
        invoke("executeShutdownHook");

        // Drops the pool's entry for this container's index before the stop is announced.
        pool.getContainers().remove(index); // Remove from the list of working containers
        try {
            if (callback != null) {
                callback.emitStopped();
                callback.awaitStopped(); // in a cluster send message about stopped service
            }
            server.close();

            // Copying to a local and clearing the field first means a repeated shutdown does not
            // interrupt the thread again.
            Thread eventThread = thread;
            if (eventThread != null) {
                thread = null;
                eventThread.interrupt(); // event loop may be in a sleep !
            }
        } catch (Throwable t) {
            // Any failure during the stop is logged and swallowed, so shutdown itself does not
            // throw from here.
            Log.logWarning("Script container '" + name + "' failed to shutdown correctly", t);
        }
    }

    @Override
    public ScriptEngine getScriptEngine() {
        return engine;
    }

    @Override
    public ScriptContext getScriptContext() {
        return scriptContext;
    }

    @Override
    public ApplicationDescriptor getApplicationDescriptor() {
        return descriptor;
    }

    @Override
    public ServicePool getPool() {
        return pool;
    }

    @Override
    public void setThreadGlobal() {
        // Makes this container's Global current on the calling thread, as start does for the
        // container thread.
        Context.setGlobal(global);
    }

    @Override
    public void invoke(String name, Object... args) {
        // do not submit to script thread, this is called by script threads usually
        try (EventLoop.Handle h = eventLoop.acquire()) {
            // nextTick defers the call, so the function named name is looked up on the internal
            // module and invoked later on the event loop; this method returns first and script
            // errors never reach its caller.
            eventLoop.nextTick((a, p) -> invocable.invokeMethod(getInternalModule(), name, args));
        }
    }


    @Override
    public void submit(Runnable r) {
        // Runs r on the event loop with this container's Global set and a handle held; any
        // Throwable from r goes to the loop's callback exception handling instead of escaping.
        eventLoop.submit(() -> {
            Context.setGlobal(global);
            try (EventLoop.Handle h = eventLoop.acquire()) {
                r.run();
            } catch (Throwable t) {
                eventLoop.handleCallbackException(t);
            }
        });
    }

    @Override
    @SuppressWarnings("unused")
    public void execute(ServiceContainer.Function function, Callback callback) {
        eventLoop.submit(() -> {
            try (EventLoop.Handle h = eventLoop.acquire()) {
                // On success callback gets an EXECUTE_EVENT with the arguments null then result;
                // on failure an EXECUTE_EVENT_ERROR whose single argument is the Throwable.
                Object result = function.invoke();
                eventLoop.post(new Event(EXECUTE_EVENT, callback, null, result));
            } catch (Throwable t) {
                eventLoop.post(new Event(EXECUTE_EVENT_ERROR, callback, t));
            }
        });
    }

    @Override
    public void postEvent(String name, Callback callback, Object... args) {
        // must be called from a script thread !
        try (EventLoop.Handle h = eventLoop.acquire()) {
            // The event is queued for callback with args as its arguments; the handle is released
            // when the try ends.
            eventLoop.post(new Event(name, callback, args));
        }
    }

    @Override
    @SuppressWarnings("unused")
    public Object load(String url) throws IOException {
        // Resolves url through the pool; a null result becomes an IOException naming the url.
        URL resource = pool.findResource(url);
        if (resource == null) {
            throw new IOException(url + " not found.");
        }
        // Evaluates the resource against this container's own Global.
        return context.load(global, resource);
    }

    @Override
    @SuppressWarnings("unused")
    public Object loadWithNewGlobal(String url, Object... arguments) throws IOException {
        URL resource = pool.findResource(url);
        if (resource == null) {
            throw new IOException(url + " not found.");
        }
        // Unlike load, evaluates in a fresh Global and passes arguments to the script.
        return context.loadWithNewGlobal(resource, arguments);
    }

    /**
     * Return a description of a given object.
     * @param object prototyped object
     * @return the description
     */
    @Override
    @SuppressWarnings("unused")
    public String descriptionOf(Object object) {
        StringBuilder b = new StringBuilder();
        // object must be non-null: identityOf accepts null, but classOf calls getClass on it.
        int identity = identityOf(object);
        Class clazz = classOf(object);
        int clazzIdentity = identityOf(clazz);
        URL source = sourceOf(object);
        String value = object.toString();
        // Example: identity 255 and class identity 16 give "object ff [type p.C@10, from <code
        // source URL>]".
        b.append("object ")
                .append(Long.toHexString(identity))
                .append(" [type ")
                .append(clazz.getCanonicalName())
                .append('@')
                .append(Long.toHexString(clazzIdentity))
                .append(", from ")
                .append(source.toExternalForm())
                .append(']');
        // The toString text is appended after " --> " only when it does not already contain the
        // canonical class name, as the default Object.toString output does.
        if (!value.contains(clazz.getCanonicalName())) {
            b.append(" --> ").append(value);
        }
        return b.toString();
    }

    /**
     * Return URL of a given object.
     * @param object prototyped object
     * @return URL of object
     */
    @Override
    @SuppressWarnings("unused")
    public URL sourceOf(Object object) {
        try {
            // A class with no code source, such as one from the bootstrap loader, makes
            // getCodeSource return null, and the resulting exception surfaces as an Error.
            return object.getClass().getProtectionDomain().getCodeSource().getLocation();
        } catch (Throwable t) {
            //
            // Wrap any failure in an Error.
            //
            throw new Error(t);
        }
    }

    /**
     * Return Class of a given object.
     * @param object prototyped object
     * @return Class of given object
     */
    @Override
    @SuppressWarnings("unused")
    public Class classOf(Object object) {
        return object.getClass();
    }

    /**
     * Return identity of a given object.
     * @param object prototyped object
     * @return identity of given object
     */
    @Override
    public int identityOf(Object object) {
        // Uses the identity hash, ignoring any overridden hashCode.
        return System.identityHashCode(object);
    }

    //
    // private stuff
    //

    private Object getInternalModule() throws Exception {
        // Resolved on first use and cached afterwards; the __avatar global must hold a
        // Server.SecureHolder, which loads the internal module by its path.
        if (internalModule == null) {
            Server.SecureHolder avatarJS =
                    (Server.SecureHolder) globalMirror.get("__avatar");
            internalModule = avatarJS.require("org/glassfish/avatar/internal");
        }
        return internalModule;
    }
    /**
     * Count of one, released by startupCompleted or by the end of the container thread, whichever
     * comes first.
     */
    private final CountDownLatch startupCompleted = new CountDownLatch(1);

    // container
    private final String name;
    private final ScriptEngine engine;
    private final ScriptContext scriptContext;

    // Nashorn internals
    private final Context context;
    private final Global global;
    private final ScriptObjectMirror globalMirror;
    private final Invocable invocable;
    private final Loader loader;
    private final Logging logging;
    private final File workDir;
    private final ThreadPool threadPool;

    // arguments
    private final String[] arguments;
    private final ApplicationDescriptor descriptor;
    private final ServicePool pool;

    private final int index;
    private final boolean acceptsRequests;

    // startup configured fields
    private Server server;
    /**
     * Set by start on the container thread and null until then.
     */
    private EventLoop eventLoop;

    // set by start
    private ContainerCallback callback;
    /**
     * Non-null from start until shutdown clears it.
     */
    private Thread thread;
    /**
     * Any Throwable from building or running the server, rethrown wrapped by awaitStarted.
     */
    private Throwable startupFailure;

    // resolved lazily
    private Object internalModule;

    /**
     * Global names under which the constructor publishes the logger, the pool and this container.
     */
    public static final String LOGGER_GLOBAL_VAR = "logger";
    public static final String POOL_GLOBAL_VAR = "servicePool";
    public static final String CONTAINER_GLOBAL_VAR = "serviceContainer";
    /**
     * Event names posted by execute for a result and for a failure.
     */
    private static final String EXECUTE_EVENT = "avatar.execute";
    private static final String EXECUTE_EVENT_ERROR = "avatar.execute.error";
}
