package org.glassfish.avatar.runtime.service.model.oracle;

import java.util.Properties;

import org.openjdk.nashorn.internal.runtime.ScriptObject;
import org.openjdk.nashorn.internal.runtime.ScriptRuntime;

import org.glassfish.avatar.runtime.service.model.PropertyBuilder;

/**
 * Property builder for Oracle Database XE through the thin driver. Its URL,
 * jdbc:oracle:thin:@//host:1521/service, has no engine name and no create parameter, so it is
 * built here rather than by buildUrl's generic form; the database property names the service.
 */
public class OraclexePropertyBuilder extends PropertyBuilder {

    public OraclexePropertyBuilder(String engine) {
        super(engine);
    }

    @Override
    protected String buildUrl(ScriptObject so) {
        Object host = so.get(HOST);
        Object port = so.get(PORT);
        return "jdbc:oracle:thin:@//" + (host != undefined ? host : "localhost") + ":"
                + (port != undefined ? port : getDefaultPort()) + "/" + so.get(DATABASE);
    }

    @Override
    public Properties buildJpaProps(ScriptObject so) {
        Properties props = new Properties();
        props.put("javax.persistence.jdbc.url", buildUrl(so));
        if (so.containsKey(USERNAME)
                && so.get(USERNAME) != ScriptRuntime.UNDEFINED)
            props.put("javax.persistence.jdbc.user", so.get(USERNAME));
        if (so.containsKey(PASSWORD)
                && so.get(PASSWORD) != ScriptRuntime.UNDEFINED)
            props.put("javax.persistence.jdbc.password", so.get(PASSWORD));
        props.put("javax.persistence.jdbc.driver", "oracle.jdbc.OracleDriver");
        boolean drop = Boolean.TRUE.equals(so.get(DROP_TABLES));
        props.put("eclipselink.ddl-generation", drop ? "drop-and-create-tables" : "create-tables");
        return props;
    }

    @Override
    public String getDefaultPort() {
        return "1521";
    }

    @Override
    public String getParamsSeparator() {
        return "?";
    }

    /**
     * Oracle creates no database on connect; buildUrl here does not use this.
     */
    @Override
    public String getCreateParam() {
        return null;
    }

}
