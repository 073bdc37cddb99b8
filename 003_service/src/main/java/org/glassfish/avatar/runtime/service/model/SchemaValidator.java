package org.glassfish.avatar.runtime.service.model;

import org.openjdk.nashorn.internal.runtime.ScriptFunction;
import org.openjdk.nashorn.internal.runtime.ScriptObject;

/**
 * Checks that the incoming objects are consistent with the schema
 */
public class SchemaValidator {

    // singleton pattern
    private static final SchemaValidator INSTANCE = new SchemaValidator();

    private SchemaValidator() {
    }

    public static SchemaValidator getInstance() {
        return INSTANCE;
    }

    /**
     * Only keys present on the instance are checked; declared properties missing from it are not
     * visited.
     */
    public void validate(ScriptObject instance, ScriptObject metadata) {
        ScriptObject schema = MetadataObject.getSchema(metadata);
        // Without a schema every instance passes.
        if (schema != null) {
            instance.keySet().forEach(pn -> {
                // id_ property is not required to be declared in the schema
                // The same applies to schema extension properties
                if (!"id_".equals(pn) && !pn.toString().startsWith("avatar$")) {
                    Object pvs = schema.get(pn);
                    if (pvs instanceof String) {
                        // plain datatype declarations need no further check
                    } else if (pvs instanceof ScriptObject) {
                        boolean primary = SchemaObject.getPropertyPrimary(pn.toString(), schema);
                        boolean nullable = SchemaObject.getPropertyNullable(pn.toString(), schema);
                        // Primary keys are required even when declared nullable.
                        if (!nullable || primary) {
                            Object pvi = instance.get(pn);
                            if (pvi == null || pvi == StoreHelper.undefined) {
                                // Both null and undefined are rejected.
                                throw new RuntimeException("Property '" + pn + "' cannot be null");
                            }
                        }
                    } else if (!(instance.get(pn) instanceof ScriptFunction)) {
                        // Undeclared properties are tolerated when the model has relations
                        if (!MetadataObject.hasRelations(metadata)) {
                            // Function-valued properties never reach this check, so methods need
                            // no declaration.
                            throw new RuntimeException("Property '" + pn + "' not defined in schema");
                        }
                    }
                }
            });
        }
    }

}
