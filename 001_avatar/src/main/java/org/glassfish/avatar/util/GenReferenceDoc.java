/*
 * Builds one HTML reference page from view module XML sources by joining three text resources with
 * the output of two XSLT passes. The constructor compiles both stylesheets and collects the view
 * module sets of the default parent archive and each of its ancestors. getHtml then writes the
 * first fragment, the per-file documentation pass, the middle fragment, the navigation pass and
 * the last fragment into a single StringWriter. Both passes walk the same sets, modules and sorted
 * paths, holding each set's read lock while they do. main checks the optional widget library
 * option and prints the page to standard output.
 */
package org.glassfish.avatar.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.glassfish.avatar.archive.FileArchive;
import org.glassfish.avatar.archive.Module;
import org.glassfish.avatar.archive.ModuleArchive;
import org.glassfish.avatar.archive.ModuleSet;
import org.glassfish.avatar.compiler.transforms.Parse;

/**
 * Generates reference documentation.
 */
public class GenReferenceDoc {

    private static final String JQUERY = "jquery";

    private static final String DIJIT = "dijit";
    
    private static final String JQUERYMOBILE = "jquerymobile";

    private static final String NODE_XML = "node.xml";
    
    private static final String MODEL_XML = "model.xml";

    private static final String DEFINITION_XML = "definition.xml";

    private static final String INTERNAL_XML = "internal.xml";

    private static final String MODEL_LIBRARY_XML = "modelLibrary.xml";

    private static final String NODE_JQUERY_XML = "jquery/node-jquery.xml";

    private static final String COMMON_JQUERY_XML = "jquery/common-jquery.xml";

    private final Templates ts1;

    private final Templates ts2;

    private final String widgetLib;

    private final List<ModuleSet> sets;

    /**
     * Generate reference documentation of all available view modules
     * @param args optional --widgetLib=NAME
     */
    public static void main(String[] args) throws Exception {
        // Used when no argument is given; a single argument must be the --widgetLib= option.
        String widgetLib = "jquery";
        if (args.length > 1) {
            displayUsageAndExit();
        }
        else if (args.length == 1) {
            if (args[0].startsWith("--widgetLib=")) {
                widgetLib = args[0].substring("--widgetLib=".length());
                // Only these three names are accepted; any other value, or more than one argument,
                // prints usage and exits with status 1.
                if (!(widgetLib.equals(JQUERY) || widgetLib.equals(DIJIT) || widgetLib.equals(JQUERYMOBILE))) {
                    displayUsageAndExit();
                }
            }
            else {
                displayUsageAndExit();
            }
        }

        GenReferenceDoc gjd = new GenReferenceDoc(widgetLib);
        System.out.println(gjd.getHtml());
    }

    private static void displayUsageAndExit() {
        System.out.println(
                "\nUsage: genReferenceDoc [options]\n" +
                "Options:\n\n" +
                "   --widgetLib=NAME      Name must be 'jquery' (default), 'jquerymobile' or 'dijit'.\n");
        System.exit(1);
    }

    /**
     * The default entry point for transformations.
     *
     * @param widgetLib  Should be either 'jquery', 'jquerymobile' or 'dijit'
     */
    public GenReferenceDoc(String widgetLib) throws Exception {
        this.widgetLib = widgetLib;

        // prepare the xslt transformation chain
        TransformerFactory factory = TransformerFactory.newInstance();
        // Templates are compiled once here; each pass creates its own Transformer from them.
        ts1 = factory.newTemplates(new StreamSource(Parse.class.getResourceAsStream("genReferenceDoc1.xsl")));
        ts2 = factory.newTemplates(new StreamSource(Parse.class.getResourceAsStream("genReferenceDoc2.xsl")));

        sets = new ArrayList<ModuleSet>();
        // Sets are gathered from the default parent archive up through each parent until getParent
        // returns null, and the output follows that order.
        for (ModuleArchive archive = FileArchive.getDefaultParentArchive(); archive != null; archive = archive.getParent()) {
            sets.add(archive.getViewModules());
        }
    }

    public String getHtml() throws Exception {
        StringWriter writer = new StringWriter();
        
        // The order of these five writes sets the page layout: each fragment must come before the
        // generated block that follows it.
        readTemplate("referenceDoc.pre", writer);
        generateDocs(writer);

        readTemplate("referenceDoc.mid", writer);
        generateNav(writer);
        
        readTemplate("referenceDoc.post", writer);
        
        return writer.toString();
    }
    
