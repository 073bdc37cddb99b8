package org.glassfish.avatar.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;

import org.glassfish.avatar.archive.Module;

/**
 * A ResourceBundle over one properties file of a module: "locale.properties" is the default
 * bundle, "locale_fr.properties" or "locale_pt_BR.properties" the bundle of that locale.
 */
public class ModuleResourceBundle extends ResourceBundle {

    /**
     * The directory of the bundles in the root module of a set.
     */
    public static final Module.Directory BUNDLE_DIR = Module.Directory.Source;

    /**
     * Matches the locale bundles, not the default one.
     */
    public static final Matcher<String> BUNDLE_MATCHER = new Matcher<String>() {

        public boolean matches(String path) {
            return path.startsWith(PREFIX) && path.endsWith(SUFFIX) && path.indexOf('/') < 0;
        }
    };

    private static final String PREFIX = "locale_";
    private static final String SUFFIX = ".properties";

    private final Locale locale;
    private final OrderedProperties properties = new OrderedProperties();
    private final long lastModTime;

    /**
     * A locale bundle; its locale comes from the file name.
     */
    public ModuleResourceBundle(Module module, Module.Directory directory, String path) throws IOException {
        this(localeOf(path), module, directory, path);
    }

    /**
     * A null locale marks the default bundle. A missing file gives an empty bundle.
     */
    public ModuleResourceBundle(Locale locale, Module module, Module.Directory directory, String path)
            throws IOException {
        this.locale = locale;
        try (InputStream in = module.getInputStream(directory, path)) {
            if (in != null) {
                properties.load(in);
            }
        }
        this.lastModTime = module.getLastModifiedTime(directory, path);
    }

    private static Locale localeOf(String path) {
        String tag = path.substring(path.lastIndexOf('/') + 1);
        tag = tag.substring(PREFIX.length(), tag.length() - SUFFIX.length());
        return Locale.forLanguageTag(tag.replace('_', '-'));
    }

    /**
     * The time of the file when it was read.
     */
    public long getLastModTime() {
        return lastModTime;
    }

    /**
     * The live properties behind this bundle.
     */
    public OrderedProperties getProperties() {
        return properties;
    }

    /**
     * Null for the default bundle.
     */
    @Override
    public Locale getLocale() {
        return locale;
    }

    @Override
    protected Object handleGetObject(String key) {
        return properties.getProperty(key);
    }

    @Override
    public Enumeration<String> getKeys() {
        return Collections.enumeration(properties.stringPropertyNames());
    }
}
