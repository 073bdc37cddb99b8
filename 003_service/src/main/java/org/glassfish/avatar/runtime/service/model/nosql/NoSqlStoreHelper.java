/*
 * Implements the model store for Oracle NoSQL. Nearly every operation wraps its work in doAsync
 * with the success and error callbacks and an operation name, and forwards to a NoSqlStoreManager
 * along with the store handle. connect opens that handle and creates the model types; disconnect
 * closes it and clears it. Transactions only log a warning and complete with undefined, queries
 * are reported as errors, and no object support is claimed.
 */
package org.glassfish.avatar.runtime.service.model.nosql;

import com.oracle.avatar.js.eventloop.Callback;

import java.io.IOException;
import java.util.logging.Level;

import org.openjdk.nashorn.internal.objects.NativeArray;
import org.openjdk.nashorn.internal.runtime.ScriptObject;
import org.openjdk.nashorn.internal.runtime.ScriptRuntime;

import oracle.kv.KVStore;
import oracle.kv.KVStoreConfig;
import oracle.kv.KVStoreFactory;

import org.glassfish.avatar.runtime.service.ServiceContainer;
import org.glassfish.avatar.runtime.service.model.StoreHelper;
import org.glassfish.avatar.runtime.service.model.UserTransaction;
import org.glassfish.avatar.util.Log;

public class NoSqlStoreHelper extends StoreHelper {

    /**
     * Null until connect's task runs, and again after disconnect; the entity tasks read it when
     * they run, not when they are queued.
     */
    private KVStore store;
    /**
     * One manager per helper; it is handed the store on every call rather than keeping it.
     */
    private final NoSqlStoreManager manager = new NoSqlStoreManager();

    public NoSqlStoreHelper(ServiceContainer container, ScriptObject properties) {
        super(container);
    }

    @Override
    public void connect(String engine,
            ScriptObject properties,
            NativeArray modelNames,
            NativeArray modelMetadata,
            Callback cb, Callback ecb) throws IOException {
        doAsync(() -> {
            // Host and port default to localhost and 5000 when the settings leave them undefined.
            Object host = properties.get("host");
            if (host == ScriptRuntime.UNDEFINED) {
                host = "localhost";
            }
            Object port = properties.get("port");
            if (port == ScriptRuntime.UNDEFINED) {
                port = 5000;
            }

            // The database setting names the KV store and must be present. The helper host list
            // has one entry, such as "localhost:5000".
            String storeName = properties.get("database").toString();
            store = KVStoreFactory.getStore(new KVStoreConfig(
                    storeName, new String[]{host + ":" + port}));

            // Create the model types in the store
            manager.createTypes(modelMetadata, store);

            // Only a Boolean true triggers dropping. Dropping means deleting every instance of
            // each listed model, with no transaction, after the types have been created.
            boolean drop = Boolean.TRUE.equals(properties.get("dropTables"));
            if (drop) {
                for (int i = 0; i < modelNames.size(); i++) {
                    String model = modelNames.get(i).toString();
                    manager.deleteAllInstances(model, null, store);
                }
            }

            // The connect callback receives undefined, not the store.
            return ScriptRuntime.UNDEFINED;

        }, cb, ecb, "connect");
    }

    @Override
    public void disconnect(Callback cb, Callback ecb) {
        doAsync(() -> {
            // The null check lets a repeated disconnect, or one before connect, finish without
            // error and still reach the callback.
            if (store != null) {
                store.close();
                store = null;
            }
            return ScriptRuntime.UNDEFINED;
        }, cb, ecb, "disconnect");
    }

    /*
     * Transactions
     */
    @Override
    public void beginTx(Callback cb, Callback ecb) {
        // The warning is logged on the calling thread on every call; the task then completes
        // empty, so callers still get their callback.
        if (Log.willLog(Level.WARNING)) {
            Log.logWarning("Transactions not supported by NoSQL store");
        }
        doAsync(() -> {
            return ScriptRuntime.UNDEFINED;
        }, cb, ecb, "beginTx");
    }

    @Override
    public void commitTx(UserTransaction tx, Callback cb, Callback ecb) {
        // The transaction argument is not used; nothing is committed.
        if (Log.willLog(Level.WARNING)) {
            Log.logWarning("Transactions not supported by NoSQL store");
        }
        doAsync(() -> {
            return ScriptRuntime.UNDEFINED;
        }, cb, ecb, "commitTx");
    }

    @Override
    public void rollbackTx(UserTransaction tx, Callback cb, Callback ecb) {
        // The transaction argument is not used; nothing is rolled back.
        if (Log.willLog(Level.WARNING)) {
            Log.logWarning("Transactions not supported by NoSQL store");
        }
        doAsync(() -> {
            return ScriptRuntime.UNDEFINED;
        }, cb, ecb, "rollbackTx");
    }

