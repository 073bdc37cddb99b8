package org.glassfish.avatar.runtime;

import org.openjdk.nashorn.internal.objects.NativeJSON;
import org.openjdk.nashorn.internal.runtime.Context;
import org.openjdk.nashorn.internal.runtime.ScriptRuntime;

/**
 * The script JSON object for Java code: parse and stringify with the global of the calling
 * thread, which must have one set.
 */
public class JSON {

    private JSON() {
    }

    public static Object parse(String text) {
        return NativeJSON.parse(Context.getGlobal(), text, ScriptRuntime.UNDEFINED);
    }

    /**
     * Returns null for a value JSON cannot represent (undefined, a function).
     */
    public static String stringify(Object value) {
        Object json = NativeJSON.stringify(Context.getGlobal(), value, ScriptRuntime.UNDEFINED, ScriptRuntime.UNDEFINED);
        return json == ScriptRuntime.UNDEFINED ? null : json.toString();
    }

}
