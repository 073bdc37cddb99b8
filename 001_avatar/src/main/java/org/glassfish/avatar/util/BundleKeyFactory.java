package org.glassfish.avatar.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.glassfish.avatar.tree.ElementNode;

/**
 * Makes the bundle key of a localized text. The key attribute of the node wins; otherwise the
 * key is made from the text itself, so it stays the same from one compile to the next: its
 * first words and a digest, e.g. "hello.world.2aae6c35".
 */
public class BundleKeyFactory {

    private static final int WORDS = 4;

    private final MessageDigest digest;

    private BundleKeyFactory(MessageDigest digest) {
        this.digest = digest;
    }

    public static BundleKeyFactory load() throws NoSuchAlgorithmException {
        return new BundleKeyFactory(MessageDigest.getInstance("SHA-1"));
    }

    /**
     * attrName is null for the text of the node. Null when the node has no key attribute and
     * there is no value.
     */
    public String keyFor(ElementNode node, String keyAttr, String attrName, String value) {
        String key = node.getAttributeValue(keyAttr);
        if (key != null || value == null) {
            return key;
        }
        // White space is collapsed first, so re-indenting a text keeps its key.
        String text = value.trim().replaceAll("\\s+", " ");
        StringBuilder b = new StringBuilder();
        int words = 0;
        for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{Alnum}]+")) {
            if (word.length() > 0 && words++ < WORDS) {
                b.append(word).append('.');
            }
        }
        byte[] hash = digest.digest(text.getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < 4; i++) {
            b.append(String.format("%02x", hash[i]));
        }
        return b.toString();
    }
}
