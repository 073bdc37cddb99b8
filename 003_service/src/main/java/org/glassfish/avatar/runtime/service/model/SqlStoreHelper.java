/*
 * connect creates the EntityManagerFactory and builds one dynamic type per model. It files each
 * model's metadata and type by model name in two maps that every later operation reads, so connect
 * has to finish before any entity call. Each public operation hands its work, its two callbacks
 * and a label to doAsync, and inside that work inTx supplies an EntityManager. Values cross
 * between script and JPA through the Datatype named by each schema property: toEntity converts a
 * script object property by property, and toJs builds a new script object from an entity. Ids
 * become primary keys through toPk, which returns a single value or a list.
 */
package org.glassfish.avatar.runtime.service.model;

import com.oracle.avatar.js.eventloop.Callback;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Function;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.eclipse.persistence.config.PersistenceUnitProperties;
import org.eclipse.persistence.dynamic.DynamicClassLoader;
import org.eclipse.persistence.dynamic.DynamicEntity;
import org.eclipse.persistence.dynamic.DynamicType;
import org.eclipse.persistence.jpa.dynamic.JPADynamicHelper;
import org.eclipse.persistence.jpa.dynamic.JPADynamicTypeBuilder;
import org.eclipse.persistence.mappings.DatabaseMapping;
import org.openjdk.nashorn.internal.objects.Global;
import org.openjdk.nashorn.internal.objects.NativeArray;
import org.openjdk.nashorn.internal.runtime.ScriptObject;
import org.openjdk.nashorn.internal.runtime.ScriptRuntime;

import org.glassfish.avatar.runtime.service.ServiceContainer;

/**
 * Store helper over JPA. Each model becomes a dynamic entity type whose table is named after the
 * model and has one column per schema property; a model without a primary property gets a
 * generated string key "id_". A child or related entity holds its parent's, or the related
 * entity's, key in the foreign property that the relation names, which the schema declares.
 * Operations run in their own transaction, or in the one beginTx handed out.
 */
public abstract class SqlStoreHelper extends StoreHelper {

    /**
     * Key property added to a model whose schema marks no primary property; objects get its value
     * from idGen.
     */
    private static final String ID = "id_";
    /**
     * A dynamic class is named by this prefix plus the model name, so model "Order" becomes
     * avatar.model.Order.
     */
    private static final String CLASS_PACKAGE = "avatar.model.";
    /**
     * Column types for attribute classes the databases have no column type of their own for:
     * without these, numbers would get an integer column and dates a text one.
     */
    private static final Map<Class<?>, Class<?>> COLUMN_TYPES = Map.of(
            Number.class, Double.class, Calendar.class, Timestamp.class);

    /**
     * Null before connect and after disconnect. Operations use it directly.
     */
    protected EntityManagerFactory emf;

    /**
     * Both maps are keyed by model name and filled in connect. A name that was not passed to
     * connect finds no entry.
     */
    private final Map<String, ScriptObject> metas = new HashMap<>();
    private final Map<String, DynamicType> types = new HashMap<>();
    private final SchemaValidator validator = SchemaValidator.getInstance();
    private final PkConverter pkConverter = PkConverter.getInstance();
    private final SqlDatatypeConverter converter = SqlDatatypeConverter.getInstance();
    private final ObjectIdGenerator idGen = ObjectIdGenerator.getInstance();

    public SqlStoreHelper(ServiceContainer container) {
        super(container);
    }

    public abstract void dropTables(String database);

    public abstract void createSequenceTable(String database);

    /**
     * Runs native SQL in a transaction of its own, which commits when the update returns.
     */
    protected void executeStmtInTx(String sql) {
        inTx(null, em -> em.createNativeQuery(sql).executeUpdate());
    }

