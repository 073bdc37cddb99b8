package org.glassfish.avatar;

import javax.xml.namespace.QName;

/**
 * Names of the core elements and of the attributes the compiler reads. Each element lives in the
 * core namespace, whose module is "org.glassfish.avatar", and its local name is the id of the core
 * definition that describes it (view/org.glassfish.avatar/src/*.xml in the system archive).
 */
public final class Constants {

    private static final String AVATAR_NS = "http://www.glassfish.org/avatar";

    // Elements, each with a core definition of the same id
    public static final QName DEFINITION = new QName(AVATAR_NS, "definition");
    public static final QName UINODE = new QName(AVATAR_NS, "uiNode");
    public static final QName VIEW = new QName(AVATAR_NS, "view");
    public static final QName MODEL = new QName(AVATAR_NS, "model");
    public static final QName CONTROLLER = new QName(AVATAR_NS, "controller");
    public static final QName SOCKET_MODEL = new QName(AVATAR_NS, "socketModel");
    public static final QName PUSH_MODEL = new QName(AVATAR_NS, "pushModel");
    public static final QName CSS = new QName(AVATAR_NS, "css");
    public static final QName SCRIPT = new QName(AVATAR_NS, "script");
    public static final QName OUTPUT = new QName(AVATAR_NS, "output");
    public static final QName TEXT = new QName(AVATAR_NS, "text");
    public static final QName HTML = new QName(AVATAR_NS, "html");

    // The code element that ends a definition
    public static final QName CONSTRUCTOR = new QName(AVATAR_NS, "constructor");
    public static final QName PROTOTYPE = new QName(AVATAR_NS, "prototype");
    public static final QName FUNCTION = new QName(AVATAR_NS, "function");

    // Attributes without a namespace
    public static final QName ID = new QName("id");
    public static final QName IDREF = new QName("idref");
    public static final QName HREF = new QName("href");
    public static final QName VALUE = new QName("value");
    public static final QName MAIN = new QName("main");

    /**
     * Carries the tag name of a plain HTML element on its {@link #HTML} node. It is in the core
     * namespace so that it never meets an attribute written in a source.
     */
    public static final QName HTML_NAME = new QName(AVATAR_NS, "htmlName");

    private Constants() {
    }
}
