/*
 * Stand-in for oracle.kv.KVStoreFactory of the Oracle NoSQL Database client (no store server can
 * be had): opens the in-memory store of the configured name, made on first use and kept for the
 * life of the JVM, so every handle on one name sees the same data.
 */
package oracle.kv;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

public class KVStoreFactory {

    private KVStoreFactory() {
    }

    public static KVStore getStore(KVStoreConfig config) {
        return new KVStore(STORES.computeIfAbsent(config.getStoreName(), n -> new ConcurrentSkipListMap<>()));
    }

    private static final Map<String, ConcurrentSkipListMap<Key, Value>> STORES = new ConcurrentHashMap<>();
}
