package org.glassfish.avatar.runtime.service.jpa;

import org.openjdk.nashorn.internal.runtime.Undefined;

final class JavaScriptUtil {

    private JavaScriptUtil() {
    }

    /**
     * True for Java null and for JS undefined, which ScriptObject.get returns for a missing property.
     */
    static boolean isNullOrUndefined(Object o) {
        return o == null || o instanceof Undefined;
    }
}
