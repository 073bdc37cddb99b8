package org.glassfish.avatar.util;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.glassfish.avatar.compiler.transforms.Parse;

/**
 * Generates model library, visible by system.model javascript object.
 */
public class GenModelLib {

    private static final String JQUERY = "jquery";

    private static final String DOJO = "dojo";

    private static final String SYSTEM_PATH = "view/org.glassfish.avatar/src/";

    private final Templates ts;

    private final String widgetLib;

    /**
     * Generate model library of all available view modules from commandline
     *
     * @param args optional --widgetLib=NAME
     */
    public static void main(String[] args) throws Exception {
        // With no argument jquery is used; more than one argument or any other option prints usage
        // and exits with status 1.
        String widgetLib = "jquery";
        if (args.length > 1) {
            displayUsageAndExit();
        }
        else if (args.length == 1) {
            if (args[0].startsWith("--widgetLib=")) {
                widgetLib = args[0].substring("--widgetLib=".length());
                // Only jquery and dojo are accepted here, unlike the reference doc generator.
                if (!widgetLib.equals(JQUERY) && !widgetLib.equals(DOJO)) {
                    displayUsageAndExit();
                }
            }
            else {
                displayUsageAndExit();
            }
        }

        GenModelLib glm = new GenModelLib(widgetLib);
        glm.convert();
    }

    private static void displayUsageAndExit() {
        System.out.println(
                "\nUsage: genModelLib [options]\n" +
                "Options:\n\n" +
                "   --widgetLib=NAME      Name must be 'jquery' (default) or 'dojo'.\n");
        System.exit(1);
    }

    /**
     * The default entry point for transformations.
     *
     * @param widgetLib  Should be either 'jquery' or 'dojo'
     */
    public GenModelLib(String widgetLib) throws Exception {
        this.widgetLib = widgetLib;

        // prepare the xslt transformation chain
        TransformerFactory factory = TransformerFactory.newInstance();
        // The stylesheet is resolved relative to the package of Parse and compiled once into
        // reusable Templates.
        ts = factory.newTemplates(new StreamSource(Parse.class.getResourceAsStream("genModelLib.xsl")));
    }

    private void convert() throws Exception {
        Transformer tx = ts.newTransformer();
        tx.setParameter("widgetLib", widgetLib);

        // If we are using the API from the command line we need to give the
        // full path to xslt so it can use common-jquery.xml/common-dijit.xml.
        String commonPath = widgetLib.equals("jquery") ?
                                ClassLoader.getSystemResource(SYSTEM_PATH + "jquery/common-jquery.xml").toString() :
                                ClassLoader.getSystemResource(SYSTEM_PATH + "dijit/common-dijit.xml").toString();
        // The stylesheet gets the full URL of the common file; any library other than "jquery"
        // uses the dijit file.
        tx.setParameter("common", commonPath);
        // The generated library goes to standard output.
        tx.transform(new StreamSource(ClassLoader.getSystemResourceAsStream(SYSTEM_PATH + "modelLibrary.xml")),
                new StreamResult(System.out));
    }
}
