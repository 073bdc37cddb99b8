/*
 * Class loader that answers every resource name ending in META-INF/persistence.xml with the URLs
 * given at construction, and leaves other names to the superclass search. getResource takes the
 * first URL that getResources yields, and getResourceAsStream opens that URL, so the three lookups
 * agree; for persistence.xml the first given URL wins. IOExceptions from these lookups are
 * rethrown as RuntimeException.
 */
package org.glassfish.avatar.runtime.service.model;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.persistence.dynamic.DynamicClassLoader;

/**
 * This classloader loads persistence.xml files from explicit URLs,
 * rather than looking for them on the classpath
 */
public class PersistenceXmlClassLoader extends DynamicClassLoader {

    private static final String PERSISTENCE_XML = "META-INF/persistence.xml";

    private final List urls;

    public PersistenceXmlClassLoader(ClassLoader delegate, URL ... urls) {
        super(delegate);
        this.urls = Arrays.asList(urls);
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        URL url = getResource(name);
        InputStream is = null;
        if (url != null) {
            try {
                is = url.openStream();
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }
        return is;
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        if (name.endsWith(PERSISTENCE_XML)) {
            // The suffix test is textual, so "x/META-INF/persistence.xml" matches too; with no
            // URLs the enumeration is empty and getResource returns null.
            return Collections.enumeration(urls);
        } else {
            return super.getResources(name);
        }
    }

    @Override
    public URL getResource(String name) {
        try {
            Enumeration<URL> en = getResources(name);
            return en.hasMoreElements() ? en.nextElement() : null;
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

}