    @Override
    public void connect(String engine,
            ScriptObject properties,
            NativeArray modelNames,
            NativeArray modelMetadata,
            Callback cb, Callback ecb) throws IOException {
        doAsync(() -> {
            // The database names the persistence unit too.
            String database = properties.get(PropertyBuilder.DATABASE).toString();
            Properties props = PropertyBuilder.newPropertyBuilder(engine).build(properties);
            DynamicClassLoader dcl = PersistenceXmlGenerator.getInstance()
                    .getClassLoader(SqlStoreHelper.class.getClassLoader(), database);
            props.put(PersistenceUnitProperties.CLASSLOADER, dcl);
            // Every container has a store of its own: a cache shared by its entity managers
            // would not see what the other containers write.
            props.putIfAbsent(PersistenceUnitProperties.CACHE_SHARED_DEFAULT, "false");
            emf = Persistence.createEntityManagerFactory(database, props);

            // Only the exact Boolean TRUE triggers the drop; truthy values such as 1 or "true" do
            // not.
            if (Boolean.TRUE.equals(properties.get(PropertyBuilder.DROP_TABLES))) {
                // The drop and the sequence table come before the types are added, so the tables
                // addTypes creates afterwards start out empty.
                dropTables(database);
                createSequenceTable(database);
            }

            // Types are collected so that every table is added in a single addTypes call after all
            // types are built.
            List<DynamicType> list = new ArrayList<>();
            for (int i = 0; i < modelMetadata.size(); i++) {
                ScriptObject metadata = (ScriptObject) modelMetadata.get(i);
                String name = MetadataObject.getName(metadata);
                metas.put(name, metadata);
                types.put(name, createType(dcl, name, MetadataObject.getSchema(metadata)));
                list.add(types.get(name));
            }
            // Tables missing from the database are created.
            new JPADynamicHelper(emf).addTypes(true, false, list.toArray(new DynamicType[0]));
            return ScriptRuntime.UNDEFINED;
        }, cb, ecb, "connect");
    }

    /**
     * Each schema property becomes a direct mapping whose column has the property's name, in a
     * table named after the model. Key properties are collected in the schema's iteration order,
     * and that order is the key order that keys and toPk use later. For example, a property whose
     * class is Number keeps Number as its attribute class but gets a Double column.
     */
    private DynamicType createType(DynamicClassLoader dcl, String name, ScriptObject schema) {
        JPADynamicTypeBuilder builder = new JPADynamicTypeBuilder(
                dcl.createDynamicClass(CLASS_PACKAGE + name), null, name);
        List<String> keys = new ArrayList<>();
        schema.propertyIterator().forEachRemaining(p -> {
            String pname = p.toString();
            Class<?> cls = converter.typeToClass(SchemaObject.getPropertyType(pname, schema));
            builder.addDirectMapping(pname, cls, pname).getField().setType(COLUMN_TYPES.getOrDefault(cls, cls));
            if (SchemaObject.isPrimaryKey(pname, schema)) {
                keys.add(pname);
            }
        });
        // A schema with no primary property gets the String key id_, so every type has at least
        // one key.
        if (keys.isEmpty()) {
            builder.addDirectMapping(ID, String.class, ID);
            keys.add(ID);
        }
        builder.setPrimaryKeyFields(keys.toArray(new String[0]));
        return builder.getType();
    }

    @Override
    public void disconnect(Callback cb, Callback ecb) {
        doAsync(() -> {
            // A second disconnect finds emf null and does nothing.
            if (emf != null) {
                emf.close();
                emf = null;
            }
            return ScriptRuntime.UNDEFINED;
        }, cb, ecb, "disconnect");
    }

    /*
     * Transactions
     */
    @Override
    public void beginTx(Callback cb, Callback ecb) {
        // The returned UserTransaction holds an open manager and transaction. Only commitTx or
        // rollbackTx closes it.
        doAsync(() -> {
            EntityManager em = emf.createEntityManager();
            em.getTransaction().begin();
            return new UserTransaction(em);
        }, cb, ecb, "beginTx");
    }

    @Override
    public void commitTx(UserTransaction tx, Callback cb, Callback ecb) {
        doAsync(() -> {
            try {
                // The manager is closed in finally, even when commit throws.
                tx.em.getTransaction().commit();
            } finally {
                tx.em.close();
            }
            return ScriptRuntime.UNDEFINED;
        }, cb, ecb, "commitTx");
    }

    @Override
    public void rollbackTx(UserTransaction tx, Callback cb, Callback ecb) {
        doAsync(() -> {
            try {
                tx.em.getTransaction().rollback();
            } finally {
                tx.em.close();
            }
            return ScriptRuntime.UNDEFINED;
        }, cb, ecb, "rollbackTx");
    }

