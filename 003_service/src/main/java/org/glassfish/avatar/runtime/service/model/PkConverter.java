/*
 * Collects primary-key values into a list, either copied in order from a script array or read from
 * those properties of a script object that the model schema marks as primary, in the schema's
 * property order.
 */
package org.glassfish.avatar.runtime.service.model;

import java.util.ArrayList;
import java.util.List;

import org.openjdk.nashorn.internal.objects.NativeArray;
import org.openjdk.nashorn.internal.runtime.ScriptObject;

public class PkConverter {

    // singleton pattern
    private static final PkConverter INSTANCE = new PkConverter();

    private PkConverter() {
    }

    public static PkConverter getInstance() {
        return INSTANCE;
    }

    public List<Object> arrayToPkList(Object aobj) {
        NativeArray array = (NativeArray)aobj;
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            list.add(array.get(i));
        }
        return list;
    }

    public List<Object> objectToPkList(ScriptObject so, ScriptObject metadata) {
        List<Object> list = new ArrayList<>();
        ScriptObject schema = MetadataObject.getSchema(metadata);
        schema.propertyIterator().forEachRemaining(k -> {
            if (SchemaObject.isPrimaryKey(k.toString(), schema)) {
                list.add(so.get(k));
            }
        });
        // With no primary key declared, the generated id_ property serves as the key, so {id_:
        // "a1"} yields ["a1"].
        if (list.isEmpty()) {
            list.add(so.get("id_"));
        }
        return list;
    }

}
