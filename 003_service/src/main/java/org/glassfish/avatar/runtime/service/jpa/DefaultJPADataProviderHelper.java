/*
 * Serves asynchronous data operations on entity types already registered under their class names.
 * Each public method submits a task to the service container; the task opens an EntityManager,
 * looks up the type, runs the matching inherited *Internal method and posts a success or error
 * event to the script callback. For writes, createHolder rebuilds a DynamicTypeHolder tree from
 * the type's descriptor and the JPA metamodel, so the holder can copy script objects into
 * entities. Each task creates its own EntityManager and closes it in its finally block.
 */
package org.glassfish.avatar.runtime.service.jpa;

import com.oracle.avatar.js.eventloop.Callback;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.metamodel.EntityType;

import org.openjdk.nashorn.internal.runtime.ScriptObject;

import org.eclipse.persistence.dynamic.DynamicEntity;
import org.eclipse.persistence.dynamic.DynamicType;
import org.eclipse.persistence.internal.helper.DatabaseField;
import org.eclipse.persistence.mappings.DatabaseMapping;
import org.eclipse.persistence.mappings.ObjectReferenceMapping;
import org.glassfish.avatar.runtime.service.ServiceContainer;
import org.glassfish.avatar.util.Log;

/**
 * JPA implementation of the Helper class
 *
 */
@SuppressWarnings("unused")
public class DefaultJPADataProviderHelper extends JPADataProviderHelper {

    public DefaultJPADataProviderHelper(ServiceContainer serviceContainer, String persistenceUnit,
                                 boolean createTables) {
        super(serviceContainer, persistenceUnit);
    }

    @Override
    public void get(final String className, final Object key, final Callback callback) {
        final String cn = className.toString();
        // The method returns as soon as the task is handed over. The outcome reaches the script
        // only through the event posted to callback.
        serviceContainer.submit(new Runnable() {

            @Override
            public void run() {
                // em starts as null so the finally block still calls close when
                // createEntityManager itself throws.
                EntityManager em = null;
                try {
                    em = emf.createEntityManager();
                    DynamicType type = helper.getType(cn);

                    Object result = getInternal(type, key, em);
                    // A success event passes null in the position where an error event passes the
                    // exception, followed by the result.
                    serviceContainer.postEvent("avatar.dataprovider.get", callback, null, result);
                } catch (Exception e) {
                    serviceContainer.postEvent("avatar.dataprovider.get.error", callback, e);
                } finally {
                    close(em);
                }

            }
        });
    }

    @Override
    public void getCollection(final String className, final Object parameters, final Object count, final Object offset, final Callback callback) {
        final String cn = className.toString();
        serviceContainer.submit(new Runnable() {

            @Override
            public void run() {
                EntityManager em = null;
                try {
                    em = emf.createEntityManager();
                    DynamicType type = helper.getType(cn);
                    CollectionResult result = getCollectionInternal(type, em, parameters, count, offset);
                    serviceContainer.postEvent("avatar.dataprovider.getCollection", callback, null, result);
                } catch (Exception e) {
                    Log.logWarning("Failed to get collection.", e);
                    serviceContainer.postEvent("avatar.dataprovider.getCollection.error", callback, e);
                } finally {
                    close(em);
                }

            }
        });

    }

