/*
 * Declares the blocking counterparts of the store helper's operations for a store reached through
 * a client of type C, which every method takes as its last argument. These methods take no
 * callbacks and return their result directly, or nothing for deletions, commit and rollback. When
 * such a call runs inside the helper's doAsync, a thrown exception becomes the error event and the
 * return value the success event. beginTx creates the UserTransaction that the entity methods,
 * commitTx and rollbackTx then receive.
 */
package org.glassfish.avatar.runtime.service.model;

import org.openjdk.nashorn.internal.objects.NativeArray;

/**
 * Carries out the entity operations of a store helper on the store's client C. Instances are
 * script objects, ids are a key value or an array of them (composite keys).
 */
public abstract class StoreManager<C> {

    /**
     * Receives the whole metadata array at once and answers with a boolean rather than a script
     * value.
     */
    public abstract boolean createTypes(NativeArray metasArray, C client);

    public abstract Object createInstance(String name, Object obj, UserTransaction tx, C client);

    /**
     * The id is either a single key value or an array of values for a composite key.
     */
    public abstract Object getInstance(String name, Object id, UserTransaction tx, C client);

    public abstract Object putInstance(String name, Object obj, UserTransaction tx, C client);

    public abstract void deleteInstance(String name, Object id, UserTransaction tx, C client);

    public abstract Object getAllInstances(String name, UserTransaction tx, C client);

    public abstract void deleteAllInstances(String name, UserTransaction tx, C client);

    public abstract Object queryInstances(String name, String query, UserTransaction tx, C client);

    public abstract Object createChildInstance(String parent, Object parentObj, String child,
            String childProp, Object childObj, UserTransaction tx, C client);

    public abstract Object getChildInstance(String parent, Object parentObj, String child,
            String childProp, Object id, UserTransaction tx, C client);

    public abstract Object putChildInstance(String parent, Object parentObj, String child,
            String childProp, Object childObj, UserTransaction tx, C client);

    public abstract void deleteChildInstance(String parent, Object parentObj, String child,
            String childProp, Object id, UserTransaction tx, C client);

    public abstract Object getAllChildInstances(String parent, Object parentObj, String child,
            String childProp, UserTransaction tx, C client);

    public abstract void deleteAllChildInstances(String parent, Object parentObj, String child,
            String childProp, UserTransaction tx, C client);

    public abstract Object getRelatedInstance(String type, Object obj, String propType,
            String prop, UserTransaction tx, C client);

    public abstract Object putRelatedInstance(String type, Object obj, String propType,
            String prop, Object value, UserTransaction tx, C client);

    /**
     * The returned transaction must be passed back to commitTx or rollbackTx on the same client to
     * end it.
     */
    public abstract UserTransaction beginTx(C client);

    public abstract void commitTx(UserTransaction tx, C client);

    public abstract void rollbackTx(UserTransaction tx, C client);

}
