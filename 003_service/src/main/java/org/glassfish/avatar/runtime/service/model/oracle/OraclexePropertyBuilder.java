package org.glassfish.avatar.runtime.service.model.oracle;

import java.util.Properties;

import org.openjdk.nashorn.internal.runtime.ScriptObject;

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
        return buildJpaProps(so, "oracle.jdbc.OracleDriver");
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
