/*
 * Stand-in for oracle.kv.KVStore of the Oracle NoSQL Database client (no store server can be had):
 * a handle on one in-memory store, a map sorted by key; multiple-key operations take the parent
 * key and every key below it (same major path, minor path starting with the parent's).
 */
package oracle.kv;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;

public class KVStore {

    KVStore(ConcurrentSkipListMap<Key, Value> data) {
        this.data = data;
    }

    public void put(Key key, Value value) {
        data.put(key, value);
    }

    public ValueVersion get(Key key) {
        Value value = data.get(key);
        return value == null ? null : new ValueVersion(value);
    }

    public boolean delete(Key key) {
        return data.remove(key) != null;
    }

    public SortedMap<Key, ValueVersion> multiGet(Key parentKey, KeyRange subRange, Depth depth) {
        SortedMap<Key, ValueVersion> result = new TreeMap<>();
        for (Map.Entry<Key, Value> e : data.tailMap(parentKey).entrySet()) {
            if (!parentKey.isPrefix(e.getKey())) {
                break;
            }
            if (depth != Depth.DESCENDANTS_ONLY || !parentKey.equals(e.getKey())) {
                result.put(e.getKey(), new ValueVersion(e.getValue()));
            }
        }
        return result;
    }

    public int multiDelete(Key parentKey, KeyRange subRange, Depth depth) {
        int count = 0;
        for (Key key : multiGet(parentKey, subRange, depth).keySet()) {
            count += delete(key) ? 1 : 0;
        }
        return count;
    }

    public void close() {
    }

    private final ConcurrentSkipListMap<Key, Value> data;
}
