/*
 * Serves each synchronous data operation by opening a fresh EntityManager and rebuilding dynamic
 * entity types from the script data model that describes the class. It registers those types with
 * the inherited helper and, when enabled, creates their tables, then hands the work to the
 * inherited *Internal methods. createType turns the model into a type tree: string values become
 * columns, arrays become one-to-many children and nested objects become one-to-one children. Each
 * level is paired with a DynamicTypeHolder that later copies script items into entities. Every
 * path closes the EntityManager in a finally block, so each call owns its manager alone.
 */
package org.glassfish.avatar.runtime.service.jpa;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

import org.openjdk.nashorn.internal.runtime.ScriptObject;

import org.eclipse.persistence.dynamic.DynamicEntity;
import org.eclipse.persistence.dynamic.DynamicType;
import org.eclipse.persistence.internal.helper.DatabaseTable;
import org.eclipse.persistence.tools.schemaframework.DefaultTableGenerator;
import org.eclipse.persistence.tools.schemaframework.SchemaManager;
import org.eclipse.persistence.tools.schemaframework.TableCreator;
import org.glassfish.avatar.runtime.service.ServiceContainer;

/**
 * This is Avatar's implementation of the data provider API.
 *
 * It uses metadata that is attached to the JSON objects to create ORM tables on-the-fly.
 *
 */
@SuppressWarnings("unused")
public class AvatarDataProviderHelper extends JPADataProviderHelper {

    /**
     * Whether tables should be created for the registered types.
     */
    private final boolean createTables;

    public AvatarDataProviderHelper(ServiceContainer serviceContainer, String persistenceUnit,
            boolean createTables) {
        super(serviceContainer, persistenceUnit);
        this.createTables = createTables;
    }

    @Override
    public void put(String namespace, String className, String keyName, Object key, ScriptObject item,
            ScriptObject dataModel) {
        EntityManager em = emf.createEntityManager();
        try {
            DynamicTypeHolder holder =  initializeDynamicTypes(namespace, className, keyName, dataModel, em);
            // The key is converted to the type's id class before the lookup. A missing row yields
            // a new entity carrying the key; an existing one is updated in place, and null or
            // undefined item properties leave its values as they are.
            DynamicEntity entity = (DynamicEntity) em.find(holder.type.getJavaClass(), convertKey(holder.type, key));
            if (entity == null) {
                entity = holder.createEntity(item, key);
            } else {
                holder.updateEntity(entity, item);
            }
            // The lookup and the copying of values run before the transaction begins; only the
            // persist is wrapped in it.
            em.getTransaction().begin();
            em.persist(entity);
            em.getTransaction().commit();
        } finally {
            close(em);
        }
    }

    @Override
    public Object get(String namespace, String className, String keyName, Object key, ScriptObject dataModel) {
        EntityManager em = emf.createEntityManager();
        try {
            DynamicTypeHolder holder =  initializeDynamicTypes(namespace, className, keyName, dataModel, em);
            return getInternal(holder.type, key, em);
        } finally {
            close(em);
        }
    }

    @Override
    public CollectionResult getCollection(String namespace, String className, String keyName,
            ScriptObject dataModel, Object parameters, Object count, Object offset) {
        EntityManager em = emf.createEntityManager();
        try {
            DynamicTypeHolder holder = initializeDynamicTypes(namespace, className, keyName, dataModel, em);
            return getCollectionInternal(holder.type, em, parameters, count, offset);
        } finally {
            close(em);
        }
    }

    @Override
    public void putCollection(String namespace, String className, String keyName, ScriptObject collection, ScriptObject dataModel) {
        EntityManager em = emf.createEntityManager();
        try {
            DynamicTypeHolder holder = initializeDynamicTypes(namespace, className, keyName, dataModel, em);
            putCollectionInternal(className, collection, em, holder, keyName);
        } finally {
            close(em);
        }
    }

    @Override
    public boolean delete(String namespace, String className, String keyName, Object key, ScriptObject dataModel) {
        EntityManager em = emf.createEntityManager();
        try {
            DynamicTypeHolder holder = initializeDynamicTypes(namespace, className, keyName, dataModel, em);
            return deleteInternal(key, em, holder.type);
        } finally {
            close(em);
        }
    }

    @Override
    public int deleteCollection(String namespace, String className, String keyName, ScriptObject dataModel) {
        EntityManager em = emf.createEntityManager();
        try {
            // The types are built here only so they are registered and their tables exist. The
            // delete itself goes by class name, so the holder is not needed.
            initializeDynamicTypes(namespace, className, keyName, dataModel, em);
            return deleteCollectionInternal(className, em);
        } finally {
            close(em);
        }
    }

    @Override
    public String create(String namespace, String className, String keyName, ScriptObject item, ScriptObject dataModel) {
        EntityManager em = emf.createEntityManager();
        try {
            DynamicTypeHolder holder = initializeDynamicTypes(namespace, className, keyName, dataModel, em);
            return createInternal(item, em, holder);
        } finally {
            close(em);
        }
    }

