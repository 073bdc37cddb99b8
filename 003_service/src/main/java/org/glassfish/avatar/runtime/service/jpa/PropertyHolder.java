package org.glassfish.avatar.runtime.service.jpa;

import javax.persistence.EntityManager;

import org.eclipse.persistence.dynamic.DynamicEntity;

/**
 * Writes one JS property of an item into the matching attribute of an entity.
 */
abstract class PropertyHolder {

    String name;
    final EntityManager em;

    PropertyHolder(String name, EntityManager em) {
        this.name = name;
        this.em = em;
    }

    abstract void setEntityValue(DynamicEntity parent, Object value);
}
