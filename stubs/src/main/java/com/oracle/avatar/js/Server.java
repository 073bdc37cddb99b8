/*
 * Stand-in for com.oracle.avatar.js.Server of the Node-style script runtime (not served by any
 * registry): runs the bootstrap scripts named by its arguments in a script context, then its
 * event loop until closed; modules are CommonJS scripts <id>.js found through the Loader.
 */
package com.oracle.avatar.js;

import com.oracle.avatar.js.eventloop.EventLoop;
import com.oracle.avatar.js.eventloop.ThreadPool;
import com.oracle.avatar.js.log.Logging;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

public class Server {

    /**
     * The runtime's handle in the script global __avatar.
     */
    public class SecureHolder {

        public Object require(String id) throws Exception {
            Object exports = modules.get(id);
            if (exports == null) {
                ScriptObjectMirror function = (ScriptObjectMirror) eval(id + ".js",
                        "(function (exports, module, require) {", "\n})");
                ScriptObjectMirror module = (ScriptObjectMirror) engine.eval("({ exports: {} })", context);
                Object require = engine.eval("(function (id) { return __avatar.require(id); })", context);
                function.call(null, module.get("exports"), module, require);
                exports = module.get("exports");
                modules.put(id, exports);
            }
            return exports;
        }
    }

    /**
     * Only the engine, loader and context are kept, and the event loop is built here on the given
     * thread pool. The logging, working directory, index, tracer, admin listener and exit-on-close
     * arguments are ignored in this stub, although the runtime's own Server takes them into its
     * setup.
     */
    public Server(ScriptEngine engine, Loader loader, Logging logging, String workDir, ScriptContext context,
            int index, ThreadPool threadPool, Object tracer, Object adminListener, boolean exitOnClose) {
        this.engine = engine;
        this.loader = loader;
        this.context = context;
        this.eventLoop = new EventLoop(threadPool);
    }

    public EventLoop eventLoop() {
        return eventLoop;
    }

    public void run(String[] args) throws Exception {
        context.getBindings(ScriptContext.ENGINE_SCOPE).put("__avatar", new SecureHolder());
        for (String script : args) {
            eval(script, "", "");
        }
        eventLoop.run();
    }

    public void close() {
        eventLoop.stop();
    }

    private Object eval(String name, String prefix, String suffix) throws Exception {
        URL url = loader.getResource(name);
        if (url == null) {
            throw new FileNotFoundException(name);
        }
        String text;
        try (InputStream in = url.openStream()) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Bindings bindings = context.getBindings(ScriptContext.ENGINE_SCOPE);
        bindings.put(ScriptEngine.FILENAME, name);
        try {
            return engine.eval(prefix + text + suffix, context);
        } finally {
            bindings.remove(ScriptEngine.FILENAME);
        }
    }

    private final ScriptEngine engine;
    private final Loader loader;
    private final ScriptContext context;
    private final EventLoop eventLoop;
    private final Map<String, Object> modules = new HashMap<>();
}