    private void readTemplate(String fileName, StringWriter writer) throws IOException {
        try (InputStream is = Parse.class.getResourceAsStream(fileName)) {
            // The whole resource is buffered as bytes before decoding, so a UTF-8 character split
            // across two 1024-byte reads still decodes correctly.
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[1024];
                int length;
                while ((length = is.read(buffer)) != -1) {
                    baos.write(buffer, 0, length);
                }
                writer.append(new String(baos.toByteArray(), "UTF-8"));
            }
        }
    }
    
    private void generateDocs(StringWriter writer) throws Exception {
        Transformer tx = ts1.newTransformer();
        // One transformer serves every file in this pass; the fileName parameter is overwritten
        // before each transform.
        tx.setParameter("widgetLib", widgetLib);
        for (ModuleSet set : sets) {
            // The read release is closed only after every module in the set has been transformed.
            try (ModuleSet.Release r = set.acquireRead()) {
                for (Module m : set) {
                    // TODO Sorting is applied only within one module
                    Collection<String> paths = m.getPaths(Module.Directory.Source, new Matcher<String>() {
                        @Override
                        public boolean matches(String target) {
                            return target.endsWith(".xml");
                        }
                    });
                    for (String path : sortPaths(paths)) {
                        // Progress goes to standard error so that standard output, which main uses
                        // for the page, carries only HTML.
                        System.err.println("Processing " + path + " ...");
                        tx.setParameter("fileName", path);
                        try (InputStream in = m.getInputStream(Module.Directory.Source, path)) {
                            tx.transform(
                                new StreamSource(in),
                                new StreamResult(writer)
                            );
                        }
                    }
                }
            }
        }
    }
    
    private void generateNav(StringWriter writer) throws Exception {
        // Same traversal and path order as generateDocs, but with no fileName parameter and no
        // progress output.
        Transformer tx = ts2.newTransformer();
        tx.setParameter("widgetLib", widgetLib);
        for (ModuleSet set : sets) {
            try (ModuleSet.Release r = set.acquireRead()) {
                for (Module m : set) {
                    // TODO Sorting is applied only within one module
                    Collection<String> paths = m.getPaths(Module.Directory.Source, new Matcher<String>() {
                        @Override
                        public boolean matches(String target) {
                            return target.endsWith(".xml");
                        }
                    });
                    for (String path : sortPaths(paths)) {
                        try (InputStream in = m.getInputStream(Module.Directory.Source, path)) {
                            tx.transform(
                                new StreamSource(in),
                                new StreamResult(writer)
                            );
                        }
                    }
                }
            }
        }
    }

    /**
     * Example: [a.xml, node.xml, model.xml, definition.xml, jquery/node-jquery.xml, internal.xml,
     * modelLibrary.xml] becomes [model.xml, node.xml, jquery/node-jquery.xml, a.xml, internal.xml,
     * definition.xml], and then [model.xml, node.xml, jquery/node-jquery.xml, a.xml,
     * definition.xml, internal.xml]. Each later move to 0 lands in front of the earlier ones, and
     * each later move to the end lands behind them. Any path not named here keeps the order in
     * which the collection iterated it.
     */
    private static Collection<String> sortPaths(Collection<String> paths) {
        ArrayList<String> sorted = new ArrayList<String>(paths);

        // modelLibrary.xml is left out
        sorted.remove(MODEL_LIBRARY_XML);

        // node-jquery.xml goes to the front
        moveTo(sorted, NODE_JQUERY_XML, 0);

        // node.xml goes just before node-jquery.xml
        moveTo(sorted, NODE_XML, 0);

        // model.xml goes just before node.xml
        moveTo(sorted, MODEL_XML, 0);

        // definition.xml goes towards the end
        moveTo(sorted, DEFINITION_XML, sorted.size() - 1);

        // internal.xml must go after definition.xml
        moveTo(sorted, INTERNAL_XML, sorted.size() - 1);

        // common-jquery.xml must go last
        moveTo(sorted, COMMON_JQUERY_XML, sorted.size() - 1);

        return sorted;
    }

    /**
     * Only the first occurrence is moved, and absent paths are ignored. An end index of size - 1,
     * taken before the removal, equals the size after it, so add appends.
     */
    private static void moveTo(ArrayList<String> sorted, String path, int index) {
        if (sorted.contains(path)) {
            sorted.remove(path);
            sorted.add(index, path);
        }
    }
}