    @Override
    public void put(final String className, final Object key, final ScriptObject item, final Callback callback) {
        final String cn = className.toString();
        serviceContainer.submit(new Runnable() {

            @Override
            public void run() {
                EntityManager em = null;
                try {
                    em = emf.createEntityManager();
                    DynamicType type = helper.getType(cn);
                    // The holder is rebuilt from the registered type on every call, with the
                    // metamodel entity type attached so keys convert to the declared id class.
                    DynamicTypeHolder holder = createHolder(type, cn, em);

                    // Same create-or-update rule as the synchronous put: a missing row gets a new
                    // entity carrying the given key, while an existing row has only its non-null
                    // item properties overwritten.
                    DynamicEntity entity = (DynamicEntity) em.find(type.getJavaClass(), convertKey(type, key));
                    if (entity == null) {
                        entity = holder.createEntity(item, key);
                    } else {
                        holder.updateEntity(entity, item);
                    }
                    em.getTransaction().begin();
                    em.persist(entity);
                    em.getTransaction().commit();
                    serviceContainer.postEvent("avatar.dataprovider.put", callback);

                } catch (Exception e) {
                    Log.logWarning("Failed to put item.", e);
                    serviceContainer.postEvent("avatar.dataprovider.put.error", callback, e);
                } finally {
                    close(em);
                }

            }
        });

    }

    @Override
    public void putCollection(final String className, final ScriptObject collection, final Callback callback) {
        final String cn = className.toString();
        serviceContainer.submit(new Runnable() {

            @Override
            public void run() {
                EntityManager em = null;
                try {
                    em = emf.createEntityManager();
                    DynamicType type = helper.getType(cn);
                    DynamicTypeHolder holder = createHolder(type, cn, em);

                    putCollectionInternal(cn, collection, em, holder, null);
                    serviceContainer.postEvent("avatar.dataprovider.putCollection", callback);

                } catch (Exception e) {
                    Log.logWarning("Failed to put collection.", e);
                    serviceContainer.postEvent("avatar.dataprovider.putCollection.error", callback, e);
                } finally {
                    close(em);
                }

            }
        });
    }

    @Override
    public void delete(final String className, final Object key, final Callback callback) {
        final String cn = className.toString();
        serviceContainer.submit(new Runnable() {

            @Override
            public void run() {
                EntityManager em = null;
                try {
                    em = emf.createEntityManager();
                    DynamicType type = helper.getType(cn);

                    boolean wasDeleted = deleteInternal(key, em, type);
                    serviceContainer.postEvent("avatar.dataprovider.delete", callback, null, wasDeleted);
                } catch (Exception e) {
                    Log.logWarning("Failed to delete item.", e);
                    serviceContainer.postEvent("avatar.dataprovider.delete.error", callback, e);
                } finally {
                    close(em);
                }

            }
        });
    }

    @Override
    public void deleteCollection(final String className, final Callback callback) {
        final String cn = className.toString();
        serviceContainer.submit(new Runnable() {

            @Override
            public void run() {
                EntityManager em = null;
                try {
                    em = emf.createEntityManager();
                    // No type lookup or holder is needed, because the delete goes by class name
                    // alone. The returned number is posted to the callback.
                    int nr = deleteCollectionInternal(cn, em);
                    serviceContainer.postEvent("avatar.dataprovider.deleteCollection", callback, null, nr);
                } catch (Exception e) {
                    Log.logWarning("Failed to delete collection.", e);
                    serviceContainer.postEvent("avatar.dataprovider.deleteCollection.error", callback, e);
                } finally {
                    close(em);
                }

            }
        });

    }

    @Override
    public void create(final String className, final ScriptObject item, final Callback callback) {
        final String cn = className.toString();
        serviceContainer.submit(new Runnable() {

            @Override
            public void run() {
                EntityManager em = null;
                try {
                    em = emf.createEntityManager();
                    DynamicType type = helper.getType(cn);
                    DynamicTypeHolder holder = createHolder(type, cn, em);
                    // The String id returned by createInternal is posted to the callback.
                    String id = createInternal(item, em, holder);
                    serviceContainer.postEvent("avatar.dataprovider.create", callback, null, id);
                } catch (Exception e) {
                    Log.logWarning("Failed to create item.", e);
                    serviceContainer.postEvent("avatar.dataprovider.create.error", callback, e);
                } finally {
                    close(em);
                }

            }
        });

    }

    /**
     * Starts a fresh memo map for each call, so holders are shared only within one type tree.
     */
    private DynamicTypeHolder createHolder(DynamicType type, String className, EntityManager em) {
        return createHolder(type, className, em, new HashMap<String, DynamicTypeHolder>());
    }

