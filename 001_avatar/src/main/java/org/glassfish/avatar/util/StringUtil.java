package org.glassfish.avatar.util;

import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import org.glassfish.avatar.tree.ElementNode;
import org.glassfish.avatar.tree.Namespace;
import org.glassfish.avatar.tree.SourceException;

/**
 * String helpers for the tree and the compiler.
 */
public final class StringUtil {

    /**
     * A line break together with the white space around it.
     */
    private static final Pattern LINE_SPACE = Pattern.compile("\\s*[\\r\\n]\\s*");
    /**
     * An EL expression, "#{...}" or "${...}".
     */
    private static final Pattern EXPR = Pattern.compile("[#$]\\{[^}]*\\}");

    private StringUtil() {
    }

    /**
     * "prefix:local", or "local" without a prefix.
     */
    public static String toXmlString(QName name) {
        String prefix = name.getPrefix();
        return prefix == null || prefix.length() == 0 ? name.getLocalPart() : prefix + ':' + name.getLocalPart();
    }

    /**
     * Turns each line break and the white space around it into one space, so the result is a
     * single line.
     */
    public static String stripLineSpace(String s) {
        return LINE_SPACE.matcher(s).replaceAll(" ");
    }

    public static boolean containsExpr(String s) {
        return s != null && EXPR.matcher(s).find();
    }

    /**
     * Resolves "prefix:local" through the prefixes in scope at context, and a bare "local" to
     * context's target namespace. The result carries both the namespace URI and the prefix.
     */
    public static QName toXmlQName(String value, ElementNode context) throws SourceException {
        int colon = value.indexOf(':');
        if (colon < 0) {
            Namespace ns = context.getTargetNamespace();
            if (ns == null) {
                throw new SourceException(context.getSource(), "No namespace for '" + value + "'");
            }
            return new QName(ns.getNamespaceUri(), value);
        }
        String prefix = value.substring(0, colon);
        String uri = context.mapPrefixInScope(prefix);
        if (uri == null) {
            throw new SourceException(context.getSource(), "Cannot find namespace for the alias " + prefix);
        }
        return new QName(uri, value.substring(colon + 1), prefix);
    }
}
