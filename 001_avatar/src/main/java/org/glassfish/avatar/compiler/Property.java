package org.glassfish.avatar.compiler;

import javax.el.ELException;

import com.sun.el.lang.ExpressionBuilder;

import org.glassfish.avatar.tree.ElementNode;
import org.glassfish.avatar.tree.SourceException;
import org.glassfish.avatar.tree.Tree;

/**
 * A property of a definition, read from its {@code <property name type optional i18n>} element.
 * A property is mandatory unless {@code optional="true"}; {@code i18n="true"} puts its values in
 * the resource bundle. Equality is identity, so an own property and an inherited one with the
 * same name stay distinct.
 */
public class Property {

    /**
     * String is a plain value. Expr is evaluated on an event, ExprR binds the model to the UI and
     * ExprLR binds both ways.
     */
    public enum Type { String, Expr, ExprLR, ExprR }

    private final String name;
    private final Type type;
    private final boolean i18n;
    private final boolean optional;

    public Property(ElementNode e) throws SourceException {
        this(e.getAttributeValue("name"), typeOf(e), "true".equals(e.getAttributeValue("i18n")),
                "true".equals(e.getAttributeValue("optional")));
        if (name == null) {
            throw new SourceException(e.getSource(), "Property without a name");
        }
    }

    public Property(String name, Type type, boolean i18n, boolean optional) {
        this.name = name;
        this.type = type;
        this.i18n = i18n;
        this.optional = optional;
    }

    private static Type typeOf(ElementNode e) throws SourceException {
        String value = e.getAttributeValue("type");
        if (value == null) {
            return Type.String;
        }
        for (Type t : Type.values()) {
            if (t.name().equalsIgnoreCase(value)) {
                return t;
            }
        }
        throw new SourceException(e.getSource(), "Unknown property type '" + value + "'");
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    public boolean isOptional() {
        return optional;
    }

    public boolean isI18n() {
        return i18n;
    }

    /**
     * An expression property must hold a valid EL expression.
     */
    public void validate(ElementNode target, String attrName, String attrValue, Tree tree)
            throws SourceException {
        if (type != Type.String) {
            try {
                ExpressionBuilder.createNode(attrValue);
            } catch (ELException e) {
                throw new SourceException(target.getSource(),
                        "Invalid expression in '" + attrName + "': " + e.getMessage());
            }
        }
    }

    @Override
    public String toString() {
        return "property name='" + name + "' type='" + type + "'";
    }
}