    @Override
    public void createEntity(String name, Object obj, UserTransaction tx, Callback cb, Callback ecb) {
        doAsync(() -> {
            // Create, get and put pass the manager's result to the callback; the tx argument is
            // only handed on.
            return manager.createInstance(name, obj, tx, store);
        }, cb, ecb, "createEntity");
    }

    @Override
    public void getEntity(String name, Object obj, UserTransaction tx, Callback cb, Callback ecb) {
        doAsync(() -> {
            return manager.getInstance(name, obj, tx, store);
        }, cb, ecb, "getEntity");
    }

    @Override
    public void putEntity(String name, Object obj, UserTransaction tx, Callback cb, Callback ecb) {
        doAsync(() -> {
            return manager.putInstance(name, obj, tx, store);
        }, cb, ecb, "putEntity");
    }

    @Override
    public void deleteEntity(String name, Object obj, UserTransaction tx, Callback cb, Callback ecb) {
        doAsync(() -> {
            // Deletes discard any result and complete with undefined.
            manager.deleteInstance(name, obj, tx, store);
            return ScriptRuntime.UNDEFINED;
        }, cb, ecb, "deleteEntity");
    }

    @Override
    public void getAllEntities(String name, UserTransaction tx, Callback cb, Callback ecb) {
        doAsync(() -> {
            return manager.getAllInstances(name, tx, store);
        }, cb, ecb, "getAllEntities");
    }

    @Override
    public void deleteAllEntities(String name, UserTransaction tx, Callback cb, Callback ecb) {
        doAsync(() -> {
            manager.deleteAllInstances(name, tx, store);
            return ScriptRuntime.UNDEFINED;
        }, cb, ecb, "deleteAllEntities");
    }

    @Override
    public void queryEntities(String name, String query, UserTransaction tx, Callback cb, Callback ecb) {
        // Fails at once through the error callback, without going through doAsync.
        reportError(ecb, "queryEntities", "Queries not supported by NoSQL store");
    }

    @Override
    public void createChildEntity(String parent, Object p, String child, String childProp, Object c, UserTransaction tx, Callback cb, Callback ecb) {
        // Child operations name the parent type and instance, the child type, and the parent
        // property under which children are kept.
        doAsync(() -> {
            return manager.createChildInstance(parent, p, child, childProp, c, tx, store);
        }, cb, ecb, "createChildEntity");
    }

    @Override
    public void getChildEntity(String parent, Object p, String child, String childProp, Object id, UserTransaction tx, Callback cb, Callback ecb) {
        doAsync(() -> {
            return manager.getChildInstance(parent, p, child, childProp, id, tx, store);
        }, cb, ecb, "getChildEntity");
    }

    @Override
    public void putChildEntity(String parent, Object p, String child, String childProp, Object c, UserTransaction tx, Callback cb, Callback ecb) {
        doAsync(() -> {
            return manager.putChildInstance(parent, p, child, childProp, c, tx, store);
        }, cb, ecb, "putChildEntity");
    }

    @Override
    public void deleteChildEntity(String parent, Object p, String child, String childProp, Object id, UserTransaction tx, Callback cb, Callback ecb) {
        doAsync(() -> {
            manager.deleteChildInstance(parent, p, child, childProp, id, tx, store);
            return ScriptRuntime.UNDEFINED;
        }, cb, ecb, "deleteChildEntity");
    }

    @Override
    public void getAllChildEntities(String parent, Object p, String child, String childProp, UserTransaction tx, Callback cb, Callback ecb) {
        doAsync(() -> {
            return manager.getAllChildInstances(parent, p, child, childProp, tx, store);
        }, cb, ecb, "getAllChildEntities");
    }

    @Override
    public void deleteAllChildEntities(String parent, Object p, String child, String childProp, UserTransaction tx, Callback cb, Callback ecb) {
        doAsync(() -> {
            manager.deleteAllChildInstances(parent, p, child, childProp, tx, store);
            return ScriptRuntime.UNDEFINED;
        }, cb, ecb, "deleteAllChildEntities");
    }

    @Override
    public void getRelatedEntity(String type, Object obj, String propType, String prop, UserTransaction tx, Callback cb, Callback ecb) {
        doAsync(() -> {
            // Related-instance calls name the owning type and object, the related type, and the
            // property that links them.
            return manager.getRelatedInstance(type, obj, propType, prop, tx, store);
        }, cb, ecb, "getRelatedEntity");
    }

    @Override
    public void putRelatedEntity(String type, Object obj, String propType, String prop, Object value, UserTransaction tx, Callback cb, Callback ecb) {
        doAsync(() -> {
            return manager.putRelatedInstance(type, obj, propType, prop, value, tx, store);
        }, cb, ecb, "putRelatedEntity");
    }

    @Override
    public boolean hasObjectSupport(boolean schema) {
        // False for either value of schema.
        return false;
    }
}
