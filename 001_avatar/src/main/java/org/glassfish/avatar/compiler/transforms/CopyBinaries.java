/*
 * For target builds, copies files from the modules of a module set, and then from each parent set,
 * into the root module of the starting set; offline, it also gathers AMD modules with all their
 * requirements and writes them locally beside the widget library's files. execute picks the
 * directory pairs by debug mode. copy walks every module of a set and sends AMD scripts found by
 * CollectScripts either to copyScript or, offline, to addDependencies. Offline, copyBinariesLocal
 * then resolves the modules listed by GenerateViewJS, writes the collected scripts, and copies the
 * loader, script, CSS, icon and theme files. .js and .css paths given to the copy helpers are
 * recorded in the state's file lists.
 */
package org.glassfish.avatar.compiler.transforms;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.glassfish.avatar.Options;
import org.glassfish.avatar.archive.Module;
import org.glassfish.avatar.archive.ModuleFile;
import org.glassfish.avatar.archive.ModuleSet;
import org.glassfish.avatar.compiler.Definition;
import org.glassfish.avatar.compiler.Plugin;
import org.glassfish.avatar.compiler.Script;
import org.glassfish.avatar.compiler.State;
import org.glassfish.avatar.compiler.Transform;
import org.glassfish.avatar.compiler.html.HTMLTemplate;
import org.glassfish.avatar.util.Buffer;
import org.glassfish.avatar.util.Log;
import org.glassfish.avatar.util.Matcher;

public class CopyBinaries extends Transform {

    private static final String DOJO_NLS = "/nls/";
    /**
     * Fixed when the class loads: with a default language of "fr" this is "/nls/fr/".
     * addDependencies uses the pair to spot i18n module names.
     */
    private static final String DOJO_NLS_LANG = DOJO_NLS + Locale.getDefault().getLanguage() + "/";
    
    /**
     * Each pair names the directory files are read from (src) and the one they are written to
     * (dst) in the destination module. Scripts always land in Binary; CSS stays in Css for debug
     * builds but goes to Binary in production.
     */
    private static final SourceDir 
        BINARY = new SourceDir(Module.Directory.Binary, Module.Directory.Binary),
        SCRIPT = new SourceDir(Module.Directory.Script, Module.Directory.Binary),
        IMAGE = new SourceDir(Module.Directory.Image, Module.Directory.Image),
        CSS_DEBUG = new SourceDir(Module.Directory.Css, Module.Directory.Css),
        CSS_PRODUCTION = new SourceDir(Module.Directory.Css, Module.Directory.Binary);
        
    /**
     * The TARGET lists apply only to the first module set; parent sets add just their CSS, through
     * the PARENT lists that execute switches to.
     */
    private static final SourceDir[] 
        TARGET_DIRS_DEBUG = new SourceDir[] { BINARY, SCRIPT, IMAGE, CSS_DEBUG }, 
        TARGET_DIRS_PRODUCTION = new SourceDir[] { BINARY, SCRIPT, IMAGE, CSS_PRODUCTION },
        PARENT_DIRS_DEBUG = new SourceDir[] { CSS_DEBUG }, 
        PARENT_DIRS_PRODUCTION = new SourceDir[] { CSS_PRODUCTION };
    
    /**
     * Skips only paths whose first character is '.'; a dot later in the path, such as in a nested
     * directory name, does not exclude the file.
     */
    private static Matcher<String> IGNORE_HIDDEN = new Matcher<String>() {
        @Override
        public boolean matches(String target) {
            return !target.startsWith(".");
        }
    };

    public CopyBinaries() {
        super("copy binaries", true);
    }

    @Override
    public void execute(State state) throws Exception {
        // Does nothing unless the state is building a target.
        if (state.isTarget()) {
            boolean offline = state.getOptions().isOffline();
            boolean debug = state.getOptions().isDebug();
            // Requires the map stored by CollectScripts, so that transform has to run before this
            // one; getScriptsFor calls get on it for every module.
            Map<String, List<Script>> amd = (Map<String, List<Script>>) state.getData(CollectScripts.AMD_SCRIPTS_KEY);
            Map<String, Script> allScripts = new HashMap<>();
            ModuleSet set = state.getModules();
            // Every copy, including those from parent sets, goes into the root module of the
            // starting set.
            Module dstModule = set.getRoot();
            SourceDir[] dirs = debug ? TARGET_DIRS_DEBUG : TARGET_DIRS_PRODUCTION;
            while (set != null) {
                copy(state, amd, set, dstModule, allScripts, offline, dirs);
                // After the first pass the CSS-only lists apply, so parent sets' binaries, scripts
                // and images are not copied.
                dirs = debug ? PARENT_DIRS_DEBUG : PARENT_DIRS_PRODUCTION;
                set = set.getParent();
            }
            // Runs only after every set has been walked, because addDependencies fills allScripts
            // during those walks.
            if (offline) {
                copyBinariesLocal(state, state.getModules(), allScripts);
            }
        }
    }

