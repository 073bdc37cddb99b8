/*
 * Stand-in for oracle.kv.ValueVersion of the Oracle NoSQL Database client (no store server can
 * be had): a value as read from the store.
 */
package oracle.kv;

public class ValueVersion {

    ValueVersion(Value value) {
        this.value = value;
    }

    public Value getValue() {
        return value;
    }

    private final Value value;
}
