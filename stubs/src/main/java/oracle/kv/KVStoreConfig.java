/*
 * Stand-in for oracle.kv.KVStoreConfig of the Oracle NoSQL Database client (no store server can
 * be had): the store name and helper hosts to open; only the name is used here.
 */
package oracle.kv;

public class KVStoreConfig {

    public KVStoreConfig(String storeName, String... helperHostPort) {
        this.storeName = storeName;
    }

    public String getStoreName() {
        return storeName;
    }

    private final String storeName;
}
