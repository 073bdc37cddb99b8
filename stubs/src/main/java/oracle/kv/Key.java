/*
 * Stand-in for oracle.kv.Key of the Oracle NoSQL Database client (no store server can be had):
 * a key path of major and minor components, written as /major/-/minor with '/' and '%' in a
 * component escaped as %2F and %25.
 */
package oracle.kv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Key implements Comparable<Key> {

    private Key(List<String> majorPath, List<String> minorPath) {
        this.majorPath = Collections.unmodifiableList(new ArrayList<>(majorPath));
        this.minorPath = Collections.unmodifiableList(new ArrayList<>(minorPath));
    }

    public static Key createKey(String majorComponent) {
        return new Key(List.of(majorComponent), List.of());
    }

    public static Key createKey(String majorComponent, List<String> minorPath) {
        return new Key(List.of(majorComponent), minorPath);
    }

    public List<String> getMinorPath() {
        return minorPath;
    }

    /**
     * True when this key's major path equals the other's and its minor path starts the other's.
     */
    boolean isPrefix(Key key) {
        return majorPath.equals(key.majorPath) && minorPath.size() <= key.minorPath.size()
                && minorPath.equals(key.minorPath.subList(0, minorPath.size()));
    }

    public static Key fromString(String s) {
        List<String> major = new ArrayList<>();
        List<String> minor = new ArrayList<>();
        List<String> path = major;
        for (String c : s.substring(1).split("/", -1)) {
            if (c.equals("-") && path == major) {
                path = minor;
            } else {
                path.add(c.replace("%2F", "/").replace("%25", "%"));
            }
        }
        return new Key(major, minor);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        majorPath.forEach(c -> sb.append('/').append(escape(c)));
        if (!minorPath.isEmpty()) {
            sb.append("/-");
            minorPath.forEach(c -> sb.append('/').append(escape(c)));
        }
        return sb.toString();
    }

    private static String escape(String c) {
        return c.replace("%", "%25").replace("/", "%2F");
    }

    @Override
    public int compareTo(Key other) {
        int r = compare(majorPath, other.majorPath);
        return r != 0 ? r : compare(minorPath, other.minorPath);
    }

    private static int compare(List<String> a, List<String> b) {
        for (int i = 0; i < Math.min(a.size(), b.size()); i++) {
            int r = a.get(i).compareTo(b.get(i));
            if (r != 0) {
                return r;
            }
        }
        return a.size() - b.size();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Key && compareTo((Key) o) == 0;
    }

    @Override
    public int hashCode() {
        return majorPath.hashCode() * 31 + minorPath.hashCode();
    }

    private final List<String> majorPath;
    private final List<String> minorPath;
}
