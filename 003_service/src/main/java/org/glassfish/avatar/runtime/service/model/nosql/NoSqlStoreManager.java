/*
 * Stores script objects as UTF-8 JSON values in an Oracle NoSQL KVStore and reads them back as
 * script objects. createTypes has to run first: it records each model's metadata in metas and its
 * primary property names in keysMap. Every later call uses those to turn an object or id into a
 * store key through IdToKeyMapper. Writes validate against the metadata when there is any, convert
 * through NoSqlDatatypeMapper, stringify and put. Reads parse the stored JSON and add an "id_"
 * taken from the key when the model has no primary properties. Child and related links are
 * "avatar$"-prefixed properties holding a key's string form.
 */
package org.glassfish.avatar.runtime.service.model.nosql;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.openjdk.nashorn.internal.objects.NativeArray;
import org.openjdk.nashorn.internal.runtime.ScriptObject;

import oracle.kv.Depth;
import oracle.kv.KVStore;
import oracle.kv.Key;
import oracle.kv.Value;
import oracle.kv.ValueVersion;

import org.glassfish.avatar.runtime.JSON;
import org.glassfish.avatar.runtime.service.model.MetadataObject;
import org.glassfish.avatar.runtime.service.model.ObjectIdGenerator;
import org.glassfish.avatar.runtime.service.model.SchemaObject;
import org.glassfish.avatar.runtime.service.model.SchemaValidator;
import org.glassfish.avatar.runtime.service.model.StoreHelper;
import org.glassfish.avatar.runtime.service.model.StoreManager;
import org.glassfish.avatar.runtime.service.model.UserTransaction;

public class NoSqlStoreManager extends StoreManager<KVStore> {

    final ObjectIdGenerator idGen = ObjectIdGenerator.getInstance();
    final NoSqlDatatypeMapper dtMapper
            = NoSqlDatatypeMapper.getInstance();
    final IdToKeyMapper idMapper = IdToKeyMapper.getInstance();
    /**
     * Model name to the names of its primary schema properties, in schema iteration order. An
     * empty list means the key is generated, and the id is shown to scripts as "id_" instead of
     * being stored. Most methods call isEmpty on the entry, so the model must be registered here
     * first.
     */
    final Map<String, List<String>> keysMap
            = new HashMap<>();

    /**
     * Model metadata by name, filled only by createTypes. A missing entry skips validation, and
     * the child methods read the foreign property names from it.
     */
    protected final Map<String, ScriptObject> metas = new HashMap<>();
    private final SchemaValidator validator = SchemaValidator.getInstance();

    public NoSqlStoreManager() {
    }

    /**
     * Registers every entry of metasArray by its metadata name. A second entry with the same name
     * replaces the first in both maps. Returns true unless createType throws.
     */
    @Override
    public boolean createTypes(final NativeArray metasArray,
            KVStore db) {
        metasArray.keySet().forEach((key) -> {

            ScriptObject metadata
                    = (ScriptObject) metasArray.get(key.toString());
            String name = MetadataObject.getName(metadata);
            createType(name, MetadataObject.getSchema(metadata), db);
            metas.put(name, metadata);
        });

        return true;
    }

    /**
     * Walks the schema's properties. String-valued ones are skipped, script-object-valued ones are
     * kept when SchemaObject marks them primary, and any other value aborts with a
     * RuntimeException. For example, a (string), b (object, primary) and c (object, not primary)
     * give keys [b]. A null schema gives an empty list, meaning generated keys.
     */
    private boolean createType(String name,
            ScriptObject schema, KVStore db) {
        List<String> keys = new ArrayList<>();
        if (schema != null) {
            schema.propertyIterator().forEachRemaining((propName) -> {
                Object pv = schema.get(propName);
                if (!(pv instanceof String)) {
                    if (pv instanceof ScriptObject) {
                        boolean primary = SchemaObject.getPropertyPrimary(propName.toString(), schema);
                        if (primary) {
                            keys.add(propName.toString());
                        }
                    } else {
                        throw new RuntimeException("Unable to create schema for model " + name);
                    }
                }

            });
        }
        keysMap.put(name, keys);
        return true;
    }

