/*
 * Wraps a single dynamic entity together with its type and hands the entity out as a plain Object.
 */
package org.glassfish.avatar.runtime.service.jpa;

import org.eclipse.persistence.dynamic.DynamicEntity;
import org.eclipse.persistence.dynamic.DynamicType;

public class EntityResult extends Result {

    private final DynamicEntity entity;

    public EntityResult(DynamicType type, DynamicEntity entity) {
        super(type);
        this.entity = entity;
    }

    public Object getEntity() {
        return entity;
    }
}
