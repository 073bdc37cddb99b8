package org.glassfish.avatar.compiler.transforms;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import javax.xml.namespace.QName;

import org.glassfish.avatar.Constants;
import org.glassfish.avatar.archive.Module;
import org.glassfish.avatar.archive.ModuleFile;
import org.glassfish.avatar.compiler.Definition;
import org.glassfish.avatar.compiler.ELCompiler;
import org.glassfish.avatar.compiler.Plugin;
import org.glassfish.avatar.compiler.Property;
import org.glassfish.avatar.compiler.State;
import org.glassfish.avatar.tree.ElementNode;
import org.glassfish.avatar.tree.Namespace;
import org.glassfish.avatar.tree.Node;
import org.glassfish.avatar.tree.SourceException;
import org.glassfish.avatar.tree.TextNode;
import org.glassfish.avatar.tree.Tree;
import org.glassfish.avatar.util.StringUtil;

/**
 * Writes the script of each view module, and of the core module, as one AMD module named after
 * it, e.g. {@code define('application', ['org/glassfish/avatar'], function (org_glassfish_avatar)
 * {...})}. In it, {@code module} is the exported object; it holds the code of the module's
 * definitions in use, its model declarations and instances, and {@code module.views}, the nodes of
 * its views with their attributes (localized) and their compiled bindings. The core script also
 * holds the definitions of extension archives, which get no script of their own.
 */
public class GenerateViewJS extends GenerateJS {

    /** The key of the namespaces that get a script (a list), the core first */
    public static final String GENERATED_NAMESPACES_KEY = "generated.namespaces";

    private static final String CORE = "org.glassfish.avatar";

    /** The namespaces that get a script: the core, then each module with sources. */
    private List<Namespace> generated;

    public GenerateViewJS() {
        super("generate view js");
    }

    /**
     * The required modules and plugins are stored on every run, whether or not a script is
     * regenerated.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void execute(State state) throws Exception {
        if (state.isTarget()) {
            definitionsInUse = (Set<Definition>) state.getData(ValidateNodes.DEFINITIONS_IN_USE_KEY);
            Map<String, Plugin> requiredPlugins = new LinkedHashMap<String, Plugin>();
            for (Definition def : definitionsInUse) {
                for (Plugin plugin : def.getPlugins().values()) {
                    requiredPlugins.put(plugin.getName(), plugin);
                }
            }
            Map<String, String> requiredModules = new LinkedHashMap<String, String>();
            Map<String, List<ModuleFile>> sources = (Map<String, List<ModuleFile>>) state.getData(Parse.SOURCE_FILES_KEY);
            Tree tree = state.getTree();
            generated = new ArrayList<Namespace>();
            generated.add(tree.getNamespace(CORE));
            for (Module module : state.getModules()) {
                if (!sources.get(module.getName()).isEmpty()) {
                    generated.add(tree.getNamespace(module.getName()));
                }
            }
            for (Namespace ns : generated) {
                for (Namespace dep : dependencies(tree, ns)) {
                    requiredModules.put(scriptOf(dep).getNameAsModule(), ns.getNameAsModule());
                }
            }
            state.addData(REQUIRED_MODULES_KEY, requiredModules);
            state.addData(REQUIRED_PLUGINS_KEY, requiredPlugins);
            state.addData(GENERATED_NAMESPACES_KEY, generated);
        }
        super.execute(state);
    }

    @Override
    protected void record(State state, Module module, String path) {
        state.addFileToList("all.js.files", module.getFile(DST_DIR, path));
        state.addBundle(bundle);
    }

    /**
     * The namespace whose script holds the definitions of the given one: its own, or the core's
     * for a namespace of a parent archive (the system archive or an extension).
     */
    private Namespace scriptOf(Namespace ns) {
        return generated.contains(ns) ? ns : generated.get(0);
    }

    /**
     * The core module first (unless this is the core), then the namespaces this one depends on.
     */
    private static List<Namespace> dependencies(Tree tree, Namespace ns) {
        List<Namespace> result = new ArrayList<Namespace>();
        Namespace core = tree.getNamespace(CORE);
        if (ns != core) {
            result.add(core);
        }
        List<Namespace> deps = new ArrayList<Namespace>(ns.getDependencies());
        deps.sort(null);
        for (Namespace dep : deps) {
            if (dep != core) {
                result.add(dep);
            }
        }
        return result;
    }

