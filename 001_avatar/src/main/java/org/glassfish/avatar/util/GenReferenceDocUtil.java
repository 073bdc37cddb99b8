package org.glassfish.avatar.util;

/**
 * Utility functions for ref doc generation.
 */
public class GenReferenceDocUtil {

    /**
     * Check containment of one string in another.
     *
     * @param s1 the containing string
     * @param s2 the contained string
     */
    public static boolean contains(String s1, String s2) {
        return s1.contains(s2);
    }

    /**
     * Check if the string starts with the prefix.
     *
     * @param s the string to check the prefix of
     * @param prefix the prefix
     */
    public static boolean startsWith(String s, String prefix) {
        return s.startsWith(prefix);
    }

    /**
     * Formats the output.
     *
     * @param s any string
     */
    public static String format(String s) {
        // Blank or whitespace-only text becomes a visible placeholder; null throws
        // NullPointerException.
        if (s.trim().length()==0) {
            return "TODO DOC";
        }
        return s;
    }
}
