package org.glassfish.avatar.runtime.service.jpa;

import org.eclipse.persistence.dynamic.DynamicType;

/**
 * What a data provider call answers with, together with the dynamic type of its entities.
 */
public abstract class Result {

    private final DynamicType type;

    protected Result(DynamicType type) {
        this.type = type;
    }

    public DynamicType getType() {
        return type;
    }
}
