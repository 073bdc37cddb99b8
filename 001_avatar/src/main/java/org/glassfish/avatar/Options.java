package org.glassfish.avatar;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.glassfish.avatar.archive.ModuleFile;

/**
 * The compile options of an archive: the avatar.properties files of its archive chain, merged
 * so that a nearer archive overrides an outer one, then the overrides given by the caller.
 */
public class Options {

    private static final String DEBUG_KEY = "debug";
    private static final String OFFLINE_KEY = "offline";
    private static final String LOCALIZE_KEY = "localize";
    /**
     * An option reference inside a value, e.g. "${widgetLib}/theme.css".
     */
    private static final Pattern REFERENCE = Pattern.compile("\\$\\{([^}]+)\\}");
    private static final Pattern COMMA = Pattern.compile(",");

    private final Properties properties;
    private final long lastModifiedTime;

    private Options(Properties properties, long lastModifiedTime) {
        this.properties = properties;
        this.lastModifiedTime = lastModifiedTime;
    }

    /**
     * Files go from the outermost archive to the nearest one, so later files override earlier
     * ones; the overrides, possibly null, are applied last.
     */
    public static Options load(List<ModuleFile> files, Map<String, String> overrides) throws IOException {
        Properties properties = new Properties();
        long lastModifiedTime = -1;
        for (ModuleFile file : files) {
            try (InputStream in = file.getInputStream()) {
                properties.load(in);
            }
            lastModifiedTime = Math.max(lastModifiedTime, file.getLastModifiedTime());
        }
        if (overrides != null) {
            properties.putAll(overrides);
        }
        return new Options(properties, lastModifiedTime);
    }

    /**
     * The newest time among the loaded files.
     */
    public long getLastModifiedTime() {
        return lastModifiedTime;
    }

    /**
     * Null when the option is not set.
     */
    public String get(String key) {
        return properties.getProperty(key);
    }

    /**
     * A comma separated value as a list of trimmed, non-empty items; empty when not set.
     */
    public List<String> getList(String key) {
        List<String> result = new ArrayList<String>();
        String value = get(key);
        if (value != null) {
            for (String item : COMMA.split(value)) {
                item = item.trim();
                if (item.length() > 0) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = get(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    /**
     * Replaces each "${name}" with the value of option name; a reference to an option that is
     * not set is left as it is. Null gives null.
     */
    public String substitute(String value) {
        if (value == null || value.indexOf("${") < 0) {
            return value;
        }
        StringBuffer b = new StringBuffer();
        Matcher m = REFERENCE.matcher(value);
        while (m.find()) {
            String option = get(m.group(1).trim());
            m.appendReplacement(b, Matcher.quoteReplacement(option == null ? m.group() : option));
        }
        m.appendTail(b);
        return b.toString();
    }

    public boolean isDebug() {
        return getBoolean(DEBUG_KEY, false);
    }

    public boolean isOffline() {
        return getBoolean(OFFLINE_KEY, false);
    }

    public boolean shouldLocalize() {
        return getBoolean(LOCALIZE_KEY, false);
    }
}
