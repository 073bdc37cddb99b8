/*
 * Builds the JPA connection properties for a MySQL model store from the script's settings object,
 * and returns the MySQL values for the default port, the URL parameter separator and the
 * create-database parameter that the base class declares. The JDBC URL itself comes from buildUrl,
 * which this class does not override.
 */
package org.glassfish.avatar.runtime.service.model.mysql;

import java.util.Properties;

import org.openjdk.nashorn.internal.runtime.ScriptObject;
import org.openjdk.nashorn.internal.runtime.ScriptRuntime;

import org.glassfish.avatar.runtime.service.model.PropertyBuilder;

public class MySqlPropertyBuilder extends PropertyBuilder {

    public MySqlPropertyBuilder(String engine) {
        super(engine);
    }

    @Override
    public Properties buildJpaProps(ScriptObject so) {
        Properties props = new Properties();
        props.put("javax.persistence.jdbc.url", buildUrl(so));
        // A username or password is set only when the key exists and is not JavaScript undefined;
        // otherwise the JPA property is left out altogether.
        if (so.containsKey("username")
                && so.get("username") != ScriptRuntime.UNDEFINED)
            props.put("javax.persistence.jdbc.user", so.get("username"));
        if (so.containsKey("password")
                && so.get("password") != ScriptRuntime.UNDEFINED)
            props.put("javax.persistence.jdbc.password", so.get("password"));
        props.put("javax.persistence.jdbc.driver", "com.mysql.jdbc.Driver");
        // Connector/J 8 would find a model's table in any database and so skip creating it
        props.put("eclipselink.jdbc.property.nullDatabaseMeansCurrent", "true");
        // Only a real Boolean true drops tables: a missing setting, or the string "true", makes
        // equals return false, so the result is create-tables.
        boolean drop = Boolean.TRUE.equals(so.get("dropTables"));
        props.put("eclipselink.ddl-generation", drop ? "drop-and-create-tables" : "create-tables");
        return props;
    }

    @Override
    public String getDefaultPort() {
        return "3306";
    }

    @Override
    public String getParamsSeparator() {
        return "?";
    }

    @Override
    public String getCreateParam() {
        return "createDatabaseIfNotExist";
    }

}
