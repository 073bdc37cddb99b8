/*
 * Stand-in for oracle.kv.Value of the Oracle NoSQL Database client (no store server can be had):
 * the bytes stored under a key.
 */
package oracle.kv;

public class Value {

    private Value(byte[] value) {
        this.value = value;
    }

    public static Value createValue(byte[] value) {
        return new Value(value.clone());
    }

    public byte[] getValue() {
        return value;
    }

    private final byte[] value;
}
