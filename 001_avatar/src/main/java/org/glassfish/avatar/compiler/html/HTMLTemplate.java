package org.glassfish.avatar.compiler.html;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.xml.namespace.QName;

import org.glassfish.avatar.Constants;
import org.glassfish.avatar.Options;
import org.glassfish.avatar.archive.Module;
import org.glassfish.avatar.archive.ModuleFile;
import org.glassfish.avatar.compiler.Compiler;
import org.glassfish.avatar.compiler.State;
import org.glassfish.avatar.compiler.transforms.GenerateViewJS;
import org.glassfish.avatar.tree.ElementNode;
import org.glassfish.avatar.tree.Namespace;
import org.glassfish.avatar.util.Buffer;

/**
 * The page written for a view. The template is a file in the core module's {@code src/} with
 * the placeholders {@code @LANG@} (a lang attribute), {@code @TITLE@}, {@code @HEAD@} and
 * {@code @VIEW@}. The head links the widget library ({@code <widgetLib>Css}, {@code <widgetLib>Loader},
 * {@code <widgetLib>Script}), the css nodes of the tree, the script nodes, and the generated
 * scripts of the core and of each view module, for the locale of the page.
 */
public class HTMLTemplate {

    private static final String TEMPLATE = "page.template";

    public static HTMLTemplate load(Options options) {
        return new HTMLTemplate();
    }

    /**
     * The path of the template in the core module's source directory.
     */
    public String getFileName() {
        return TEMPLATE;
    }

    /**
     * The prefix that local widget library paths carry in the options (option
     * {@code localPrefix}), or null.
     */
    public static String getLocalPrefix(Options options) {
        return options.get("localPrefix");
    }

    /**
     * The path without the prefix, when it starts with it.
     */
    public static String stripPrefix(String path, String prefix) {
        if (path != null && prefix != null && path.startsWith(prefix)) {
            return path.substring(prefix.length());
        }
        return path;
    }

    @SuppressWarnings("unchecked")
    public String generate(Module core, Module viewModule, Options options, ElementNode view) throws Exception {
        State state = Compiler.getState();
        Locale locale = state.getPageLocale();
        String widgetLib = options.get("widgetLib");
        String prefix = options.isOffline() ? getLocalPrefix(options) : null;
        StringBuilder head = new StringBuilder();

        Set<String> css = new LinkedHashSet<String>();
        for (String path : options.getList(widgetLib + "Css")) {
            css.add(stripPrefix(path, prefix));
        }
        List<ElementNode> scripts = new ArrayList<ElementNode>();
        for (ElementNode root : state.getTree().getRootNodes()) {
            if (root.getName().equals(Constants.CSS)) {
                String href = root.getAttributeValue(Constants.HREF.getLocalPart());
                // Production builds copy css/ into bin/
                if (!options.isDebug() && href.startsWith(Module.Directory.Css.path())) {
                    href = Module.Directory.Binary.path() + href.substring(Module.Directory.Css.path().length());
                }
                css.add(stripPrefix(href, prefix));
            } else if (root.getName().equals(Constants.SCRIPT)) {
                scripts.add(root);
            }
        }
        for (String href : css) {
            head.append("<link rel=\"stylesheet\" href=\"").append(escape(href)).append("\">\n");
        }

        String loader = options.get(widgetLib + "Loader");
        if (loader != null) {
            script(head, stripPrefix(loader, prefix));
        }
        for (String path : options.getList(widgetLib + "Script")) {
            script(head, stripPrefix(path, prefix));
        }
        for (ElementNode node : scripts) {
            String src = node.getAttributeValue("src");
            if (src != null) {
                script(head, src);
            } else if (node.hasChildren()) {
                head.append("<script>").append(node.getFirstChild().asTextNode().getValue()).append("</script>\n");
            }
        }
        for (Namespace ns : (List<Namespace>) state.getData(GenerateViewJS.GENERATED_NAMESPACES_KEY)) {
            script(head, state.getFileName(locale, Module.Directory.Binary.path() + ns.getNameAsModule() + ".js"));
        }

        String title = GenerateViewJS.localize(state.getBundle(locale), view.bundleKeyFor(QName.valueOf("title")),
                view.getAttributeValue("title"));
        ModuleFile file = core.getFile(Module.Directory.Source, TEMPLATE);
        return Buffer.readString(file)
                .replace("@LANG@", locale == null ? "" : " lang=\"" + locale.toLanguageTag() + "\"")
                .replace("@TITLE@", escape(title == null ? viewId(view) : title))
                .replace("@HEAD@", head.toString())
                .replace("@VIEW@", escape(viewId(view)));
    }

    private static String viewId(ElementNode view) {
        String id = view.getAttributeValue("id");
        return id == null ? "" : id;
    }

    private static void script(StringBuilder head, String src) {
        head.append("<script src=\"").append(escape(src)).append("\"></script>\n");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
