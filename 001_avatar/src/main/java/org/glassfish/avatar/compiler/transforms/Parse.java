package org.glassfish.avatar.compiler.transforms;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.glassfish.avatar.Constants;
import org.glassfish.avatar.archive.Module;
import org.glassfish.avatar.archive.ModuleFile;
import org.glassfish.avatar.compiler.State;
import org.glassfish.avatar.compiler.Transform;
import org.glassfish.avatar.tree.ElementNode;
import org.glassfish.avatar.tree.Identifier;
import org.glassfish.avatar.tree.Namespace;
import org.glassfish.avatar.tree.Source;
import org.glassfish.avatar.tree.SourceException;
import org.glassfish.avatar.tree.TextNode;
import org.glassfish.avatar.tree.Tree;
import org.glassfish.avatar.util.Matcher;

/**
 * Parses the sources of every module of the set into the shared tree.
 * <p>
 * The sources are the {@code .xml}, {@code .html} and {@code .xhtml} files directly in a
 * module's {@code src/}, plus those under {@code src/<widgetLib>/} for the widget library named
 * by the option {@code widgetLib}. Each file must be well-formed XML. Its document element is only
 * a container: its child elements become root nodes and get its namespace declarations.
 * <p>
 * Every node parsed from a module gets the namespace named after the module. Its URI is the one
 * the document element declares for that name, or else {@link Namespace#nameToUri(String)}.
 * Elements in no namespace or in the XHTML namespace become {@link Constants#HTML} nodes that
 * carry their tag in {@link Constants#HTML_NAME}. Whitespace-only text is dropped.
 * <p>
 * The parsed files of each module are stored under {@link #SOURCE_FILES_KEY}, and their times
 * count in the state's base time.
 */
public class Parse extends Transform {

    public static final String SOURCE_FILES_KEY = "module.source.files";

    private static final String XHTML_NS = "http://www.w3.org/1999/xhtml";

    private static final Matcher<String> SOURCES = new Matcher<String>() {
        @Override
        public boolean matches(String target) {
            return target.endsWith(".xml") || target.endsWith(".html") || target.endsWith(".xhtml");
        }
    };

    public Parse() {
        super("parse", false);
    }

    @Override
    public void execute(State state) throws Exception {
        @SuppressWarnings("unchecked")
        Map<String, List<ModuleFile>> sources = (Map<String, List<ModuleFile>>) state.getData(SOURCE_FILES_KEY);
        if (sources == null) {
            sources = new HashMap<String, List<ModuleFile>>();
            state.addData(SOURCE_FILES_KEY, sources);
        }
        String widgetLibDir = state.getOptions().get("widgetLib") + "/";
        for (Module module : state.getModules()) {
            List<ModuleFile> files = new ArrayList<ModuleFile>();
            sources.put(module.getName(), files);
            List<String> paths = new ArrayList<String>(module.getPaths(Module.Directory.Source, SOURCES));
            Collections.sort(paths);
            for (String path : paths) {
                if (path.indexOf('/') < 0 || path.startsWith(widgetLibDir)) {
                    ModuleFile file = module.getFile(Module.Directory.Source, path);
                    parse(state.getTree(), module, file);
                    files.add(file);
                    state.updateBaseLastModifiedTime(file.getLastModifiedTime());
                }
            }
        }
    }

    private void parse(Tree tree, Module module, ModuleFile file) throws Exception {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, true);
        factory.setProperty(XMLInputFactory.IS_COALESCING, true);
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        try (InputStream in = file.getInputStream()) {
            XMLStreamReader reader = factory.createXMLStreamReader(in);
            try {
                Namespace ns = null;
                Map<String, String> rootDecls = new HashMap<String, String>();
                ElementNode current = null;
                int depth = 0;
                while (reader.hasNext()) {
                    int event = reader.next();
                    if (event == XMLStreamConstants.START_ELEMENT) {
                        if (depth++ == 0) {
                            for (int i = 0; i < reader.getNamespaceCount(); i++) {
                                rootDecls.put(reader.getNamespacePrefix(i), reader.getNamespaceURI(i));
                            }
                            ns = tree.getNamespaceFromUri(uriFor(module.getName(), rootDecls), true);
                            continue;
                        }
                        ElementNode node = newElement(reader, new Source(file, reader.getLocation()), ns);
                        if (current == null) {
                            node.addNamespaceDecls(rootDecls);
                            tree.getRootNodes().add(node);
                        } else {
                            current.addChild(node);
                        }
                        current = node;
                    } else if (event == XMLStreamConstants.END_ELEMENT) {
                        if (--depth > 0) {
                            current = current.getParent();
                        }
                    } else if (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA) {
                        if (current != null && reader.getText().trim().length() > 0) {
                            current.addChild(new TextNode(new Source(file, reader.getLocation()), reader.getText()));
                        }
                    }
                }
            } finally {
                reader.close();
            }
        } catch (XMLStreamException e) {
            throw new SourceException(e.getLocation() == null ? null : new Source(file, e.getLocation()),
                    e.getMessage());
        }
    }

    /**
     * The URI declared for the module's name, or the one made from the name.
     */
    private static String uriFor(String moduleName, Map<String, String> decls) {
        for (String uri : decls.values()) {
            try {
                if (Namespace.uriToName(uri).equals(moduleName)) {
                    return uri;
                }
            } catch (RuntimeException e) {
                // not a valid URI, so it cannot name a module
            }
        }
        return Namespace.nameToUri(moduleName);
    }

    private static ElementNode newElement(XMLStreamReader reader, Source source, Namespace ns) {
        QName name = reader.getName();
        String uri = name.getNamespaceURI();
        ElementNode node;
        if (uri == null || uri.length() == 0 || uri.equals(XHTML_NS)) {
            node = new ElementNode(source, Constants.HTML, ns);
            node.addAttribute(Constants.HTML_NAME, name.getLocalPart());
        } else {
            node = new ElementNode(source, name, ns);
        }
        for (int i = 0; i < reader.getNamespaceCount(); i++) {
            node.addNamespaceDecl(reader.getNamespacePrefix(i), reader.getNamespaceURI(i));
        }
        for (int i = 0; i < reader.getAttributeCount(); i++) {
            QName attr = reader.getAttributeName(i);
            String value = reader.getAttributeValue(i);
            node.addAttribute(attr, value);
            if (attr.equals(Constants.ID)) {
                node.setId(new Identifier(ns, value));
            }
        }
        return node;
    }
}
