/*
 * Looks up the Java class for a schema type name through Datatype.
 */
package org.glassfish.avatar.runtime.service.model;

/**
 * Converts avatar datatypes to java classes
 */
public class SqlDatatypeConverter {

    // singleton pattern
    private static final SqlDatatypeConverter INSTANCE = new SqlDatatypeConverter();

    private SqlDatatypeConverter() {
    }

    public static SqlDatatypeConverter getInstance() {
        return INSTANCE;
    }

    protected Class<?> typeToClass(String type) {
        // Upper-casing lets "date" select DATE and so Calendar; an unknown name makes valueOf
        // throw IllegalArgumentException.
        Datatype dt = Datatype.valueOf(type.toUpperCase());
        return dt.toClass();
    }

}