    /**
     * Validates the caller's object first, then converts it and derives the key from the converted
     * copy. The JSON is written before "id_" is added, so the generated id is never stored, only
     * returned.
     */
    @Override
    public ScriptObject createInstance(String name, Object obj, UserTransaction tx,
            KVStore db) {
        ScriptObject metadata
                = metas.get(name);
        if (metadata != null) {
            // validate incoming object
            validator.validate((ScriptObject) obj, metadata);
        }
        ScriptObject so = dtMapper.fromJs((ScriptObject) obj);
        List<String> keys = keysMap.get(name);
        Key key = idMapper.objToKey(name, so, keys);
        String json = JSON.stringify(so);
        try {
            db.put(key, Value.createValue(json.getBytes("utf-8")));
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }
        if (keys.isEmpty()) {
            // The id comes back from the key itself, so the caller learns the generated id of the
            // new record.
            so.addOwnProperty("id_", 0, idMapper.keyToId(key));
        }
        return dtMapper.toJs(so);
    }

    @Override
    public ScriptObject getInstance(String name, Object id, UserTransaction tx, KVStore db) {
        List<String> keys = keysMap.get(name);
        Key key = id instanceof Key ? (Key) id : idMapper.idToKey(name, id);
        ValueVersion vv = db.get(key);
        if (vv != null) {
            try {
                byte[] value = vv.getValue().getValue();
                ScriptObject so = (ScriptObject) JSON.parse(new String(value, "utf-8"));
                if (keys == null || keys.isEmpty()) {
                    so.addOwnProperty("id_", 0, idMapper.keyToId(key));
                }
                return dtMapper.toJs(so);
            } catch (UnsupportedEncodingException ex) {
                throw new RuntimeException(ex);
            }

        }
        return null;
    }

    /**
     * Same write path as createInstance, except that an incoming "id_" is stripped before
     * stringifying. For generated-key models the id lives only in the key, never in the stored
     * JSON. "id_" is added back after the put for the returned object.
     */
    @Override
    public ScriptObject putInstance(String name, Object obj, UserTransaction tx,
            KVStore db) {
        ScriptObject metadata
                = metas.get(name);
        if (metadata != null) {
            // validate incoming object
            validator.validate((ScriptObject) obj, metadata);
        }
        ScriptObject so = dtMapper.fromJs((ScriptObject) obj);
        List<String> keys = keysMap.get(name);
        // The key is derived while "id_" is still on the object.
        Key key = idMapper.objToKey(name, so, keys);
        // If db generated id, delete id_ from the store representation.
        if (keys.isEmpty()) {
            so.remove("id_", true);
        }
        try {

            String json = JSON.stringify(so);
            db.put(key, Value.createValue(json.getBytes("utf-8")));
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }

        if (keys.isEmpty()) {
            so.addOwnProperty("id_", 0, idMapper.keyToId(key));
        }
        return dtMapper.toJs(so);
    }

    @Override
    public void deleteInstance(String name, Object id, UserTransaction tx,
            KVStore db) {
        Key key = id instanceof Key ? (Key) id : idMapper.idToKey(name, id);
        db.delete(key);
    }

    @Override
    public Object getAllInstances(String name, UserTransaction tx, KVStore db) {
        List<String> keys = keysMap.get(name);
        Key key = Key.createKey(name);
        SortedMap<Key, ValueVersion> instances
                = db.multiGet(key, null, null);
        ArrayList<ScriptObject> array = new ArrayList<>();
        for (Map.Entry<Key, ValueVersion> entry : instances.entrySet()) {
            ValueVersion vv = entry.getValue();
            if (vv != null) {
                try {
                    byte[] value = vv.getValue().getValue();
                    ScriptObject so = (ScriptObject) JSON.parse(new String(value, "utf-8"));
                    if (keys.isEmpty()) {
                        so.addOwnProperty("id_", 0, idMapper.keyToId(entry.getKey()));
                    }
                    array.add(dtMapper.toJs(so));
                } catch (UnsupportedEncodingException ex) {
                    throw new RuntimeException(ex);
                }

            }
        }
        return NativeArray.construct(true, null, array.toArray());
    }