    private static class SourceDir {
        Module.Directory src, dst;
        SourceDir(Module.Directory src, Module.Directory dst) {
            this.src = src;
            this.dst = dst;
        }
    }
    
    /**
     * Copies each non-hidden file of every module in set from each source directory to its paired
     * directory in dstModule, but only files that shouldUpdate accepts.
     */
    private void copy(State state, Map<String, List<Script>> amd, ModuleSet set, Module dstModule, 
                        Map<String, Script> allScripts, boolean offline, SourceDir... dirs) throws Exception {
        for (Module srcModule : set) {
            Map<String, Script> amdScripts = getScriptsFor(srcModule, amd);
            for (SourceDir dir : dirs) {
                Module.Directory srcDir = dir.src, dstDir = dir.dst;
                // Skips a pair that would copy a directory of the destination module onto itself,
                // for example BINARY for the root module.
                if (srcModule != dstModule || srcDir != dstDir) {
                    for (String srcPath : srcModule.getPaths(srcDir, IGNORE_HIDDEN)) {
                        // Source and destination use the same path; shouldUpdate, inherited from
                        // Transform, decides whether the file needs copying.
                        if (shouldUpdate(srcModule, srcDir, srcPath, dstModule, dstDir, srcPath, state)) {
                            // Only .js files from the Script directory can be AMD scripts, since
                            // CollectScripts loaded only those.
                            if (srcDir == Module.Directory.Script && srcPath.endsWith(".js")) {
                                if (amdScripts.containsKey(srcPath)) {
                                    Script script = amdScripts.get(srcPath);
                                    // Offline, the AMD script is not written here: it and its
                                    // requirements go into allScripts, and copyBinariesLocal
                                    // writes them.
                                    if (offline) {
                                        addDependencies(state, set, script, allScripts);
                                    }
                                    else {
                                        // Writes the loaded script's text rather than copying the
                                        // file's bytes.
                                        copyScript(state, script, dstModule, dstDir, srcPath);
                                    }
                                }
                                else {
                                    // Scripts that are not AMD modules are copied byte for byte.
                                    copy(state, srcModule, srcDir, srcPath, dstModule, dstDir);
                                }
                            }
                            else {
                                copy(state, srcModule, srcDir, srcPath, dstModule, dstDir);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Indexes the module's AMD scripts by source path so copy can look them up by the path it is
     * iterating; a module with no entry yields an empty, unmodifiable map.
     */
    private static Map<String, Script> getScriptsFor(Module module, Map<String, List<Script>> map) {
        List<Script> list = map.get(module.getName());
        if (list == null) {
            return Collections.emptyMap();
        }
        Map<String, Script> result = new HashMap<>();
        for (Script script : list) {
            result.put(script.getSourcePath(), script);
        }
        return result;
    }
    
    /**
     * Matches paths that start with the given prefix; used to select icon and theme files.
     */
    private static class PrefixMatcher implements Matcher<String> {
        private String prefix;
        public PrefixMatcher(String prefix) {
            this.prefix = prefix;
        }
        @Override
        public boolean matches(String target) {
            return target.startsWith(prefix);
        }
    }
    
    /**
     * Runs only in offline mode. It resolves the modules the views need, writes every collected
     * script to the root module's Binary directory, and then copies the widget library's CSS,
     * loader, script, icon and theme files from the module sets' root files.
     */
    private static void copyBinariesLocal(State state, ModuleSet modules, Map<String, Script> dependencies) throws Exception {
        Options options = state.getOptions();
        // prefix is stripped from each source path to form its destination path in copyRootFile.
        String prefix = HTMLTemplate.getLocalPrefix(options);
        Module dstModule = modules.getRoot();
        
        // The widget library name is prepended to option keys such as TemplateModules, Loader,
        // Script, Css, IconsDir and ThemeDir.
        String widgetLib = options.get("widgetLib");

        // Both maps come from GenerateViewJS. Plugins are merged into the required-module map,
        // which is changed in place: the plugin path becomes the module and its namespace the
        // requiring module.
        Map<String, String> requiredModules = (Map<String, String>) state.getData(GenerateViewJS.REQUIRED_MODULES_KEY);
        Map<String, Plugin> requiredPlugins = (Map<String, Plugin>) state.getData(GenerateViewJS.REQUIRED_PLUGINS_KEY);
        for (String pluginName : requiredPlugins.keySet()) {
            Plugin plugin = requiredPlugins.get(pluginName);
            requiredModules.put(plugin.getPath(), plugin.getNamespace());
        }

        /*
         * The widget library's template modules are added as if required
         * by the core module.
         */
        String coreModule = "org.glassfish.avatar".replace('.', '/');
        for (String rootModule : options.getList(widgetLib + "TemplateModules")) {
            requiredModules.put(rootModule, coreModule);
        }
        for (String required : requiredModules.keySet()) {
            String requiredBy = requiredModules.get(required);
            // Relative names are resolved against requiredBy inside addRequiredModule.
            addRequiredModule(state, modules, dependencies, requiredBy, required);
        }
        // Each script is written under its source path, and only when the destination is missing
        // or older than the script.
        for (Script script : dependencies.values()) {
            String dstPath = script.getSourcePath();
            ModuleFile dstFile = dstModule.getFile(Module.Directory.Binary, dstPath);
            if (dstFile == null || dstFile.getLastModifiedTime() < script.getLastModificationTime()) {
                copyScript(state, script, dstModule, Module.Directory.Binary, dstPath);
            }
        }
        
        // The CSS of each definition stored under this key is copied from the root files; paths
        // that are not found are skipped.
        Set<Definition> defsWithCss = (Set<Definition>) state.getData("definitions.with.css");
        for (Definition def : defsWithCss) {
            for (String path : def.getCSS()) {
                copyRootFile(state, modules, dstModule, Module.Directory.Root, prefix, path);
            }
        }
        
        // cssFile ends up holding the result for the last Css entry only; if that entry is not
        // found it stays null and the icon and theme copies are skipped, even when an earlier
        // entry was found.
        ModuleFile cssFile = null;
        Module.Directory dir = Module.Directory.Root;

        String loaderScript = options.get(widgetLib + "Loader");
        if (loaderScript != null) {
            copyRootFile(state, modules, dstModule, dir, prefix, loaderScript);
        }

        for (String path : options.getList(widgetLib + "Script")) {
            copyRootFile(state, modules, dstModule, dir, prefix, path);
        }

        for (String path : options.getList(widgetLib + "Css")) {
            cssFile = copyRootFile(state, modules, dstModule, dir, prefix, path);
        }

        if (cssFile != null) {
            // Icons and themes are taken from the module that holds that CSS file, not searched
            // across all sets.
            Module cssModule = cssFile.getModule();

            String iconsDir = options.get(widgetLib + "IconsDir");
            if (iconsDir != null) {
                for (String path : cssModule.getPaths(dir, new PrefixMatcher(iconsDir))) {
                    copyRootFile(state, cssModule.getFile(dir, path), dstModule, dir, prefix, path);
                }
            }
            
            String themeDir = options.get(widgetLib + "ThemeDir");
            if (themeDir != null) {
                for (String path : cssModule.getPaths(dir, new PrefixMatcher(themeDir))) {
                    copyRootFile(state, cssModule.getFile(dir, path), dstModule, dir, prefix, path);
                }
            }
        }
    }
    
    /**
     * Adds script to dependencies under its AMD module name and follows its requirements
     * recursively. Scripts that are not modules are ignored, and a name already present stops the
     * recursion, which also ends cycles between modules.
     */
    private static void addDependencies(State state, ModuleSet modules, Script script, Map<String, Script> dependencies) throws Exception {
        if (script.isModule()) {
            String name = script.getModuleName();
            if (!dependencies.containsKey(name)) {
                dependencies.put(name, script);

                for (String required : script.getRequiredModules()) {
                    if (!dependencies.containsKey(required)) {
                        addRequiredModule(state, modules, dependencies, name, required);
                    }
                }
                
                /*
                 * If the name looks like an i18n module, the bundle for the
                 * default locale's language is added as a dependency too.
                 */
                if (name.contains(DOJO_NLS) && !name.contains(DOJO_NLS_LANG)) {
                    // For example, with default language "en", "app/nls/strings" also pulls in
                    // "app/nls/en/strings"; names that already contain the language directory are
                    // not expanded again.
                    String localizedName = name.replace(DOJO_NLS, DOJO_NLS_LANG);
                    addRequiredModule(state, modules, dependencies, name, localizedName);
                }
            }
        }
    }
    
    /**
     * Finds the file for a required module name and, when it is found and not yet collected, loads
     * it and hands it to addDependencies. Three lookups among the root Binary files are tried: the
     * name as given plus .js; the name resolved by moduleName against requiredBy, under the
     * amdRoot option; and, for a name without '/', the package form name/name.js under amdRoot. A
     * module that is not found is only logged, so the build goes on.
     */
    private static void addRequiredModule(State state, ModuleSet modules, Map<String, Script> dependencies, String requiredBy, String required) throws Exception {
        String requiredPath = required + ".js";
        ModuleFile file = modules.findRootFile(Module.Directory.Binary, requiredPath);

        if (file == null) {
            // Example: "./b" required by "pkg/a" resolves to "pkg/b" and is looked up as amdRoot +
            // "/pkg/b.js".
            String fixedRequired = moduleName(requiredBy, required);
            requiredPath = fixedRequired  + ".js";
            
            String amdRoot = state.getOptions().get("amdRoot");
            String path = amdRoot + "/" + requiredPath;
            
            file = modules.findRootFile(Module.Directory.Binary, path);
            if (file == null) {
                if (required.indexOf('/') < 0) {
                    requiredPath = required + "/" + required + ".js";
                    path = amdRoot + "/" + requiredPath;
                    
                    file = modules.findRootFile(Module.Directory.Binary, path);
                }
            }
            else {
                // Only a match through the resolved name changes the key checked below; a match in
                // package form keeps the name as written.
                required = fixedRequired;
            }
        }
        if (file != null) {
            if (!dependencies.containsKey(required)) {
                if (Log.willLogFine()) {
                    Log.logFine("Adding module '" + required + "' required by '" + requiredBy + "'");
                }
                String contents = Buffer.readString(file);
                // requiredPath excludes the amdRoot prefix, so copyBinariesLocal later writes the
                // script under that shorter path.
                Script script = new Script(requiredPath, contents, file.getLastModifiedTime());
                addDependencies(state, modules, script, dependencies);
            }
        }
        else {
            Log.logFine("Cannot find module '" + required + "' required by '" + requiredBy + "'");
        }
    }
    
    /**
     * Looks srcPath up among the module sets' root files and copies it if found; returns the file
     * found, or null.
     */
    private static ModuleFile copyRootFile(State state, ModuleSet modules, Module dstModule, Module.Directory dir, String prefix, String srcPath) throws IOException {
        ModuleFile srcFile = modules.findRootFile(dir, srcPath);
        if (srcFile != null) {
            copyRootFile(state, srcFile, dstModule, dir, prefix, srcPath);
        }
        return srcFile;
    }
    
    /**
     * Turns a required AMD name into a path-like module name relative to srcModule. A plugin
     * prefix is dropped first: the text after a '?' at an index above zero, otherwise after such a
     * '!', so "dojo/text!./t.html" becomes "./t.html". The remaining name must not be empty,
     * because charAt(0) is read.
     */
    private static String moduleName(String srcModule, String requiredModule) {
        int special = requiredModule.indexOf('?');
        if (special > 0) {
            requiredModule = requiredModule.substring(special + 1);
        }
        else {
            special = requiredModule.indexOf('!');
            if (special > 0) {
                requiredModule = requiredModule.substring(special + 1);
            }
        }
        if (requiredModule.charAt(0) == '.') {
            // Example: src "a/b/c" with "./d" gives "a/b/d".
            if (requiredModule.startsWith("./")) {
                int lastSlash = srcModule.lastIndexOf('/');
                return srcModule.substring(0, lastSlash + 1) + requiredModule.substring(2);
            }
            else {
                // Starts from srcModule's directory and drops one segment for each leading "../":
                // src "a/b/c" with "../d" gives "a/d". A srcModule without '/' starts from the
                // empty path, so the bare remainder is returned.
                srcModule = srcModule.substring(0, Math.max(srcModule.lastIndexOf('/'), 0));
                while (requiredModule.startsWith("../")) {
                    requiredModule = requiredModule.substring(3);

                    int k = srcModule.lastIndexOf('/');
                    srcModule = k < 0 ? "" : srcModule.substring(0, k);
                }
                return srcModule.isEmpty() ? requiredModule : srcModule + "/" + requiredModule;
            }
        }
        else {
            // Despite its name, this holds the first slash. A bare name takes the first segment of
            // srcModule: src "dojo/dom/x" with "query" gives "dojo/query"; if srcModule has no
            // '/', the name comes back unchanged. Names that contain '/' are taken as absolute.
            int lastSlash = requiredModule.indexOf('/');
            if (lastSlash < 0) {
                lastSlash = srcModule.indexOf('/');
                return srcModule.substring(0, lastSlash + 1) + requiredModule;
            }
            else {
                return requiredModule;
            }
        }
    }
        
    /**
     * Adds the destination file to the state's all.js.files or all.css.files list; other
     * extensions are not recorded.
     */
    private static void record(State state, Module dstModule, Module.Directory dstDir, String dstPath) throws IOException {
        if (dstPath.endsWith(".js")) {
            state.addFileToList("all.js.files", dstModule.getFile(dstDir, dstPath));
        }
        else if (dstPath.endsWith(".css")) {
            state.addFileToList("all.css.files", dstModule.getFile(dstDir, dstPath));
        }
    }
    
    /**
     * The destination path is srcPath with prefix removed. The file is copied only when the
     * destination is missing or older than the source, but it is recorded either way, so it still
     * appears in the state's lists.
     */
    private static ModuleFile copyRootFile(State state, ModuleFile srcFile, Module dstModule, Module.Directory dir, String prefix, String srcPath) throws IOException {
        String dstPath = HTMLTemplate.stripPrefix(srcPath, prefix);
        ModuleFile dstFile = dstModule.getFile(dir, dstPath);
        if (dstFile == null || dstFile.getLastModifiedTime() < srcFile.getLastModifiedTime()) {
            try (InputStream in = srcFile.getInputStream(); OutputStream out = dstModule.getOutputStream(dir, dstPath)) {
                state.copy(in, out);
            }
            if (Log.willLogFine()) {
                Log.logFine("Copied " + dstPath);
            }
        }
        record(state, dstModule, dir, dstPath);
        return srcFile;
    }
    

    /**
     * Writes the script's content to a file in destination module
     * @param state
     * @param script
     * @param dstModule
     * @param dstDir
     * @param dstPath
     * @throws IOException 
     */
    private static void copyScript(State state, Script script, Module dstModule, Module.Directory dstDir, String dstPath) throws IOException {
        // Always writes, with no timestamp check. The writer uses UTF-8, the charset the script
        // was read with, and closing it also closes the stream.
        OutputStream out = dstModule.getOutputStream(dstDir, dstPath);
        try (OutputStreamWriter writer = new OutputStreamWriter(out, StandardCharsets.UTF_8)) {
            writer.write(script.toString());
        }
        if (Log.willLogFine()) {
            Log.logFine("Copied " + dstPath);
        }
        record(state, dstModule, dstDir, dstPath);
    }
    
    /**
     * Byte copy to the same path in dstDir, with no timestamp check of its own; callers decide
     * through shouldUpdate. The nested try blocks close the input even if opening the output
     * fails.
     */
    private static void copy(State state, Module srcModule, Module.Directory srcDir, String srcPath, 
        Module dstModule, Module.Directory dstDir) throws IOException 
    {
        try (InputStream in = srcModule.getInputStream(srcDir, srcPath)) {
            try (OutputStream out = dstModule.getOutputStream(dstDir, srcPath)) {
                state.copy(in, out);
            }
        }
        if (Log.willLogFine()) {
            Log.logFine("Copied " + srcPath);
        }
        record(state, dstModule, dstDir, srcPath);
    }
    
}