    /**
     * Runs work in the user's transaction, or else in a transaction of its own that commits
     * when the work returns and rolls back when it throws.
     */
    private <T> T inTx(UserTransaction tx, Function<EntityManager, T> work) {
        // With a user transaction nothing is committed or rolled back here. A thrown exception
        // leaves that transaction open for the caller to end.
        if (tx != null) {
            return work.apply(tx.em);
        }
        EntityManager em = emf.createEntityManager();
        try {
            em.getTransaction().begin();
            T result = work.apply(em);
            em.getTransaction().commit();
            return result;
        } finally {
            // After a successful commit the transaction is no longer active, so this rollback only
            // runs when the work or the commit threw.
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            em.close();
        }
    }

    @Override
    public void createEntity(String name, Object obj, UserTransaction tx, Callback cb, Callback ecb) {
        // The object is validated, given an id_ if it needs one, persisted, and returned as a new
        // JS object built from the entity.
        doAsync(() -> inTx(tx, em -> create(name, (ScriptObject) obj, em)), cb, ecb, "createEntity");
    }

    @Override
    public void getEntity(String name, Object obj, UserTransaction tx, Callback cb, Callback ecb) {
        doAsync(() -> inTx(tx, em -> {
            // Answers null when no entity has the key.
            DynamicEntity entity = find(name, idToPk(name, obj), em);
            return entity == null ? null : toJs(name, entity);
        }), cb, ecb, "getEntity");
    }

    @Override
    public void putEntity(String name, Object obj, UserTransaction tx, Callback cb, Callback ecb) {
        // Merge inserts an entity when its key is new and updates it otherwise.
        doAsync(() -> inTx(tx, em -> put(name, (ScriptObject) obj, em)), cb, ecb, "putEntity");
    }

    @Override
    public void deleteEntity(String name, Object obj, UserTransaction tx, Callback cb, Callback ecb) {
        // A missing key is not an error; the answer is undefined either way.
        doAsync(() -> inTx(tx, em -> {
            DynamicEntity entity = find(name, idToPk(name, obj), em);
            if (entity != null) {
                em.remove(entity);
            }
            return ScriptRuntime.UNDEFINED;
        }), cb, ecb, "deleteEntity");
    }

    @Override
    public void getAllEntities(String name, UserTransaction tx, Callback cb, Callback ecb) {
        doAsync(() -> inTx(tx, em -> toJsArray(name,
                em.createQuery("SELECT e FROM " + alias(name) + " e").getResultList())),
                cb, ecb, "getAllEntities");
    }

    @Override
    public void deleteAllEntities(String name, UserTransaction tx, Callback cb, Callback ecb) {
        doAsync(() -> inTx(tx, em -> {
            // A bulk JPQL delete that runs in the database, without loading or removing each
            // entity through the manager.
            em.createQuery("DELETE FROM " + alias(name) + " e").executeUpdate();
            return ScriptRuntime.UNDEFINED;
        }), cb, ecb, "deleteAllEntities");
    }

    /**
     * The query is JPQL selecting entities of the model, whose entity name is the model name.
     */
    @Override
    public void queryEntities(String name, String query, UserTransaction tx, Callback cb, Callback ecb) {
        // toJsArray casts every row to DynamicEntity, so the query must select whole entities of
        // this model; any other row type throws ClassCastException.
        doAsync(() -> inTx(tx, em -> toJsArray(name, em.createQuery(query).getResultList())),
                cb, ecb, "queryEntities");
    }

    @Override
    public void createChildEntity(String parent, Object p, String child, String childProp, Object c, UserTransaction tx, Callback cb, Callback ecb) {
        doAsync(() -> inTx(tx, em -> {
            ScriptObject cso = (ScriptObject) c;
            // Sets the child's foreign property to the parent's key, overwriting any value the
            // script gave. This changes the caller's object before validation and creation.
            cso.put(childForeign(parent, childProp), parentKey(parent, p), false);
            return create(child, cso, em);
        }), cb, ecb, "createChildEntity");
    }

    @Override
    public void getChildEntity(String parent, Object p, String child, String childProp, Object id, UserTransaction tx, Callback cb, Callback ecb) {
        doAsync(() -> inTx(tx, em -> {
            // Null either when the child id is unknown or when that child belongs to another
            // parent.
            DynamicEntity entity = findChild(parent, p, child, childProp, id, em);
            return entity == null ? null : toJs(child, entity);
        }), cb, ecb, "getChildEntity");
    }