    @Override
    public void deleteAllInstances(String name, UserTransaction tx, KVStore db) {
        Key key = Key.createKey(name);
        // DESCENDANTS_ONLY removes the instances below the name key but not a record stored at the
        // name key itself.
        db.multiDelete(key, null, Depth.DESCENDANTS_ONLY);
    }

    @Override
    public Object queryInstances(String name, String query, UserTransaction tx,
            KVStore client) {
        throw new UnsupportedOperationException("This store does not support queries");
    }

    @Override
    public Object createChildInstance(String parent, Object parentObj,
            String child, String childProp, Object childObj, UserTransaction tx,
            KVStore db) {

        List<String> parentKeys = keysMap.get(parent);
        Key key = idMapper.objToKey(parent, (ScriptObject) parentObj, parentKeys);
        ScriptObject cso = (ScriptObject) childObj;
        // Store the parent key in the child under its foreign property.
        ScriptObject parentMeta = metas.get(parent);
        String foreign = "avatar$" + MetadataObject.getChildForeign(parentMeta, childProp);
        cso.addOwnProperty(foreign, 0, key.toString());

        return putInstance(child, childObj, tx, db);
    }

    @Override
    public Object getChildInstance(String parent, Object parentObj, String child,
            String childProp, Object id, UserTransaction tx,
            KVStore db) {
        ScriptObject childEntity = getInstance(child, id, tx, db);
        if (childEntity != null) {
            // The child belongs to the parent only if its foreign property holds the parent key.
            Key key = idMapper.objToKey(parent, (ScriptObject) parentObj, keysMap.get(parent));
            String foreign
                    = "avatar$" + MetadataObject.getChildForeign(metas.get(parent), childProp);
            if (key.toString().equals(childEntity.get(foreign))) {
                return childEntity;
            }

        }
        return null;
    }

    @Override
    public Object putChildInstance(String parent, Object parentObj, String child,
            String childProp, Object childObj, UserTransaction tx,
            KVStore db) {

        // The child's own key is passed as the id, so getInstance uses it without idToKey. An
        // update happens only if a child already stored there belongs to this parent; otherwise
        // nothing is written and null is returned.
        ScriptObject childEntity = (ScriptObject) getChildInstance(parent, parentObj,
                child, childProp, idMapper.objToKey(child, (ScriptObject) childObj, keysMap.get(child)), tx, db);
        if (childEntity != null) {
            Key key = idMapper.objToKey(parent, (ScriptObject) parentObj, keysMap.get(parent));
            // Store the parent key in the child instance.
            String foreign
                    = "avatar$" + MetadataObject.getChildForeign(metas.get(parent), childProp);
            ((ScriptObject) childObj).addOwnProperty(foreign, 0, key.toString());

            return putInstance(child, childObj, tx, db);
        }
        return null;
    }

    @Override
    public void deleteChildInstance(String parent, Object parentObj,
            String child, String childProp, Object id, UserTransaction tx,
            KVStore db) {
        ScriptObject childEntity = (ScriptObject) getChildInstance(parent, parentObj, child, childProp, id, tx, db);
        if (childEntity != null) {
            Key key = idMapper.idToKey(child, id);
            db.delete(key);
        }
    }