    /**
     * Rebuilds the types on every call, so the data model passed in always decides the current
     * mapping. Children reach the types list before their parents, because createType adds a type
     * only after recursing into its properties.
     */
    private DynamicTypeHolder initializeDynamicTypes(String namespace, String className, String keyName,
            ScriptObject dataModel, EntityManager em) {
        List<DynamicType> types = new ArrayList<>();
        DynamicTypeHolder holder = createType(dataModel, namespace, className, keyName, types, em);
        helper.addTypes(false, true, types.toArray(new DynamicType[types.size()]));
        if (createTables) {
            // not through addTypes: its check for existing tables keeps a pooled connection
            TableCreator creator = new DefaultTableGenerator(helper.getSession().getProject(), true).generateDefaultTableCreator();
            // Database errors, such as a table that already exists, are ignored, so repeating this
            // on every call does not fail.
            creator.setIgnoreDatabaseException(true);
            creator.createTables(helper.getSession(), new SchemaManager(helper.getSession()));
        }
        return holder;
    }

    /**
     * Builds the dynamic type for one level of the model and returns its holder. Nested levels
     * pass a null primaryKey and so get a generated "_id" key.
     */
    private DynamicTypeHolder createType(ScriptObject object, String namespace, String className,
            String primaryKey, List<DynamicType> types, EntityManager em) {

        // Example: namespace "app" and class "order.lines" give the dynamic class
        // "app.order.lines".
        Class<?> dynamicClass = dcl.createDynamicClass(namespace + "." + className);
        MyJPADynamicTypeBuilder typeBuilder = new MyJPADynamicTypeBuilder(dynamicClass, null, databaseIfy(className));
        // The "." of a nested name is part of the table name, not a schema before it: else
        // "order.lines" and "invoice.lines" would share the table definition of "LINES".
        DatabaseTable table = typeBuilder.getType().getDescriptor().getTables().get(0);
        table.setTableQualifier("");
        // Example: class "order.lines" gets the quoted table name "ORDER.LINES", with no schema
        // split at the dot.
        table.setName(databaseIfy(className), "\"", "\"");

        // no key given: use a generated "_id" column
        if (primaryKey == null) {
            primaryKey = "_id";
            typeBuilder.configureSequencing("", databaseIfy("_id"));
        }
        typeBuilder.setPrimaryKeyFields(new String[]{databaseIfy(primaryKey)});

        // type may consist of attributes, one to many relationships and one to one relationships
        DynamicTypeHolder holder = new DynamicTypeHolder(className.toLowerCase(), em);
        holder.keyName = primaryKey;
        // When the model has no entry for the key, the key column is added as a Number. When the
        // model gives it a type name, the loop below maps it like any other property.
        if (JavaScriptUtil.isNullOrUndefined(object.get(primaryKey))) {
            typeBuilder.addDirectMapping(primaryKey, Number.class, databaseIfy(primaryKey));
            holder.addProperty(new PrimitivePropertyHolder(primaryKey, Number.class, em));
        }
        for (Object propertyName : object.keySet()) {
            String name = (String) propertyName;
            Object value = object.get(name);
            // A string value names the property's type, which getClass turns into a column class.
            if (value instanceof String) {
                typeBuilder.addDirectMapping(name, getClass((String) value), databaseIfy(name));
                holder.addProperty(new PrimitivePropertyHolder(name, getClass((String) value), em));
            } else {
                ScriptObject o = (ScriptObject) value;
                // An object with a length is taken as an array whose first element describes the
                // element type. The child type is named after the parent plus the property, e.g.
                // "order" and "lines" give "order.lines", and gets its own generated key.
                if (! JavaScriptUtil.isNullOrUndefined(o.get("length"))) {
                    o = (ScriptObject) o.get(0);
                    DynamicTypeHolder child = createType(o, namespace, className + "." + name, null, types, em);
                    child.name = name;
                    CollectionPropertyHolder collectionHolder = new CollectionPropertyHolder(name, child, em);
                    // The child's foreign key column is named after the parent class. Cascading
                    // all operations lets persisting the parent write its children as well.
                    typeBuilder.addUnidirectionalOneToManyMapping(name, child.type, databaseIfy(className)).setCascadeAll(true);
                    holder.addProperty(collectionHolder);
                } else {
                    DynamicTypeHolder propertyHolder = createType(o, namespace, className + "." + name, null, types, em);
                    propertyHolder.name = name;
                    // A nested object becomes a one-to-one reference whose join column carries the
                    // property's name, e.g. "\"ADDRESS\"" for "address".
                    typeBuilder.addOneToOneMapping(name, propertyHolder.type, new String[]{databaseIfy(name)}).setCascadeAll(true);
                    holder.addProperty(propertyHolder);
                }
            }
        }
        DynamicType type = typeBuilder.getType();
        types.add(type);
        holder.setType(type);
        return holder;
    }

    /**
     * Quotes the upper-cased name so the database keeps it as given, e.g. "lines" gives
     * "\"LINES\"" and "_id" gives "\"_ID\"".
     */
    private String databaseIfy(String s) {
        return "\"" + s.toUpperCase() + "\"";
    }

    /**
     * Maps a model type name to the Java class of its column. Any name not listed, such as "Date",
     * falls back to String.
     */
    private Class<?> getClass(String type) {
        switch (type) {
            case "Number":
                // script numbers are doubles
                return Double.class;
            case "Boolean":
                return Boolean.class;
            case "Object":
                return Object.class;
            case "String":
            default:
                return String.class;
        }
    }
}