    @Override
    protected void generateModule(State state, Module module, OutputStream moduleOS) throws Exception {
        Tree tree = state.getTree();
        Namespace ns = tree.getNamespace(module.getName());
        OutputStreamWriter out = new OutputStreamWriter(moduleOS, StandardCharsets.UTF_8);
        List<Namespace> deps = dependencies(tree, ns);
        out.append("define(").append(quote(ns.getNameAsModule())).append(", [");
        for (int i = 0; i < deps.size(); i++) {
            out.append(i > 0 ? ", " : "").append(quote(scriptOf(deps.get(i)).getNameAsModule()));
        }
        out.append("], function (");
        for (int i = 0; i < deps.size(); i++) {
            out.append(i > 0 ? ", " : "").append(deps.get(i).getNameAsParameter());
        }
        out.append(") {");
        indent = 4;
        out.append(indent()).append("var module = {};");
        if (CORE.equals(ns.getName())) {
            out.append(indent()).append("var ").append(ns.getNameAsParameter()).append(" = module;");
        }

        // The code of the definitions in use, in source order
        List<Definition> defs = new ArrayList<Definition>();
        for (Definition def : definitionsInUse) {
            if (scriptOf(def.getNamespace()) == ns) {
                defs.add(def);
            }
        }
        defs.sort(Comparator.comparing(d -> d.getNode().getSource()));
        for (Definition def : defs) {
            if (debug) {
                out.append(indent()).append("// ").append(def.toString());
            }
            String id = def.getExportedId();
            if (def.getCodeType() == Definition.CodeType.Prototype) {
                out.append(indent()).append("var ").append(id).append(" = ").append(def.getCode().trim()).append(";");
            } else {
                writeCode(out, def.getCode());
            }
            if (def.isExported()) {
                export(out, id);
            }
        }

        // Model declarations and instances, then the views
        List<ElementNode> views = new ArrayList<ElementNode>();
        for (ElementNode root : tree.getRootNodes()) {
            if (root.getTargetNamespace() != ns) {
                continue;
            }
            QName name = root.getName();
            if (name.equals(Constants.VIEW)) {
                views.add(root);
            } else if ((name.equals(Constants.MODEL) || name.equals(Constants.CONTROLLER))
                    && root.getAttributeValue("id") != null && root.getAttributeValue("idref") != null) {
                String id = root.getAttributeValue("id");
                out.append(indent()).append("var ").append(id).append(" = new ")
                        .append(qualify(tree, ns, root, root.getAttributeValue("idref"))).append("();");
                export(out, id);
            } else if (!name.equals(Constants.DEFINITION)
                    && tree.getDefinition(root).getType() == Definition.Type.ModelDef) {
                writeCode(out, root.getFirstChild().asTextNode().getValue());
                export(out, root.getConstructor().getName());
            }
        }
        out.append(indent()).append("module.views = [");
        indent(4);
        for (int i = 0; i < views.size(); i++) {
            writeNode(state, out, views.get(i));
            out.append(i < views.size() - 1 ? "," : "");
        }
        indent(-4);
        out.append(indent()).append("];");
        out.append(indent()).append("return module;");
        out.append("\n});\n");
        out.flush();
    }

    /**
     * The JS name of the node an idref points to, qualified by its module's parameter when it is
     * in another namespace.
     */
    private static String qualify(Tree tree, Namespace ns, ElementNode node, String idref) throws SourceException {
        QName id = tree.getNodeGlobalId(idref, node);
        Namespace target = tree.getNamespaceFromUri(id.getNamespaceURI(), false);
        return target == ns ? id.getLocalPart() : target.getNameAsParameter() + "." + id.getLocalPart();
    }

    private void export(OutputStreamWriter out, String id) throws Exception {
        out.append(indent()).append("module.").append(id).append(" = ").append(id).append(";");
    }

    private void writeCode(OutputStreamWriter out, String code) throws Exception {
        for (String line : code.stripIndent().strip().split("\n")) {
            out.append(indent()).append(line.stripTrailing());
        }
    }

    /**
     * Writes one node as an object literal: its definition id as type, the tag of an HTML
     * element, its plain attributes, the bindings of its expression attributes and its children.
     * Text becomes a text node, or an output node when it holds an expression.
     */
    private void writeNode(State state, OutputStreamWriter out, ElementNode node) throws Exception {
        Tree tree = state.getTree();
        Definition def = tree.getDefinition(node);
        if (debug) {
            generateNodeComment(state, node, def, out);
        }
        out.append(indent()).append("{");
        indent(4);
        out.append(indent()).append("type: ").append(quote(def.getId()));
        String tag = node.getAttributes().get(Constants.HTML_NAME);
        if (tag != null) {
            out.append(",").append(indent()).append("tag: ").append(quote(tag));
        }
        StringBuilder attrs = new StringBuilder();
        StringBuilder bindings = new StringBuilder();
        for (Map.Entry<QName, String> e : node.getAttributes().entrySet()) {
            QName name = e.getKey();
            String value = e.getValue();
            Property prop = def.getProperty(name.getLocalPart());
            if (name.equals(Constants.HTML_NAME)) {
                continue;
            } else if (prop != null && prop.getType() != Property.Type.String && StringUtil.containsExpr(value)) {
                ELCompiler el = new ELCompiler();
                el.indent(indent);
                bindings.append(bindings.length() > 0 ? "," : "")
                        .append(el.compile(state, node, name.getLocalPart(), value, prop.getType()));
            } else {
                attrs.append(attrs.length() > 0 ? ", " : "").append(quote(StringUtil.toXmlString(name)))
                        .append(": ").append(quote(localize(bundle, node.bundleKeyFor(name), value)));
            }
        }
        if (attrs.length() > 0) {
            out.append(",").append(indent()).append("attrs: { ").append(attrs).append(" }");
        }
        if (bindings.length() > 0) {
            out.append(",").append(indent()).append("bindings: {").append(bindings).append(indent()).append("}");
        }
        if (node.hasChildren()) {
            out.append(",").append(indent()).append("children: [");
            indent(4);
            List<Node> children = node.getChildren();
            for (int i = 0; i < children.size(); i++) {
                ElementNode child = children.get(i).asElementNode();
                if (child == null) {
                    TextNode text = children.get(i).asTextNode();
                    String value = localize(bundle, text.getBundleKey(), text.getValue());
                    child = StringUtil.containsExpr(value)
                            ? text.toOutputElementNode(tree, value) : text.toTextElementNode(tree, value);
                }
                writeNode(state, out, child);
                out.append(i < children.size() - 1 ? "," : "");
            }
            indent(-4);
            out.append(indent()).append("]");
        }
        indent(-4);
        out.append(indent()).append("}");
    }

    /**
     * The text of the key in the bundle, or the source text when it has none.
     */
    public static String localize(ResourceBundle bundle, String key, String value) {
        if (key == null || bundle == null) {
            return value;
        }
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return value;
        }
    }

    private static String quote(String s) {
        return "'" + s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
                .replace("</", "<\\/") + "'";
    }
}
