/*
 * Describes one dynamic entity type as a list of property holders and copies script objects into
 * entities of that type, recursing through nested holders. At the root of a tree it is used
 * through createEntity and updateEntity. As a nested one-to-one property it is used through
 * setEntityValue, where name must be the parent's property name.
 */
package org.glassfish.avatar.runtime.service.jpa;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.metamodel.EntityType;

import org.openjdk.nashorn.internal.runtime.ScriptObject;

import org.eclipse.persistence.dynamic.DynamicEntity;
import org.eclipse.persistence.dynamic.DynamicType;

class DynamicTypeHolder extends PropertyHolder {

    /**
     * Attribute name of the id; when it is null, createEntity sets no key.
     */
    String keyName;
    DynamicType type;
    /**
     * Filled in the order properties are added, and updateEntity copies them in that order.
     */
    private List<PropertyHolder> properties = new ArrayList<>();
    private EntityType<?> entityType;

    DynamicTypeHolder(String name, EntityManager em) {
        super(name, em);
    }

    /**
     * Only properties present and neither null nor undefined in the script object are copied, so a
     * partial update keeps the entity's other values.
     */
    void updateEntity(DynamicEntity entity, ScriptObject value) {
        for (PropertyHolder h : properties) {
            Object o = value.get(h.name);
            if (! JavaScriptUtil.isNullOrUndefined(o)) {
                h.setEntityValue(entity, o);
            }
        }
    }

    void setType(DynamicType type) {
        this.type = type;
    }

    void setEntityType(EntityType<?> entityType) {
        this.entityType = entityType;
    }

    /**
     * type must be set beforehand, since the entity is created from it.
     */
    DynamicEntity createEntity(ScriptObject value, Object key) {

        DynamicEntity entity = type.newDynamicEntity();
        updateEntity(entity, value);
        // The key is set after the properties, so it overrides any key value in the item.
        // Types added at run time are not in the metamodel: their id's class comes from the type.
        if (keyName != null && key != null) {
            // convert the JS key to the id type of the entity
            Class<?> expected = entityType != null ? entityType.getIdType().getJavaType() : type.getPropertyType(keyName);
            entity.set(keyName, TypeConverter.jsToJpa(expected, key));
        }
        return entity;
    }

    /**
     * Reuses a nested entity already on the parent and updates it in place. Otherwise it creates
     * one without a key and attaches it under name.
     */
    @Override
    void setEntityValue(DynamicEntity parent, Object value) {
        Object current = parent.get(name);
        if (current != null) {
            updateEntity((DynamicEntity) current, (ScriptObject) value);
        } else {
            DynamicEntity entity = createEntity((ScriptObject) value, null);
            parent.set(name, entity);
        }
    }

    void addProperty(PropertyHolder property) {
        properties.add(property);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Dynamic type: ").append(name);
        for (PropertyHolder ph : properties) {
            sb.append("\n\tproperty: ").append(ph.toString());
        }
        return sb.toString();
    }
}
