/*
 * Carries one page of a collection query back to the caller: the result object, the count and
 * offset it was requested with, and a total count held as a long, alongside the type kept by
 * Result.
 */
package org.glassfish.avatar.runtime.service.jpa;

import org.eclipse.persistence.dynamic.DynamicType;

public class CollectionResult extends Result {

    private final Object result;
    private final int count;
    private final int offset;
    private final long totalCount;

    public CollectionResult(DynamicType type, Object result, int count, int offset, long totalCount) {
        super(type);
        this.result = result;
        this.count = count;
        this.offset = offset;
        this.totalCount = totalCount;
    }

    public Object getResult() {
        return result;
    }

    public int getCount() {
        return count;
    }

    public int getOffset() {
        return offset;
    }

    public long getTotalCount() {
        return totalCount;
    }
}