    /**
     * Builds the holder tree for a registered type. Each attribute becomes a nested holder for an
     * entity reference, a CollectionPropertyHolder for a collection mapping, or a
     * PrimitivePropertyHolder typed from the metamodel.
     */
    private DynamicTypeHolder createHolder(DynamicType type, String className, EntityManager em, Map<String, DynamicTypeHolder> holders) {
        // The cache by name and type stops endless recursion on cyclic relationships such as A to B
        // to A; same-named properties of different types get holders of their own.
        String key = className + " " + type.getJavaClass().getName();
        // Example key: property "lines" of an entity class named Line gives "lines Line".
        if (holders.containsKey(key)) {
            return holders.get(key);
        }
        DynamicTypeHolder holder = new DynamicTypeHolder(className, em);
        // Registered before the properties are walked, so a cycle back to this class through the
        // same property gets this same holder.
        holders.put(key, holder);
        holder.setType(type);
        // The metamodel entity type lets createEntity convert a script key to the declared id
        // class.
        holder.setEntityType(emf.getMetamodel().entity(type.getJavaClass()));
        // walk over the individual properties of the type and create a holder for each of them
        for (String propertyName : type.getPropertiesNames()) {
            Class<?> propertyClass = type.getPropertyType(propertyName);

            // propertyClass is not set for relationship mappings, inspect the descriptor to get what we need
            if (propertyClass == null) {
                DatabaseMapping mapping = type.getDescriptor().getMappingForAttributeName(propertyName);
                // Collection mappings become Collection.class and object references become their
                // target class. Any other relationship kind stops the build with a
                // RuntimeException.
                if (mapping.isCollectionMapping()) {
                    propertyClass = Collection.class;
                } else if (mapping.isObjectReferenceMapping()) {
                    propertyClass = ((ObjectReferenceMapping) mapping).getReferenceClass();
                } else {
                    throw new RuntimeException("Mapping " + mapping + " in ORM file not supported");
                }
            }

            if (DynamicEntity.class.isAssignableFrom(propertyClass)) {
                // An entity-valued property gets a nested holder keyed and named by the property.
                holder.addProperty(createHolder(getType(propertyClass), propertyName, em,  holders));
            } else if (Collection.class.isAssignableFrom(propertyClass)) {
                DatabaseMapping mapping = type.getDescriptor().getMappingForAttributeName(propertyName);
                // The element type comes from the mapping's reference descriptor, since the
                // property's own class is only Collection.
                DynamicType refType = getType(mapping.getReferenceDescriptor().getJavaClass());
                holder.addProperty(new CollectionPropertyHolder(propertyName, createHolder(refType, propertyName, em, holders), em));
            } else {
                EntityType<?> entityType = emf.getMetamodel().entity(type.getJavaClass());
                // Plain attributes are typed with the Java type the metamodel declares for them.
                Class<?> expected = entityType.getAttribute(propertyName).getJavaType();
                holder.addProperty(new PrimitivePropertyHolder(propertyName, expected, em));
            }
        }
        // The key name is set after the loop. A holder handed back early from the cache during a
        // cycle has no key name until the outer call reaches this point.
        holder.keyName = getKeyName(type);
        return holder;
    }

    /**
     * Returns the attribute of the first mapping whose columns include every primary key column,
     * e.g. key column ID and mapping "id" on ID give "id". It returns null when no mapping covers
     * them all; with an empty key list, the first mapping matches.
     */
    private String getKeyName(DynamicType type) {
        List<DatabaseField> keyFields =  type.getDescriptor().getPrimaryKeyFields();
        for (DatabaseMapping mapping : type.getDescriptor().getMappings()) {
            if (mapping.getFields().containsAll(keyFields)) {
                return mapping.getAttributeName();
            }
        }
        return null;
    }
}
