/*
 * Converts Date values in script objects to and from a string form the NoSQL store holds. fromJs
 * replaces each Date, at any depth, with "avatar$" followed by its time value. toJs turns such
 * strings back into Dates. Both walk nested objects recursively, change the object in place and
 * return that same object.
 */
package org.glassfish.avatar.runtime.service.model.nosql;

import org.openjdk.nashorn.internal.objects.NativeDate;
import org.openjdk.nashorn.internal.runtime.ScriptObject;

public class NoSqlDatatypeMapper {

    private static NoSqlDatatypeMapper INSTANCE = null;

    public static NoSqlDatatypeMapper getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new NoSqlDatatypeMapper();
        }
        return INSTANCE;
    }

    private NoSqlDatatypeMapper() {
    }

    public ScriptObject fromJs(ScriptObject object) {
        object.keySet().forEach(p -> {
            Object value = object.get(p);
            if (value instanceof NativeDate) {
                // The Date is replaced by a string, with avatar$ as the marker that toJs looks
                // for.
                object.put(p, "avatar$" + NativeDate.getTime(value), true);
            } else if (value instanceof ScriptObject) {
                fromJs((ScriptObject) value);
            }
        });
        return object;
    }

    public ScriptObject toJs(ScriptObject object) {
        object.keySet().forEach(p -> {
            String ps = p.toString();
            // Properties whose own names carry the avatar$ prefix get their flags changed to 3
            // before the value is read.
            if (ps.startsWith("avatar$")) {
                object.modifyOwnProperty(object.getProperty(ps), 3);
            }
            Object value = object.get(p);
            if (value instanceof String && ((String)value).startsWith("avatar$")) {
                String time = ((String)value).substring("avatar$".length());
                // A new Date is built first and then given the stored time; a suffix that is not a
                // number makes parseDouble throw NumberFormatException.
                NativeDate ndate = (NativeDate) NativeDate.construct(true, null);
                NativeDate.setTime(ndate, Double.parseDouble(time));
                object.put(ps, ndate, true);
            } else if (value instanceof ScriptObject) {
                toJs((ScriptObject) value);
            }
        });
        return object;
    }
}
