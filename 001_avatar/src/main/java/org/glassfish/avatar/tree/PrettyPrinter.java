/*
 * A Visitor that prints the tree to standard output. It prints namespace names, each element's
 * name with its attributes and namespace declarations, and each text node's toString. Output is
 * indented two spaces per depth level. Every callback returns true, so the whole tree is walked.
 */
package org.glassfish.avatar.tree;

import java.util.Map;

import javax.xml.namespace.QName;

public class PrettyPrinter extends Visitor {
    private static String SPACES = "                                                                        ";

    @Override
    public boolean visitNamespace(Namespace namespace) {
        System.out.println("Namespace " + namespace.getName());
        return true;
    }

    @Override
    public boolean beginVisitElementNode(ElementNode node, int depth) {

        // The indent is the first 2*depth characters of SPACES, for example four spaces at depth
        // 2.
        String spaces = SPACES.substring(0, 2 * depth);

        System.out.println(spaces + node.getName());
        // Attributes
        if (!node.getAttributes().isEmpty()) {
            System.out.print(spaces + " Attributes: ");
            for (Map.Entry<QName, String> e : node.getAttributes().entrySet()) {
                System.out.print(e.getKey() + "='" + e.getValue() + "' ");
            }
            System.out.println("");
        }

        // Namespace decls
        if (!node.getNamespaceDecls().isEmpty()) {
            System.out.print(spaces + " Namespace Decls: ");
            for (Map.Entry<String, String> e : node.getNamespaceDecls()
                    .entrySet()) {
                // An empty prefix is the default namespace, so it prints as xmlns rather than
                // xmlns:prefix.
                String key = (e.getKey().length() == 0) ? "xmlns" : "xmlns:"
                        + e.getKey();
                System.out.print(key + "='" + e.getValue() + "' ");
            }
            System.out.println("");
        }

        return true;
    }

    @Override
    public boolean visitTextNode(TextNode node, int depth) {
        System.out.print(SPACES.substring(0, 2 * depth));
        System.out.println(node.toString());
        return true;
    }
}