    @Override
    public Object getAllChildInstances(String parent, Object parentObj,
            String child, String childProp, UserTransaction tx, KVStore db) {
        List<String> parentKeys = keysMap.get(parent);
        String parentKey = idMapper.objToKey(parent, (ScriptObject) parentObj, parentKeys).toString();
        ScriptObject parentMeta = metas.get(parent);
        String foreignKey = MetadataObject.getChildForeign(parentMeta, childProp);
        List<String> childKeys = keysMap.get(child);
        Key childKey = Key.createKey(child);
        SortedMap<Key, ValueVersion> instances
                = db.multiGet(childKey, null, null);
        ArrayList<ScriptObject> array = new ArrayList<>();
        for (Map.Entry<Key, ValueVersion> entry : instances.entrySet()) {
            ValueVersion vv = entry.getValue();
            if (vv != null) {
                try {
                    byte[] value = vv.getValue().getValue();
                    ScriptObject so = (ScriptObject) JSON.parse(new String(value, "utf-8"));

                    String foreign = "avatar$" + foreignKey;
                    if (parentKey.equals(so.get(foreign))) {
                        if (childKeys.isEmpty()) {
                            so.addOwnProperty("id_", 0, idMapper.keyToId(entry.getKey()));
                        }
                        array.add(dtMapper.toJs(so));
                    }
                } catch (UnsupportedEncodingException ex) {
                    throw new RuntimeException(ex);
                }

            }
        }
        return NativeArray.construct(true, null, array.toArray());
    }

    @Override
    public void deleteAllChildInstances(String parent, Object parentObj,
            String child, String childProp, UserTransaction tx,
            KVStore db) {
        List<String> parentKeys = keysMap.get(parent);
        String parentKey = idMapper.objToKey(parent, (ScriptObject) parentObj, parentKeys).toString();
        ScriptObject parentMeta = metas.get(parent);
        String foreignKey = MetadataObject.getChildForeign(parentMeta, childProp);
        Key childKey = Key.createKey(child);
        SortedMap<Key, ValueVersion> instances
                = db.multiGet(childKey, null, null);
        for (Map.Entry<Key, ValueVersion> entry : instances.entrySet()) {
            ValueVersion vv = entry.getValue();
            if (vv != null) {
                try {
                    byte[] value = vv.getValue().getValue();
                    ScriptObject so = (ScriptObject) JSON.parse(new String(value, "utf-8"));

                    String foreign = "avatar$" + foreignKey;
                    if (parentKey.equals(so.get(foreign))) {
                        // Remove it.
                        db.delete(entry.getKey());
                    }
                } catch (UnsupportedEncodingException ex) {
                    throw new RuntimeException(ex);
                }

            }
        }
    }

    @Override
    public ScriptObject getRelatedInstance(String type, Object obj,
            String propType, String prop, UserTransaction tx,
            KVStore db) {
        List<String> keys = keysMap.get(type);
        Key key = idMapper.objToKey(type, (ScriptObject) obj, keys);
        ValueVersion vv = db.get(key);
        if (vv != null) {
            try {
                byte[] value = vv.getValue().getValue();
                ScriptObject so = (ScriptObject) JSON.parse(new String(value, "utf-8"));
                Object other = so.get("avatar$" + prop);
                if (other == null || other == StoreHelper.undefined) {
                    return null;
                }
                String otherKey = Key.fromString((String) other).getMinorPath().get(0);
                return getInstance(propType, otherKey, tx, db);
            } catch (UnsupportedEncodingException ex) {
                throw new RuntimeException(ex);
            }
        }
        return null;
    }

    @Override
    public ScriptObject putRelatedInstance(String type, Object obj,
            String propType, String prop, Object value,
            UserTransaction tx, KVStore db) {
        List<String> keys = keysMap.get(propType);
        Key key = idMapper.objToKey(propType, (ScriptObject) value, keys);
        ScriptObject so = (ScriptObject) obj;
        so.addOwnProperty("avatar$" + prop, 0, key == null ? null : key.toString());
        return putInstance(type, so, tx, db);
    }

    /**
     * This store keeps no transactions. The tx argument of every other method is only passed
     * along, never read, so each put and delete takes effect on its own.
     */
    @Override
    public UserTransaction beginTx(KVStore client) {
        throw new InternalError("Should not be called!");
    }

    @Override
    public void commitTx(UserTransaction tx, KVStore client) {
        throw new InternalError("Should not be called!");
    }

    @Override
    public void rollbackTx(UserTransaction tx, KVStore client) {
        throw new InternalError("Should not be called!");
    }
}