    @Override
    public void putChildEntity(String parent, Object p, String child, String childProp, Object c, UserTransaction tx, Callback cb, Callback ecb) {
        doAsync(() -> inTx(tx, em -> {
            ScriptObject cso = (ScriptObject) c;
            cso.put(childForeign(parent, childProp), parentKey(parent, p), false);
            return put(child, cso, em);
        }), cb, ecb, "putChildEntity");
    }

    @Override
    public void deleteChildEntity(String parent, Object p, String child, String childProp, Object id, UserTransaction tx, Callback cb, Callback ecb) {
        doAsync(() -> inTx(tx, em -> {
            DynamicEntity entity = findChild(parent, p, child, childProp, id, em);
            if (entity != null) {
                em.remove(entity);
            }
            return ScriptRuntime.UNDEFINED;
        }), cb, ecb, "deleteChildEntity");
    }

    @Override
    public void getAllChildEntities(String parent, Object p, String child, String childProp, UserTransaction tx, Callback cb, Callback ecb) {
        doAsync(() -> inTx(tx, em -> {
            String foreign = childForeign(parent, childProp);
            // The parent key is converted to the foreign property's datatype so that it compares
            // equal with the stored column values.
            return toJsArray(child, em.createQuery("SELECT e FROM " + alias(child) + " e WHERE e." + foreign + " = :parent")
                    .setParameter("parent", toJpa(child, foreign, parentKey(parent, p))).getResultList());
        }), cb, ecb, "getAllChildEntities");
    }

    @Override
    public void deleteAllChildEntities(String parent, Object p, String child, String childProp, UserTransaction tx, Callback cb, Callback ecb) {
        doAsync(() -> inTx(tx, em -> {
            String foreign = childForeign(parent, childProp);
            em.createQuery("DELETE FROM " + alias(child) + " e WHERE e." + foreign + " = :parent")
                    .setParameter("parent", toJpa(child, foreign, parentKey(parent, p))).executeUpdate();
            return ScriptRuntime.UNDEFINED;
        }), cb, ecb, "deleteAllChildEntities");
    }

    @Override
    public void getRelatedEntity(String type, Object obj, String propType, String prop, UserTransaction tx, Callback cb, Callback ecb) {
        doAsync(() -> inTx(tx, em -> {
            // The entity is found by the key properties of obj, but the related key is read from
            // the stored entity, not from obj.
            DynamicEntity entity = find(type, objToPk(type, (ScriptObject) obj), em);
            Object related = entity == null ? null : entity.get(MetadataObject.getRelatedForeign(metas.get(type), prop));
            // The stored foreign value is already a JPA value, so it is passed to find as the
            // related model's key without conversion.
            DynamicEntity other = related == null ? null : find(propType, related, em);
            return other == null ? null : toJs(propType, other);
        }), cb, ecb, "getRelatedEntity");
    }

    @Override
    public void putRelatedEntity(String type, Object obj, String propType, String prop, Object value, UserTransaction tx, Callback cb, Callback ecb) {
        doAsync(() -> inTx(tx, em -> {
            ScriptObject so = (ScriptObject) obj;
            // A null value clears the relation; otherwise the foreign property gets the related
            // object's key, which put then stores.
            so.put(MetadataObject.getRelatedForeign(metas.get(type), prop),
                    value == null ? null : parentKey(propType, value), false);
            return put(type, so, em);
        }), cb, ecb, "putRelatedEntity");
    }

    @Override
    public boolean hasObjectSupport(boolean schema) {
        // This helper reports no object support, whatever schema is.
        return false;
    }

    private ScriptObject create(String name, ScriptObject so, EntityManager em) {
        DynamicEntity entity = toEntity(name, validated(name, so));
        em.persist(entity);
        return toJs(name, entity);
    }

    private ScriptObject put(String name, ScriptObject so, EntityManager em) {
        // merge returns the managed entity, and the answer is built from that entity rather than
        // from the detached one passed in.
        return toJs(name, em.merge(toEntity(name, validated(name, so))));
    }

    /**
     * The object, validated, with a new id_ if its model has that key and the object has no value yet.
     */
    private ScriptObject validated(String name, ScriptObject so) {
        validator.validate(so, metas.get(name));
        // Validation runs first, so an invalid object never draws an id. An object that already
        // has an id_ keeps it.
        if (keys(name).contains(ID) && so.get(ID) == undefined) {
            so.put(ID, idGen.nextId(), false);
        }
        return so;
    }

