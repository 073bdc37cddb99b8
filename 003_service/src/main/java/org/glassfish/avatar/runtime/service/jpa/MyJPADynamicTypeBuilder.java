package org.glassfish.avatar.runtime.service.jpa;

import java.util.List;

import org.eclipse.persistence.dynamic.DynamicType;
import org.eclipse.persistence.internal.helper.DatabaseField;
import org.eclipse.persistence.jpa.dynamic.JPADynamicTypeBuilder;
import org.eclipse.persistence.mappings.UnidirectionalOneToManyMapping;

/**
 * JPADynamicTypeBuilder plus a one-to-many whose children hold the foreign key but no reference back.
 */
public class MyJPADynamicTypeBuilder extends JPADynamicTypeBuilder {

    public MyJPADynamicTypeBuilder(Class<?> dynamicClass, DynamicType parentType, String... tableNames) {
        super(dynamicClass, parentType, tableNames);
    }

    /**
     * The primary key fields must be set first: fkFieldNames[i] in the table of refType refers to
     * the i-th of them.
     */
    public UnidirectionalOneToManyMapping addUnidirectionalOneToManyMapping(String name, DynamicType refType,
            String... fkFieldNames) {
        UnidirectionalOneToManyMapping mapping = new UnidirectionalOneToManyMapping();
        mapping.setAttributeName(name);
        mapping.setReferenceClass(refType.getJavaClass());
        List<DatabaseField> keyFields = getType().getDescriptor().getPrimaryKeyFields();
        for (int i = 0; i < fkFieldNames.length; i++) {
            mapping.addTargetForeignKeyField(new DatabaseField(fkFieldNames[i]), keyFields.get(i));
        }
        mapping.useTransparentList();
        return (UnidirectionalOneToManyMapping) addMapping(mapping);
    }
}
