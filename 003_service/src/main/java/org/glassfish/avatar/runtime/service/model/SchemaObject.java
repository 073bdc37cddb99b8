/*
 * Static readers for a model schema, in which each property is declared either by a type-name
 * string or by an object holding type, primary, foreign and nullable entries. String declarations
 * carry no flags, so the flag readers give their defaults for them: primary false, foreign false,
 * nullable true.
 */
package org.glassfish.avatar.runtime.service.model;

import org.openjdk.nashorn.internal.runtime.ScriptObject;

/**
 * Schema Wrapper
 */
public class SchemaObject {

    private static final String TYPE = "type";
    private static final String PRIMARY = "primary";
    private static final String FOREIGN = "foreign";
    private static final String NULLABLE = "nullable";

    public static boolean hasProperty(String pname, ScriptObject schema) {
        // Only the undefined marker counts as missing, so a property whose declaration is null
        // still reports as present.
        return schema.get(pname) != StoreHelper.undefined;
    }

    public static String getPropertyType(String pname, ScriptObject schema) {
        // Handle the case of unspecified primary key
        if ("id_".equals(pname)) {
            // The fallback id_ key is typed string whether or not the schema mentions it.
            return "string";
        }
        Object pv = schema.get(pname);
        if (pv instanceof String) {
            return (String)pv;
        } else if (pv instanceof ScriptObject) {
            ScriptObject so = (ScriptObject)pv;
            return (String)so.get(TYPE);
        } else {
            // A declaration that is neither a string nor an object, such as an undeclared name,
            // gives null.
            return null;
        }
    }

    public static Boolean isPrimaryKey(String pname, ScriptObject schema) {
        Object pv = schema.get(pname);
        if (pv instanceof ScriptObject) {
            pv = ((ScriptObject)pv).get(PRIMARY);
            return (pv == null || pv == StoreHelper.undefined) ? false : (Boolean)pv;
        } else {
            return false;
        }
    }

    public static Boolean getPropertyPrimary(String pname, ScriptObject schema) {
        return getBooleanProperty(pname, schema, PRIMARY, false);
    }

    public static Boolean getPropertyNullable(String pname, ScriptObject schema) {
        return getBooleanProperty(pname, schema, NULLABLE, true);
    }

    public static Boolean getPropertyForeign(String pname, ScriptObject schema) {
        return getBooleanProperty(pname, schema, FOREIGN, false);
    }

    private static boolean getBooleanProperty(String pname, ScriptObject schema, String name, boolean def) {
        Object pv = schema.get(pname);
        if (pv instanceof ScriptObject) {
            pv = ((ScriptObject)pv).get(name);
            // A flag that is present but not a Boolean, such as the string "true", fails this cast
            // with ClassCastException.
            return (pv == null || pv == StoreHelper.undefined) ? def : (Boolean)pv;
        } else {
            return def;
        }
    }

}
