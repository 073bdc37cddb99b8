/*
 * Stand-in for oracle.kv.KeyRange of the Oracle NoSQL Database client (no store server can be
 * had): a sub-range of keys for multiple-key operations; the callers pass none (null), so it has
 * no members.
 */
package oracle.kv;

public class KeyRange {

    private KeyRange() {
    }
}
