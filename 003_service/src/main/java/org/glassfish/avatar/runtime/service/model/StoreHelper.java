/*
 * Declares the asynchronous store operations that service scripts call, from connecting and
 * transactions to entity, child-entity and related-entity access, each taking a success callback
 * cb and an error callback ecb. Subclasses implement them and can hand their blocking work to
 * doAsync, which runs it through the shared container and turns its return value or thrown failure
 * into exactly one event. reportError builds the error event and can also be called on its own.
 */
package org.glassfish.avatar.runtime.service.model;

import com.oracle.avatar.js.eventloop.Callback;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.openjdk.nashorn.internal.objects.NativeArray;
import org.openjdk.nashorn.internal.runtime.ScriptObject;
import org.openjdk.nashorn.internal.runtime.Undefined;

import org.glassfish.avatar.runtime.service.ServiceContainer;

/**
 * A data store as the service scripts see it. Every operation runs off the event loop and
 * answers through events: cb gets "avatar.store.<op>" with the result as its one argument, ecb
 * gets "avatar.store.<op>.error" with the error message.
 */
public abstract class StoreHelper {

    /**
     * The script engine's undefined value, held in one static field so subclasses can compare
     * script values with it by identity or return it.
     */
    public static final Object undefined = Undefined.getUndefined();

    /**
     * For op "getEntity" the success event is "avatar.store.getEntity" and the failure event is
     * "avatar.store.getEntity.error".
     */
    private static final String EVENT_PREFIX = "avatar.store.";

    /**
     * Used both to run work and to post events, so every callback of a helper goes through this
     * one container.
     */
    protected final ServiceContainer container;

    public StoreHelper(ServiceContainer container) {
        this.container = container;
    }

    /**
     * Runs work on a worker thread of the container, which has the script global set, and posts
     * its result to cb, or its failure to ecb.
     */
    protected void doAsync(Callable<Object> work, Callback cb, Callback ecb, String op) {
        // The submitted task never throws: each run of work ends in one success event or one error
        // event, never both.
        container.submit(() -> {
            Object result;
            try {
                result = work.call();
            } catch (Throwable t) {
                // Throwable is caught, so errors as well as exceptions reach ecb. A failure with
                // no message, such as a bare NullPointerException, is reported by its toString,
                // "java.lang.NullPointerException", so the message is never null.
                reportError(ecb, op, t.getMessage() != null ? t.getMessage() : t.toString());
                // Returning here keeps the success event from also being posted.
                return;
            }
            // The result is passed to postEvent as is, null included, so cb gets exactly what work
            // returned.
            container.postEvent(EVENT_PREFIX + op, cb, result);
        });
    }

    /**
     * Subclasses can call this directly for failures they detect outside doAsync.
     */
    protected void reportError(Callback ecb, String op, String msg) {
        container.postEvent(EVENT_PREFIX + op + ".error", ecb, msg);
    }

    /**
     * Only connect declares IOException, so a subclass may fail here by throwing to the caller
     * instead of answering through ecb.
     */
    public abstract void connect(String engine, ScriptObject properties, NativeArray modelNames,
            NativeArray modelMetadata, Callback cb, Callback ecb) throws IOException;

    public abstract void disconnect(Callback cb, Callback ecb);

    public abstract void beginTx(Callback cb, Callback ecb);

    public abstract void commitTx(UserTransaction tx, Callback cb, Callback ecb);

    public abstract void rollbackTx(UserTransaction tx, Callback cb, Callback ecb);

    public abstract void createEntity(String name, Object obj, UserTransaction tx, Callback cb, Callback ecb);

    public abstract void getEntity(String name, Object obj, UserTransaction tx, Callback cb, Callback ecb);

    public abstract void putEntity(String name, Object obj, UserTransaction tx, Callback cb, Callback ecb);

    public abstract void deleteEntity(String name, Object obj, UserTransaction tx, Callback cb, Callback ecb);

    public abstract void getAllEntities(String name, UserTransaction tx, Callback cb, Callback ecb);

    public abstract void deleteAllEntities(String name, UserTransaction tx, Callback cb, Callback ecb);

    public abstract void queryEntities(String name, String query, UserTransaction tx, Callback cb, Callback ecb);

    public abstract void createChildEntity(String parent, Object p, String child, String childProp, Object c,
            UserTransaction tx, Callback cb, Callback ecb);

    public abstract void getChildEntity(String parent, Object p, String child, String childProp, Object id,
            UserTransaction tx, Callback cb, Callback ecb);

    public abstract void putChildEntity(String parent, Object p, String child, String childProp, Object c,
            UserTransaction tx, Callback cb, Callback ecb);

    public abstract void deleteChildEntity(String parent, Object p, String child, String childProp, Object id,
            UserTransaction tx, Callback cb, Callback ecb);

    public abstract void getAllChildEntities(String parent, Object p, String child, String childProp,
            UserTransaction tx, Callback cb, Callback ecb);

    public abstract void deleteAllChildEntities(String parent, Object p, String child, String childProp,
            UserTransaction tx, Callback cb, Callback ecb);

    public abstract void getRelatedEntity(String type, Object obj, String propType, String prop,
            UserTransaction tx, Callback cb, Callback ecb);

    public abstract void putRelatedEntity(String type, Object obj, String propType, String prop, Object value,
            UserTransaction tx, Callback cb, Callback ecb);

    public abstract boolean hasObjectSupport(boolean schema);

}
