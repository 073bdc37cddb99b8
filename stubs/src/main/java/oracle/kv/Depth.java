/*
 * Stand-in for oracle.kv.Depth of the Oracle NoSQL Database client (no store server can be had):
 * which keys below a parent key a multiple-key operation covers.
 */
package oracle.kv;

public enum Depth {
    DESCENDANTS_ONLY
}
