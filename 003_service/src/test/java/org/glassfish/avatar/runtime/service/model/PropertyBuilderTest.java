/*
 * Checks the JPA properties PropertyBuilder makes for a store engine from a script settings
 * object. build takes a Nashorn ScriptObject, so the test calls it from script through Java.type
 * rather than from Java. Each case compares the full property set, so any extra or missing key
 * fails it.
 */
package org.glassfish.avatar.runtime.service.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.Properties;

import javax.script.ScriptEngine;

import org.junit.jupiter.api.Test;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.openjdk.nashorn.internal.runtime.ScriptObject;

/**
 * Oracle XE cannot run here: its connection properties are checked as createDataStore settings
 * build them, next to Derby's defaults.
 */
public class PropertyBuilderTest {

    /**
     * Static, so script reaches it as Java.type(...).build.
     */
    public static Properties build(String engine, ScriptObject settings) {
        return PropertyBuilder.newPropertyBuilder(engine).build(settings);
    }

    @Test
    void buildsUrlAndDriverPerEngine() throws Exception {
        // as the program runs, should this be the first script engine of the test run
        System.setProperty("nashorn.mirror.always", "false");
        ScriptEngine engine = new NashornScriptEngineFactory().getScriptEngine();
        String build = "Java.type('" + PropertyBuilderTest.class.getName() + "').build";
        // Port 1521 is filled in because none was given. dropTables true gives
        // drop-and-create-tables, and the entry under properties is copied as it stands.
        assertEquals(Map.of("javax.persistence.jdbc.url", "jdbc:oracle:thin:@//db:1521/XE",
                "javax.persistence.jdbc.driver", "oracle.jdbc.OracleDriver",
                "javax.persistence.jdbc.user", "scott",
                "eclipselink.ddl-generation", "drop-and-create-tables",
                "eclipselink.logging.level", "FINE"),
                engine.eval(build + "('oraclexe', { host: 'db', database: 'XE', username: 'scott', dropTables: true,"
                        + " properties: { 'eclipselink.logging.level': 'FINE' } })"));
        // With only a database given, host localhost and port 1527 are filled in. No user property
        // is set, and without dropTables the mode is create-tables.
        assertEquals(Map.of("javax.persistence.jdbc.url", "jdbc:derby://localhost:1527/shop;create=true",
                "javax.persistence.jdbc.driver", "org.apache.derby.jdbc.ClientDriver",
                "eclipselink.ddl-generation", "create-tables"),
                engine.eval(build + "('derby', { database: 'shop' })"));
    }
}
