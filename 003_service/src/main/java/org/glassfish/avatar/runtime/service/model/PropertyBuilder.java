/*
 * Turns the options object given when a data store is created into the JPA Properties for its
 * connection. newPropertyBuilder picks the engine's subclass. build first takes the JPA properties
 * from the subclass's buildJpaProps(so), which can rely on buildJpaProps(so, driver) and buildUrl,
 * and then overlays the entries of the options' "properties" object. Subclasses supply the default
 * port, the separator placed before URL parameters and the name of the create-database parameter.
 */
package org.glassfish.avatar.runtime.service.model;

import java.util.Properties;

import org.openjdk.nashorn.internal.runtime.ScriptObject;
import org.openjdk.nashorn.internal.runtime.Undefined;

import org.glassfish.avatar.runtime.service.model.derby.DerbyPropertyBuilder;
import org.glassfish.avatar.runtime.service.model.mysql.MySqlPropertyBuilder;
import org.glassfish.avatar.runtime.service.model.oracle.OraclexePropertyBuilder;

/**
 * Generates a properties object starting from those provided with createDataStore
 */
public abstract class PropertyBuilder {

    public static final String DATABASE = "database";
    public static final String HOST = "host";
    public static final String PORT = "port";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String DROP_TABLES = "dropTables";
    public static final String CREATE_DB = "createDb";
    public static final String PROPERTIES = "properties";

    protected static final Undefined undefined = Undefined.getUndefined();

    protected final String engine;

    static PropertyBuilder newPropertyBuilder(String engine) {
        // The engine name is matched case-insensitively but kept as given, so "MySQL" selects the
        // MySQL builder and its URL starts with "jdbc:MySQL:".
        switch (engine.toLowerCase()) {
            case "derby" : return new DerbyPropertyBuilder(engine);
            case "mysql" : return new MySqlPropertyBuilder(engine);
            case "oraclexe" : return new OraclexePropertyBuilder(engine);
            default : throw new RuntimeException("Database engine '" + engine + "' is not supported");
        }
    }

    public PropertyBuilder(String engine) {
        this.engine = engine;
    }

    /**
     * With host "db1", port 3306 and database "shop", the result is
     * "jdbc:<engine>://db1:3306/shop", then the engine's separator, its create parameter and
     * "=true" unless createDb says otherwise.
     */
    protected String buildUrl(ScriptObject so) {
        StringBuilder sb = new StringBuilder();
        sb.append("jdbc:")
            .append(engine)
            .append(":");
        Object host = so.get(HOST);
        // Only an absent host falls back to localhost; the port falls back to the engine default
        // the same way.
        if (host == undefined) {
            host = "localhost";
        }
        sb.append("//").append(host);
        Object port = so.get(PORT);
        sb.append(":").append((port != undefined) ? port : getDefaultPort());
        sb.append("/");
        sb.append(so.get(DATABASE));
        // createDb defaults to "true"; any given value is written through its toString.
        Object create = so.get(CREATE_DB);
        sb.append(getParamsSeparator())
            .append(getCreateParam())
            .append("=")
            .append((create != undefined) ? create.toString() : "true");
        return sb.toString();
    }

    /**
     * The JPA properties of a JDBC connection through the given driver: URL, user, password and
     * table generation (only a Boolean true for dropTables drops the tables).
     */
    protected Properties buildJpaProps(ScriptObject so, String driver) {
        Properties props = new Properties();
        props.put("javax.persistence.jdbc.url", buildUrl(so));
        if (so.containsKey(USERNAME) && so.get(USERNAME) != undefined)
            props.put("javax.persistence.jdbc.user", so.get(USERNAME));
        if (so.containsKey(PASSWORD) && so.get(PASSWORD) != undefined)
            props.put("javax.persistence.jdbc.password", so.get(PASSWORD));
        props.put("javax.persistence.jdbc.driver", driver);
        boolean drop = Boolean.TRUE.equals(so.get(DROP_TABLES));
        props.put("eclipselink.ddl-generation", drop ? "drop-and-create-tables" : "create-tables");
        return props;
    }

    protected Properties buildUserProps(ScriptObject so) {
        Properties result = new Properties();
        if (so.containsKey(PROPERTIES)) {
            ScriptObject userProps = (ScriptObject)so.get(PROPERTIES);
            // Each key of the "properties" object is copied with its value unchanged, not
            // converted to a string.
            userProps.propertyIterator().forEachRemaining(p -> result.put(p, userProps.get(p)));
        }
        return result;
    }

    public Properties build(ScriptObject so) {
        Properties props = buildJpaProps(so);
        // User entries are added last, so one naming the same key, such as
        // javax.persistence.jdbc.url, replaces the built value.
        props.putAll(buildUserProps(so));
        return props;
    }

    protected abstract Properties buildJpaProps(ScriptObject so);

    protected abstract String getDefaultPort();

    protected abstract String getParamsSeparator();

    protected abstract String getCreateParam();

}
