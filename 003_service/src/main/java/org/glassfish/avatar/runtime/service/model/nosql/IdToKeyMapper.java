/*
 * Maps model ids to Oracle NoSQL keys and back. A key's major path is the model name and its minor
 * path holds the id parts, one string per part. keyToId rebuilds the id from that minor path only.
 * The single shared instance is created on the first getInstance call.
 */
package org.glassfish.avatar.runtime.service.model.nosql;

import java.util.ArrayList;
import java.util.List;

import org.openjdk.nashorn.internal.objects.NativeArray;
import org.openjdk.nashorn.internal.runtime.ScriptObject;

import oracle.kv.Key;

import org.glassfish.avatar.runtime.service.model.ObjectIdGenerator;

public class IdToKeyMapper {

    /**
     * Supplies a new id when an object has neither declared primary keys nor an id_ property.
     */
    final ObjectIdGenerator idGen = ObjectIdGenerator.getInstance();
    private static IdToKeyMapper INSTANCE = null;

    public static IdToKeyMapper getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new IdToKeyMapper();
        }
        return INSTANCE;
    }

    private IdToKeyMapper() {
    }

    /**
     * Convert id to key, where id could be an array of keys (composite PK)
     */
    public Key idToKey(String name, Object id) {
        List<String> list = new ArrayList<>();
        // A String id becomes a one-part path. Any other value is cast to NativeArray for a
        // composite key, so another type throws ClassCastException. Example: ["a", 7] gives the
        // minor path [a, 7].
        if (id instanceof String) {
            list.add((String) id);
        } else {
            NativeArray array = (NativeArray) id;
            for (int i = 0; i < array.size(); i++) {
                list.add(array.get(i).toString());
            }
        }
        return Key.createKey(name, list);
    }

    public Key objToKey(String name, ScriptObject so, List<String> primaryKeys) {
        if (so == null) {
            return null;
        }
        List<String> values = new ArrayList<>();
        // With no declared primary keys, an existing id_ is used, or else a freshly generated id.
        // Otherwise there is one path part per primary key, taken in list order from the object's
        // properties.
        if (primaryKeys.isEmpty()) {
            values.add(so.containsKey("id_") ? so.get("id_").toString() : idGen.nextId());
        } else {
            primaryKeys.stream().forEach(k -> {
                values.add(so.get(k).toString());
            });
        }
        return Key.createKey(name, values);
    }

    /**
     * Joins the minor path with "/": [a, 7] gives "a/7", a one-part path gives that part
     * unchanged, and an empty path gives "".
     */
    public String keyToId(Key key) {
        StringBuffer sb = new StringBuffer();
        List<String> minorPath = key.getMinorPath();
        for (int i = 0; i < minorPath.size(); i++) {
            if (i > 0) {
                sb.append("/");
            }
            sb.append(minorPath.get(i));
        }
        return sb.toString();
    }

}
