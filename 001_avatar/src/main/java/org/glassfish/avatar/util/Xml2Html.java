/*
 * Command-line tool that renders one XML file to HTML on standard output through an XSLT
 * stylesheet loaded as a resource beside the Parse class. The stylesheet is compiled once into
 * Templates in the constructor, and each convert call makes its own Transformer from it.
 */
package org.glassfish.avatar.util;

import java.io.File;
import java.io.FileInputStream;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.glassfish.avatar.compiler.transforms.Parse;

public class Xml2Html {
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: xml2html file.xml");
            System.exit(1);
        }
        new Xml2Html().convert(args[0]);
    }

    private final Templates ts;

    public Xml2Html() throws Exception {
        TransformerFactory factory = TransformerFactory.newInstance();
        ts = factory.newTemplates(new StreamSource(
                Parse.class.getResourceAsStream("xml2html.xsl")));
    }

    private void convert(String fileName) throws Exception {
        Transformer tx = ts.newTransformer();
        // Only the last path segment is passed, so "a/b/c.xml" becomes "c.xml"; without a slash
        // lastIndexOf gives -1 and the whole name is kept.
        tx.setParameter("fileName", fileName.substring(fileName.lastIndexOf("/")+1)); // trim prj. structure
        File file = new File(fileName);
        try (FileInputStream in = new FileInputStream(file)) {
            // Giving the file name as system id lets relative references inside the XML resolve
            // against its location.
            StreamSource source = new StreamSource(in, fileName);
            tx.transform(source, new StreamResult(System.out));
        }
    }
}
