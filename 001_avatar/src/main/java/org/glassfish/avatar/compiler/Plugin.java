/*
 * Holds one plugin module's path, dependency names, exports symbol, name, namespace and stylesheet
 * paths. It is built from an element's attributes or from plain strings. Setters normalize input
 * as it arrives: they apply option substitution when a compiler state exists, trim entries and
 * split comma-separated lists. getShimConfig renders the plugin as one entry of a shim
 * configuration. The entry starts with a comma so it can follow a previous entry.
 */
package org.glassfish.avatar.compiler;

import java.util.HashSet;

import org.glassfish.avatar.archive.Module;
import org.glassfish.avatar.tree.ElementNode;

/**
 *
 * A simple bean describing a plugin module used in an application, with its dependencies,
 * exports and stylesheets.
 *
 */
public class Plugin {

    private String path;
    private HashSet<String> deps;
    private String exports = null;
    private String targetNamespace;
    private String name;
    private HashSet<String> css;

    public Plugin(ElementNode node) {
        // Reads the path, deps, exports, name and css attributes, and takes the namespace from the
        // element's target namespace name.
        this(node.getAttributeValue("path"),
                node.getAttributeValue("deps"),
                node.getAttributeValue("exports"),
                node.getAttributeValue("name"),
                node.getAttributeValue("css"),
                node.getTargetNamespace().getName());
    }

    /**
     * The stylesheet set is always created, but the dependency set stays null when deps is null.
     */
    public Plugin(String path, String deps, String exports, String name, String css, String ns) {
        setPath(path);
        targetNamespace = ns;
        this.name = name;
        setDependencies(deps);
        setCSS(css);
        setExports(exports);
    }

    /**
     * Steps, in order: substitute options, drop one leading slash, drop the binary directory
     * prefix, drop a .js suffix. For example, /lib/foo.js becomes lib/foo when lib is not that
     * prefix.
     */
    public void setPath(String path) {
        if (Compiler.getState() != null) {
            path = Compiler.getState().getOptions().substitute(path);
        }
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        if (path.startsWith(Module.Directory.Binary.path())) {
            path = path.substring(Module.Directory.Binary.path().length());
        }
        if (path.endsWith(".js")) {
            path = path.substring(0, path.length() - 3);
        }
        this.path = path;
    }

    public void setNamespace(String ns) {
        this.targetNamespace = ns;
    }

    public String getNamespace() {
        return targetNamespace;
    }

    public Plugin(String path) {
        this(path, null, null, null, null, null);
    }

    /**
     * Splits on commas, trims each entry and skips empty ones. Names accumulate across calls, and
     * duplicates collapse. For example, " a, ,b " gives {a, b}.
     */
    public void setDependencies(String depStr) {
        if (depStr != null) {
            if (deps == null) {
                deps = new HashSet();
            }
            for (String depName : depStr.split(",")) {
                depName = depName.trim();
                if (depName.length() > 0) {
                    deps.add(depName.trim());
                }
            }
        }
    }

    /**
     * Same splitting as for dependencies, except that option substitution is applied to each
     * trimmed path.
     */
    public void setCSS(String cssFiles) {
        if (css == null) {
            css = new HashSet();
        }
        if (cssFiles != null) {
            State state = Compiler.getState();
            for (String cssPath : cssFiles.split(",")) {
                cssPath = cssPath.trim();
                if (cssPath.length() > 0) {
                    if (state != null) {
                        cssPath = state.getOptions().substitute(cssPath);
                    }
                    css.add(cssPath);
                }
            }
        }
    }

    public HashSet<String> getCSS() {
        return css;
    }

    public Boolean hasCSS() {
        return css != null && css.size() > 0;
    }

    public HashSet<String> getDependencies() {
        return deps;
    }

    /**
     * A null argument leaves any earlier exports value in place.
     */
    public void setExports(String exportStr) {
        if (exportStr != null) {
            this.exports = exportStr;
        }
    }

    public String getExports() {
        return exports;
    }

    /**
     * An explicit name wins; otherwise the last path segment is used, e.g. lib/foo gives foo.
     */
    public String getName() {
        if (name != null) {
            return name;
        } else if (path == null) {
            return null;
        } else if (path.contains("/")) {
            return path.substring(path.lastIndexOf("/") + 1);
        } else {
            return path;
        }
    }

    public String getPath() {
        return path;
    }

    /**
     * For example, name foo with exports Foo and deps {bar} gives ,"foo": { exports: "Foo", deps:
     * ["bar"] } with line breaks and padding. Without deps the list defaults to ["jquery"]. The
     * substring removes the trailing comma, and dependency order follows HashSet iteration.
     */
    public String getShimConfig() {
        String shimConfig = ",\n                     ";
        shimConfig += "\"" + getName() + "\": {\n                         ";
        if (exports != null) {
            shimConfig += "exports: \"" + exports + "\",\n                         ";
        }
        shimConfig += "deps: [";
        if (deps != null && deps.size() > 0) {
            for (String depName : deps) {
                shimConfig += "\"" + depName + "\",";
            }
            shimConfig = shimConfig.substring(0, shimConfig.length() - 1);
        } else {
            shimConfig += "\"jquery\"";
        }
        shimConfig += "]\n                     }";
        return shimConfig;
    }
}
