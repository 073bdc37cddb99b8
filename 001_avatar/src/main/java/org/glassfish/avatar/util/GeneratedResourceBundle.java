package org.glassfish.avatar.util;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Pattern;

import org.glassfish.avatar.archive.Module;

/**
 * The wrapper class for i18n properties.
 */
public class GeneratedResourceBundle extends ModuleResourceBundle {

    /**
     * The name of the default bundle class
     */
    public static final String DEFAULT_BUNDLE_NAME = "org.glassfish.avatar.application-default-locale";

    /**
     * User visible messages with their English localization
     */
    public static final Map<String, String> DEFAULTS = getDefaultResources();

    /**
     * The auto-generated keys, for which no existing translations may exist anywhere.
     */
    public static final String GENERATED_KEYS = "avatar.DO.NOT.TRANSLATE";

    /**
     * The bundle Comment
     */
    private static final String BUNDLE_COMMENT = "Generated file, will be re-generated if source changes.";

    private static final String OLD_BROWSER_PREFIX = "avatar.old.browser";

    private static final Pattern COMMA = Pattern.compile(",");

    /**
     * Loads the default english bundle as a map using DEFAULT_BUNDLE_NAME as its name.
     */
    private static Map<String, String> getDefaultResources() {
        // Insertion order is kept so that initDefaults adds the missing defaults in sorted order.
        Map<String, String> result = new LinkedHashMap<String, String>();

        ResourceBundle bundle = ResourceBundle.getBundle(DEFAULT_BUNDLE_NAME);
        Locale bundleLocale = bundle.getLocale();
        List<String> keys = new ArrayList<String>();
        for (Enumeration<String> e = bundle.getKeys(); e.hasMoreElements(); ) {
            keys.add(e.nextElement());
        }
        Collections.sort(keys,new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                // Keys starting with the old-browser prefix sort first, then everything else
                // alphabetically; for example "avatar.old.browser.x" comes before "a.b".
                if (o1.startsWith(OLD_BROWSER_PREFIX) && !o2.startsWith(OLD_BROWSER_PREFIX)) {
                    return -1;
                } else if (!o1.startsWith(OLD_BROWSER_PREFIX) && o2.startsWith(OLD_BROWSER_PREFIX)) {
                    return 1;
                } else {
                    return o1.compareTo(o2);
                }
            }
        });
        for (String key : keys) {
            result.put(key, bundle.getString(key));
        }

        // Warns when the default bundle resolved to a locale other than the JVM default, ignoring
        // the root locale.
        if (!bundleLocale.equals(Locale.getDefault()) && bundleLocale.toString().length() > 0) {
            Log.logWarning("default.properties");
        }

        return result;
    }

    /**
     * Module used to store the properties files
     */
    private final Module module;

    /**
     * The keys generated previously, as recorded in the stored bundle
     */
    private final Set<String> originalKeys;

    private final Set<String> addedKeys;

    /**
     * Has the resource been modified?
     */
    private boolean modified;

    /**
     * The timestamp of the last store
     */
    private long lastModTime;

    /**
     * Creates a skeleton bundle for local resources under bundle directory
     *
     * @param module the content container
     * @throws Exception if the bundle cannot be opened
     */
    public GeneratedResourceBundle(Module module) throws Exception {
        super(null, module, BUNDLE_DIR, "locale.properties");
        this.module = module;

        OrderedProperties props = getProperties();
        // Keys that an earlier store recorded as generated; those not added again in this run are
        // pruned on the next store.
        this.originalKeys = getGeneratedKeys(props);
        this.addedKeys = new HashSet<String>();
        // Starts out modified when any default entry was missing, so a new or incomplete file is
        // written on the next store.
        this.modified = initDefaults(props);
    }

    @Override
    public long getLastModTime() {
        return lastModTime;
    }

    /**
     * Add a new entry into the map
     */
    public void add(String key, String value) {
        // It is our understanding that locale bundle is always backed by OrderedProperties
        Properties props = getProperties();

        String existing = props.getProperty(key);
        // A null value is stored as an empty string, and an empty value never replaces an existing
        // one.
        if (value == null) {
            value = "";
        }
        // Every key passed here is recorded as added, so an unchanged key is not pruned.
        addedKeys.add(key);
        if (existing == null || !existing.equals(value)) {
            if (value.length() == 0 && existing != null) {
                // Keep the existing value rather than overwriting it with an empty one.
                return;
            }
            props.put(key, value);
            modified = true;
        }
    }

    /**
     * Store back the file if any changes have been made.
     * @return whether any changes have been made.
     */
    public boolean store() throws Exception {
        if (modified) {
            // put the information about generated keys
            OrderedProperties props = getProperties();

            // update last mod time
            lastModTime = System.currentTimeMillis();

            // remove any dead keys, but update the 'generated' keys property
            pruneDeadKeys();

            // Doh, for insertion index to work, we need to guarantee that we never
            // insert over a key previously in there
            props.insert(0, GENERATED_KEYS, addedKeysToString());

            // At this point dead keys are already removed and the generated keys entry lists only
            // this run's additions. A missing output stream only logs a warning, and the method
            // still reports the bundle as modified.
            try (OutputStream out = module.getOutputStream(BUNDLE_DIR, "locale.properties")) {
                if (out != null) {
                    props.store(out, BUNDLE_COMMENT);
                } else {
                    Log.logWarning("Generated i18n resources cannot be stored.");
                }
            }
        }
        return modified;
    }

    private void pruneDeadKeys() {
        Properties props = getProperties();
        // Only keys from the previous generated list are candidates for removal; defaults and
        // entries written by hand are never removed here.
        for (String key : originalKeys) {
            if (!addedKeys.contains(key)) {
                props.remove(key);
            }
        }
    }


    private String addedKeysToString() {
        StringBuilder b = new StringBuilder();
        // The set has no fixed order, so the stored key list may be ordered differently between
        // runs.
        for (String key : addedKeys) {
            if (b.length() > 0) {
                b.append(',');
            }
            b.append(key);
        }

        return b.toString();
    }

    /**
     * @return a set of the generated keys recorded in the given properties
     */
    public static Set<String> getGeneratedKeys(java.util.Properties props) {
        Set<String> result = new HashSet<String>();

        String keys = props.getProperty(GENERATED_KEYS);
        if (keys != null) {
            // Entries are split on commas and trimmed, so "a, b" yields "a" and "b".
            for (String key : COMMA.split(keys)) {
                result.add(key.trim());
            }
        }

        return result;
    }

    /**
     * Initializes the properties with the default dictionary entries
     * that are not yet present.
     *
     * @param props this module's localization properties
     * @return whether the dictionary contained new entries
     */
    private static boolean initDefaults(OrderedProperties props) {
        boolean modified = false;
        int index = 0;
        // Missing defaults are inserted at consecutive indices from 0. For example, with defaults
        // a, b, c and b already present, a goes to index 0 and c to index 1, ahead of the existing
        // entries.
        for (String key : DEFAULTS.keySet()) {
            if (!props.containsKey(key)) {
                String value = DEFAULTS.get(key);
                props.insert(index++, key, value);
                modified = true;
            }
        }
        return modified;
    }
}
