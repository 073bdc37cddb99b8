package org.glassfish.avatar.runtime.service.model;

import org.openjdk.nashorn.internal.objects.NativeArray;
import org.openjdk.nashorn.internal.runtime.ScriptObject;

/**
 * Metadata Wrapper
 */
public class MetadataObject {

    /**
     * Property names read from the script-side model metadata object.
     */
    private static final String NAME = "name";
    private static final String SCHEMA = "schema";
    private static final String MODEL_NAME = "modelName";
    private static final String ONE_TO_ONE = "oneToOne";
    private static final String ONE_TO_MANY = "oneToMany";
    private static final String MANY_TO_ONE = "manyToOne";
    private static final String MANY_TO_MANY = "manyToMany";

    public static String getName(ScriptObject metadata) {
        return getStringProperty(metadata, NAME);
    }

    public static String getModelName(ScriptObject metadata) {
        return getStringProperty(metadata, MODEL_NAME);
    }

    public static ScriptObject getSchema(ScriptObject metadata) {
        return getObjectProperty(metadata, SCHEMA);
    }

    public static NativeArray getOneToOne(ScriptObject metadata) {
        return getArrayProperty(metadata, ONE_TO_ONE);
    }

    public static NativeArray getOneToMany(ScriptObject metadata) {
        return getArrayProperty(metadata, ONE_TO_MANY);
    }

    public static NativeArray getManyToOne(ScriptObject metadata) {
        return getArrayProperty(metadata, MANY_TO_ONE);
    }

    public static NativeArray getManyToMany(ScriptObject metadata) {
        return getArrayProperty(metadata, MANY_TO_MANY);
    }

    public static boolean hasRelations(ScriptObject metadata) {
        // Each getter returns null for an absent key, so all four relation arrays must be present
        // or size() throws NullPointerException.
        return getOneToMany(metadata).size() > 0 || getManyToOne(metadata).size() > 0 ||
                getManyToMany(metadata).size() > 0 || getOneToOne(metadata).size() > 0;
    }

    /**
     * Returns the name of the join column attached to the child
     * @param metadata The metadata object
     * @param childProp The property name of the child that is used in the relation
     * @return the foreign property name
     * @throws IllegalArgumentException if no relation uses the property
     */
    public static String getChildForeign(ScriptObject metadata, String childProp) {
        NativeArray oneToMany = getOneToMany(metadata);
        // Entries are scanned in key order and the first whose properties.as matches wins, so
        // duplicate 'as' names resolve to the earliest entry.
        for (Object key : oneToMany.keySet()) {
            ScriptObject rel = (ScriptObject)oneToMany.get(key.toString());
            ScriptObject properties = (ScriptObject)rel.get("properties");
            // Calling equals on childProp lets an entry without 'as' simply not match.
            if (childProp.equals(properties.get("as"))) {
                return (String)properties.get("foreign");
            }
        }
        throw new IllegalArgumentException("Unable to find 'as' key");
    }

    /**
     * Returns the name of the join column of a one-to-one relation
     *
     * @param metadata the metadata object
     * @param prop the property name that is used in the relation
     * @return the foreign property name
     * @throws IllegalArgumentException if no relation uses the property
     */
    public static String getRelatedForeign(ScriptObject metadata, String prop) {
        // Same lookup as getChildForeign, but over the oneToOne relations.
        NativeArray oneToOne = getOneToOne(metadata);
        for (Object key : oneToOne.keySet()) {
            ScriptObject rel = (ScriptObject)oneToOne.get(key.toString());
            ScriptObject properties = (ScriptObject)rel.get("properties");
            if (prop.equals(properties.get("as"))) {
                return (String)properties.get("foreign");
            }
        }
        throw new IllegalArgumentException("Unable to find 'as' key");
    }

    private static ScriptObject getObjectProperty(ScriptObject obj, String pname) {
        Object pv = obj.get(pname);
        // JavaScript undefined and null both read as absent; a value of another type fails the
        // cast with ClassCastException.
        return (pv == null || pv == StoreHelper.undefined) ? null : (ScriptObject)pv;
    }

    private static String getStringProperty(ScriptObject obj, String pname) {
        Object pv = obj.get(pname);
        return (pv == null || pv == StoreHelper.undefined) ? null : (String)pv;
    }

    private static NativeArray getArrayProperty(ScriptObject obj, String pname) {
        Object pv = obj.get(pname);
        return (pv == null || pv == StoreHelper.undefined) ? null : (NativeArray)pv;
    }

}