    /**
     * The names of the model's key properties, in key order.
     */
    private List<String> keys(String name) {
        // Names come from the descriptor's primary key mappings, in the order createType set the
        // key fields.
        return types.get(name).getDescriptor().getObjectBuilder().getPrimaryKeyMappings().stream()
                .map(DatabaseMapping::getAttributeName).toList();
    }

    private DynamicEntity find(String name, Object pk, EntityManager em) {
        return em.find(types.get(name).getJavaClass(), pk);
    }

    /**
     * The child with the id, if its foreign property holds the parent's key.
     */
    private DynamicEntity findChild(String parent, Object p, String child, String childProp, Object id, EntityManager em) {
        DynamicEntity entity = find(child, idToPk(child, id), em);
        String foreign = childForeign(parent, childProp);
        // The parent key is converted to the child's foreign datatype before comparing.
        // Objects.equals makes a child with a null foreign value simply not match.
        return entity != null && Objects.equals(entity.get(foreign), toJpa(child, foreign, parentKey(parent, p)))
                ? entity : null;
    }

    private String childForeign(String parent, String childProp) {
        return MetadataObject.getChildForeign(metas.get(parent), childProp);
    }

    /**
     * The key of an instance of a model with a single primary property (or none), as the script
     * holds it.
     */
    private Object parentKey(String name, Object obj) {
        return pkConverter.objectToPkList((ScriptObject) obj, metas.get(name)).get(0);
    }

    private String alias(String name) {
        return types.get(name).getDescriptor().getAlias();
    }

    /**
     * An id is a key value, or an array of them for a composite key.
     */
    private Object idToPk(String name, Object id) {
        // A plain id such as 5 becomes the one-element list [5]; a JS array such as [1, "a"]
        // becomes a list of its elements for a composite key.
        return toPk(name, id instanceof NativeArray ? pkConverter.arrayToPkList(id) : Collections.singletonList(id));
    }

    private Object objToPk(String name, ScriptObject so) {
        return toPk(name, pkConverter.objectToPkList(so, metas.get(name)));
    }

    /**
     * Precondition: values has at least as many entries as the model has keys. For keys [a, b] and
     * values [1, "x"], the answer is a list of the two values, each converted to its property's
     * datatype. A single key gives its value alone, not a list.
     */
    private Object toPk(String name, List<Object> values) {
        List<String> keys = keys(name);
        List<Object> pk = new ArrayList<>();
        for (int i = 0; i < keys.size(); i++) {
            pk.add(toJpa(name, keys.get(i), values.get(i)));
        }
        return pk.size() == 1 ? pk.get(0) : pk;
    }

    private Datatype datatype(String name, String pname) {
        // The schema's type name is upper-cased to find the Datatype constant, so "string" selects
        // STRING; a name with no constant makes valueOf throw IllegalArgumentException.
        return Datatype.valueOf(SchemaObject.getPropertyType(pname, MetadataObject.getSchema(metas.get(name))).toUpperCase());
    }

    private Object toJpa(String name, String pname, Object value) {
        return datatype(name, pname).jsToJpa(value);
    }

    private DynamicEntity toEntity(String name, ScriptObject so) {
        DynamicEntity entity = types.get(name).newDynamicEntity();
        // Every property of the type is set, including those the script object lacks, which are
        // converted from what get returns for them.
        for (String pname : types.get(name).getPropertiesNames()) {
            entity.set(pname, toJpa(name, pname, so.get(pname)));
        }
        return entity;
    }

    private ScriptObject toJs(String name, DynamicEntity entity) {
        // A new script object with one property for each property of the type; the entity itself
        // is not exposed to the script.
        ScriptObject so = Global.newEmptyInstance();
        for (String pname : types.get(name).getPropertiesNames()) {
            so.put(pname, datatype(name, pname).jpaToJs(entity.get(pname)), false);
        }
        return so;
    }

    private Object toJsArray(String name, List<?> entities) {
        List<Object> array = new ArrayList<>();
        for (Object entity : entities) {
            array.add(toJs(name, (DynamicEntity) entity));
        }
        // The converted objects become a JS array, in the order the query returned them.
        return NativeArray.construct(true, null, array.toArray());
    }

}
