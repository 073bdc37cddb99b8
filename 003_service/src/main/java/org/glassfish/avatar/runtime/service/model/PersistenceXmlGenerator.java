/*
 * Writes a minimal persistence.xml that declares one RESOURCE_LOCAL persistence unit under the
 * given name, with EclipseLink as provider. It returns a class loader that serves that file to JPA
 * in place of a classpath search. The single instance is made on the first getInstance call.
 */
package org.glassfish.avatar.runtime.service.model;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.persistence.dynamic.DynamicClassLoader;

public class PersistenceXmlGenerator {

    private static PersistenceXmlGenerator INSTANCE = null;

    private static final String Xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
        "<persistence version=\"1.0\" xmlns=\"http://java.sun.com/xml/ns/persistence\">\n" +
        "    <persistence-unit name=\"$NAME$\" transaction-type=\"RESOURCE_LOCAL\">\n" +
        "        <provider>org.eclipse.persistence.jpa.PersistenceProvider</provider>\n" +
        "    </persistence-unit>\n" +
        "</persistence>";

    public static PersistenceXmlGenerator getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new PersistenceXmlGenerator();
        }
        return INSTANCE;
    }

    private PersistenceXmlGenerator() {
    }

    public URL generate(String persistenceUnit) throws IOException {
        String puXml = Xml.replace("$NAME$", persistenceUnit);
        // Each call makes a new temporary directory with META-INF inside it, so the file's URL
        // ends in META-INF/persistence.xml, the suffix PersistenceXmlClassLoader answers with its
        // own URLs.
        Path dir = Files.createDirectory(Files.createTempDirectory("avatar").resolve("META-INF"));
        File f = new File(dir.toString(), "persistence.xml");
        try (FileOutputStream fos = new FileOutputStream(f)) {
            fos.write(puXml.getBytes("utf-8"));
        }
        return f.toURI().toURL();
    }

    public DynamicClassLoader getClassLoader(ClassLoader delegate, String persistenceUnit) throws IOException {
        return new PersistenceXmlClassLoader(delegate, generate(persistenceUnit));
    }

}
