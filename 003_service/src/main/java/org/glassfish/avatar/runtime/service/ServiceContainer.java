package org.glassfish.avatar.runtime.service;

import com.oracle.avatar.js.eventloop.Callback;

import java.io.IOException;
import java.net.URL;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;

/**
 * A script container: one script engine with its own event loop, serving requests.
 */
public interface ServiceContainer {

    /**
     * A piece of work run off the event loop by execute; its result goes to the callback.
     */
    @FunctionalInterface
    public interface Function {
        Object invoke() throws Exception;
    }

    void start(ContainerCallback callback) throws Exception;

    void awaitStarted() throws InterruptedException;

    boolean acceptsRequests();

    int currentLoad();

    void shutdown();

    ScriptEngine getScriptEngine();

    ScriptContext getScriptContext();

    ApplicationDescriptor getApplicationDescriptor();

    ServicePool getPool();

    void setThreadGlobal();

    void invoke(String name, Object... args);

    void submit(Runnable r);

    void execute(Function function, Callback callback);

    void postEvent(String name, Callback callback, Object... args);

    Object load(String url) throws IOException;

    Object loadWithNewGlobal(String url, Object... arguments) throws IOException;

    String descriptionOf(Object object);

    URL sourceOf(Object object);

    Class classOf(Object object);

    int identityOf(Object object);
}
