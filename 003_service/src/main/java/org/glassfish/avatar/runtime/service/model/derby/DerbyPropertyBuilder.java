package org.glassfish.avatar.runtime.service.model.derby;

import java.util.Properties;

import org.openjdk.nashorn.internal.runtime.ScriptObject;
import org.openjdk.nashorn.internal.runtime.ScriptRuntime;

import org.glassfish.avatar.runtime.service.model.PropertyBuilder;

/**
 * Property builder for a Derby network server: jdbc:derby://host:1527/database;create=true with
 * Derby's client driver.
 */
public class DerbyPropertyBuilder extends PropertyBuilder {

    public DerbyPropertyBuilder(String engine) {
        super(engine);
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
        props.put("javax.persistence.jdbc.driver", "org.apache.derby.jdbc.ClientDriver");
        boolean drop = Boolean.TRUE.equals(so.get(DROP_TABLES));
        props.put("eclipselink.ddl-generation", drop ? "drop-and-create-tables" : "create-tables");
        return props;
    }

    @Override
    public String getDefaultPort() {
        return "1527";
    }

    @Override
    public String getParamsSeparator() {
        return ";";
    }

    @Override
    public String getCreateParam() {
        return "create";
    }

}
