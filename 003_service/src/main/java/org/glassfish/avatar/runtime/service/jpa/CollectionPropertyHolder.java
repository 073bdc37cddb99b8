/*
 * Copies a script array into a parent entity's one-to-many list. The existing child entities are
 * first removed from both the EntityManager and the list. Then the child DynamicTypeHolder builds
 * one new entity per array element, and each is given the parent wherever the child type has a
 * property with no reported class.
 */
package org.glassfish.avatar.runtime.service.jpa;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;

import org.openjdk.nashorn.internal.runtime.ScriptObject;

import org.eclipse.persistence.dynamic.DynamicEntity;
import org.eclipse.persistence.dynamic.DynamicType;

class CollectionPropertyHolder extends PropertyHolder {

    private DynamicTypeHolder child;

    CollectionPropertyHolder(String name, DynamicTypeHolder child, EntityManager em) {
        super(name, em);
        this.child = child;
    }

    @Override
    void setEntityValue(DynamicEntity parent, Object value) {
        ScriptObject jsArray = (ScriptObject) value;

        // The array length is narrowed to int. An empty array leaves the list empty, which clears
        // the collection.
        int size = (int) jsArray.getArray().length();
        Object current = parent.get(name);
        List<Object> list;
        if (current != null) {
            // remove the existing children before adding the new ones; the removals are written
            // with the caller's transaction, so a failed update keeps them
            list = (List) current;
            Iterator<Object> iter = list.iterator();
            while (iter.hasNext()) {
                em.remove(iter.next());
                iter.remove();
            }
        } else {
            list = new ArrayList<>();
            parent.set(name, list);
        }
        for (int i = 0; i < size; i++) {
            // Children are created without an explicit key, so they rely on their type's generated
            // key or on a key value carried in the element.
            DynamicEntity c = child.createEntity((ScriptObject) jsArray.get(i), null);
            String parentProp = findParentProperty();
            if (parentProp != null) {
                c.set(parentProp, parent);
            }
            list.add(c);
        }
    }

    /**
     * Returns the first property of the child type whose class is reported as null, which is how
     * relationship mappings report it. When there is none, it returns null and no parent link is
     * set.
     */
    private String findParentProperty() {
        DynamicType type = child.type;
        for (String propName : type.getPropertiesNames()) {
            if (type.getPropertyType(propName) == null) {
                return propName;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Collection property: ").append(name).append("\n\tchild type: ").append(child.toString());
        return sb.toString();
    }
}
