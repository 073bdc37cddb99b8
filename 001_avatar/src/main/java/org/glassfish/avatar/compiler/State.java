package org.glassfish.avatar.compiler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.glassfish.avatar.Options;
import org.glassfish.avatar.archive.ModuleFile;
import org.glassfish.avatar.archive.ModuleSet;
import org.glassfish.avatar.tree.Tree;
import org.glassfish.avatar.util.Buffer;
import org.glassfish.avatar.util.ModuleResourceBundle;

/**
 * The compile state of one module set kind (view or service). One state, and so one tree and one
 * data map, is shared by every set of the parent chain while it is compiled, parents first.
 */
public class State {

    private final Options options;
    private final boolean service;
    private final Tree tree = new Tree();
    private final Map<String, Object> data = new HashMap<String, Object>();
    private final Buffer buffer = new Buffer();
    private ModuleSet modules;
    private boolean target;
    private long baseLastModifiedTime;
    private Locale pageLocale;
    private final Map<Locale, ModuleResourceBundle> bundles = new LinkedHashMap<Locale, ModuleResourceBundle>();

    /**
     * @param options the archive options
     * @param service true for the service module set
     */
    public State(Options options, boolean service) {
        this.options = options;
        this.service = service;
        // A change of options counts for every output.
        this.baseLastModifiedTime = options.getLastModifiedTime();
    }

    /**
     * Set the module set being compiled and whether it is the set that was asked for.
     */
    public void setModules(ModuleSet modules, boolean target) {
        this.modules = modules;
        this.target = target;
    }

    public ModuleSet getModules() {
        return modules;
    }

    public boolean isTarget() {
        return target;
    }

    public boolean isService() {
        return service;
    }

    public Options getOptions() {
        return options;
    }

    public Tree getTree() {
        return tree;
    }

    public void addData(String key, Object value) {
        data.put(key, value);
    }

    /**
     * @return the value stored under the key, or null
     */
    public Object getData(String key) {
        return data.get(key);
    }

    /**
     * Append a file to the list kept under the key, creating the list on first use.
     */
    @SuppressWarnings("unchecked")
    public void addFileToList(String key, ModuleFile file) {
        List<ModuleFile> list = (List<ModuleFile>) data.get(key);
        if (list == null) {
            list = new ArrayList<ModuleFile>();
            data.put(key, list);
        }
        list.add(file);
    }

    public void copy(InputStream in, OutputStream out) throws IOException {
        buffer.copy(in, out);
    }

    /**
     * The time of the newest input that every output depends on: the options, every parsed
     * source and every node copied across namespaces. An output older than this is regenerated.
     */
    public long getBaseLastModifiedTime() {
        return baseLastModifiedTime;
    }

    public void updateBaseLastModifiedTime(long time) {
        baseLastModifiedTime = Math.max(baseLastModifiedTime, time);
    }

    /**
     * The locales that get their own pages and scripts: null for the default bundle, then the
     * locale of each translated bundle when localization is on, as the scripts were generated.
     */
    public Iterable<Locale> getLocales() {
        return bundles.keySet();
    }

    /**
     * Keep a bundle that scripts were generated with, under its locale.
     */
    public void addBundle(ModuleResourceBundle bundle) {
        bundles.put(bundle.getLocale(), bundle);
    }

    /**
     * The bundle kept for the locale, or null.
     */
    public ModuleResourceBundle getBundle(Locale locale) {
        return bundles.get(locale);
    }

    /**
     * The file name for a locale, e.g. "index.html" with fr gives "index_fr.html". The locale is
     * kept as the one of the page being generated, see {@link #getPageLocale()}.
     */
    public String getFileName(Locale locale, String name) {
        pageLocale = locale;
        if (locale == null) {
            return name;
        }
        String suffix = "_" + locale.toLanguageTag();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name + suffix : name.substring(0, dot) + suffix + name.substring(dot);
    }

    /**
     * The locale last passed to {@link #getFileName(Locale, String)}, so that a page links the
     * scripts of its own locale.
     */
    public Locale getPageLocale() {
        return pageLocale;
    }
}
