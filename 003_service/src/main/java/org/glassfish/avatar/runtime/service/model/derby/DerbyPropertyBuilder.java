/*
 * Supplies the Derby-specific pieces to the inherited property building: the client driver class,
 * default port 1527, ";" before URL parameters and "create" as the create parameter name.
 */
package org.glassfish.avatar.runtime.service.model.derby;

import java.util.Properties;

import org.openjdk.nashorn.internal.runtime.ScriptObject;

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
        // Delegates to the inherited two-argument form, giving it this driver class name.
        return buildJpaProps(so, "org.apache.derby.jdbc.ClientDriver");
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
