/*
 * Holds a basic attribute's name and Java class. setEntityValue converts each JS value to that
 * class with TypeConverter.jsToJpa before setting it on the parent entity, so null or undefined
 * sets the attribute to null.
 */
package org.glassfish.avatar.runtime.service.jpa;

import javax.persistence.EntityManager;

import org.eclipse.persistence.dynamic.DynamicEntity;

/**
 * Maps a JS value onto a basic attribute, converted to the attribute's class.
 */
class PrimitivePropertyHolder extends PropertyHolder {

    private final Class<?> type;

    PrimitivePropertyHolder(String name, Class<?> type, EntityManager em) {
        super(name, em);
        this.type = type;
    }

    @Override
    void setEntityValue(DynamicEntity parent, Object value) {
        parent.set(name, TypeConverter.jsToJpa(type, value));
    }

    @Override
    public String toString() {
        return "Primitive property: " + name + " (" + type.getName() + ")";
    }
}
