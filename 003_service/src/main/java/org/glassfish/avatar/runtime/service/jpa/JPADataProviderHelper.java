package org.glassfish.avatar.runtime.service.jpa;

import com.oracle.avatar.js.eventloop.Callback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityNotFoundException;
import javax.persistence.Persistence;
import javax.persistence.TypedQuery;

import org.openjdk.nashorn.internal.runtime.JSType;
import org.openjdk.nashorn.internal.runtime.ScriptObject;

import org.eclipse.persistence.config.PersistenceUnitProperties;
import org.eclipse.persistence.dynamic.DynamicClassLoader;
import org.eclipse.persistence.dynamic.DynamicEntity;
import org.eclipse.persistence.dynamic.DynamicType;
import org.eclipse.persistence.jpa.dynamic.JPADynamicHelper;
import org.glassfish.avatar.runtime.service.ServiceContainer;

/**
 * The JPA data providers' common part: the persistence unit's EntityManagerFactory, its dynamic
 * types and the operations both providers share. AvatarDataProviderHelper implements the
 * synchronous, model-driven calls; DefaultJPADataProviderHelper the ones that answer through a
 * callback event.
 */
public abstract class JPADataProviderHelper {

    protected final ServiceContainer serviceContainer;
    protected final EntityManagerFactory emf;
    protected final JPADynamicHelper helper;
    protected final DynamicClassLoader dcl;

    /**
     * The unit is looked up in the META-INF/persistence.xml files the context class loader sees;
     * its dynamic classes are made by a DynamicClassLoader on top of that loader.
     */
    public JPADataProviderHelper(ServiceContainer serviceContainer, String persistenceUnit) {
        this.serviceContainer = serviceContainer;
        this.dcl = new DynamicClassLoader(Thread.currentThread().getContextClassLoader());
        Map<String, Object> properties = new HashMap<>();
        properties.put(PersistenceUnitProperties.CLASSLOADER, dcl);
        this.emf = Persistence.createEntityManagerFactory(persistenceUnit, properties);
        this.helper = new JPADynamicHelper(emf);
    }

    public void put(String namespace, String className, String keyName, Object key, ScriptObject item,
            ScriptObject dataModel) {
        throw new UnsupportedOperationException();
    }

    public Object get(String namespace, String className, String keyName, Object key, ScriptObject dataModel) {
        throw new UnsupportedOperationException();
    }

    public CollectionResult getCollection(String namespace, String className, String keyName,
            ScriptObject dataModel, Object parameters, Object count, Object offset) {
        throw new UnsupportedOperationException();
    }

    public void putCollection(String namespace, String className, String keyName, ScriptObject collection, ScriptObject dataModel) {
        throw new UnsupportedOperationException();
    }

    public boolean delete(String namespace, String className, String keyName, Object key, ScriptObject dataModel) {
        throw new UnsupportedOperationException();
    }

    public int deleteCollection(String namespace, String className, String keyName, ScriptObject dataModel) {
        throw new UnsupportedOperationException();
    }

    public String create(String namespace, String className, String keyName, ScriptObject item, ScriptObject dataModel) {
        throw new UnsupportedOperationException();
    }

    public void get(String className, Object key, Callback callback) {
        throw new UnsupportedOperationException();
    }

    public void getCollection(String className, Object parameters, Object count, Object offset, Callback callback) {
        throw new UnsupportedOperationException();
    }

    public void put(String className, Object key, ScriptObject item, Callback callback) {
        throw new UnsupportedOperationException();
    }

    public void putCollection(String className, ScriptObject collection, Callback callback) {
        throw new UnsupportedOperationException();
    }

    public void delete(String className, Object key, Callback callback) {
        throw new UnsupportedOperationException();
    }

    public void deleteCollection(String className, Callback callback) {
        throw new UnsupportedOperationException();
    }

    public void create(String className, ScriptObject item, Callback callback) {
        throw new UnsupportedOperationException();
    }

    /**
     * An unknown key throws EntityNotFoundException.
     */
    protected Object getInternal(DynamicType type, Object key, EntityManager em) {
        DynamicEntity entity = (DynamicEntity) em.find(type.getJavaClass(), convertKey(type, key));
        if (entity == null) {
            throw new EntityNotFoundException("No " + type.getName() + " with key " + key);
        }
        return new EntityResult(type, entity);
    }

    /**
     * Up to count entities (all when count is null or undefined) from offset on, in key order,
     * with the number of all entities. parameters may be a JS object whose properties the
     * entities must equal.
     */
    protected CollectionResult getCollectionInternal(DynamicType type, EntityManager em, Object parameters,
            Object count, Object offset) {
        String alias = type.getDescriptor().getAlias();
        Map<Object, Object> filter = new LinkedHashMap<>();
        if (parameters instanceof ScriptObject) {
            for (Object name : ((ScriptObject) parameters).keySet()) {
                filter.put(name, ((ScriptObject) parameters).get(name));
            }
        }
        StringBuilder where = new StringBuilder();
        List<Object> values = new ArrayList<>();
        for (Map.Entry<Object, Object> e : filter.entrySet()) {
            String name = e.getKey().toString();
            if (!type.getPropertiesNames().contains(name)) {
                throw new IllegalArgumentException("No property " + name + " in " + type.getName());
            }
            values.add(TypeConverter.jsToJpa(type.getPropertyType(name), e.getValue()));
            where.append(values.size() == 1 ? " WHERE o." : " AND o.").append(name).append(" = ?").append(values.size());
        }
        TypedQuery<Object> query = em.createQuery("SELECT o FROM " + alias + " o" + where + " ORDER BY o." + keyName(type), Object.class);
        TypedQuery<Long> total = em.createQuery("SELECT COUNT(o) FROM " + alias + " o" + where, Long.class);
        for (int i = 0; i < values.size(); i++) {
            query.setParameter(i + 1, values.get(i));
            total.setParameter(i + 1, values.get(i));
        }
        int first = JavaScriptUtil.isNullOrUndefined(offset) ? 0 : JSType.toInt32(offset);
        query.setFirstResult(first);
        if (!JavaScriptUtil.isNullOrUndefined(count)) {
            query.setMaxResults(JSType.toInt32(count));
        }
        List<Object> page = query.getResultList();
        return new CollectionResult(type, page, page.size(), first, total.getSingleResult());
    }

    /**
     * Replaces every entity of class cn with the items of the JS array collection, in one
     * transaction. Each item's key, if any, is set from the item by the holder's key property.
     */
    protected void putCollectionInternal(String cn, ScriptObject collection, EntityManager em,
            DynamicTypeHolder holder, String keyName) {
        int size = JSType.toInt32(collection.get("length"));
        // made before the transaction begins, as in create and put: an item's array begins its own
        List<DynamicEntity> entities = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            entities.add(holder.createEntity((ScriptObject) collection.get(i), null));
        }
        em.getTransaction().begin();
        removeAll(cn, em);
        // the removals go first, so an item may bring back a key that was removed
        em.flush();
        for (DynamicEntity entity : entities) {
            em.persist(entity);
        }
        em.getTransaction().commit();
    }

    /**
     * False when no entity has the key.
     */
    protected boolean deleteInternal(Object key, EntityManager em, DynamicType type) {
        Object entity = em.find(type.getJavaClass(), convertKey(type, key));
        if (entity == null) {
            return false;
        }
        em.getTransaction().begin();
        em.remove(entity);
        em.getTransaction().commit();
        return true;
    }

    /**
     * Entities are removed one by one, so their nested objects and arrays go with them.
     */
    protected int deleteCollectionInternal(String cn, EntityManager em) {
        em.getTransaction().begin();
        int removed = removeAll(cn, em);
        em.getTransaction().commit();
        return removed;
    }

    private int removeAll(String cn, EntityManager em) {
        List<?> all = em.createQuery("SELECT o FROM " + cn + " o").getResultList();
        for (Object o : all) {
            em.remove(o);
        }
        return all.size();
    }

    /**
     * Persists a new entity made from item; a key the type generates is set by then. Returns the
     * key as text.
     */
    protected String createInternal(ScriptObject item, EntityManager em, DynamicTypeHolder holder) {
        DynamicEntity entity = holder.createEntity(item, null);
        em.getTransaction().begin();
        em.persist(entity);
        em.getTransaction().commit();
        return JSType.toString(emf.getPersistenceUnitUtil().getIdentifier(entity));
    }

    /**
     * Rolls back what a failed call left open, then closes the manager.
     */
    protected static void close(EntityManager em) {
        if (em == null) {
            return;
        }
        if (em.getTransaction().isActive()) {
            em.getTransaction().rollback();
        }
        em.close();
    }

    protected DynamicType getType(Class<?> cls) {
        return JPADynamicHelper.getType(helper.getSession().getDescriptor(cls));
    }

    /**
     * The key converted to the class of the type's (first) key attribute.
     */
    protected Object convertKey(DynamicType type, Object key) {
        return TypeConverter.jsToJpa(type.getPropertyType(keyName(type)), key);
    }

    private static String keyName(DynamicType type) {
        return type.getDescriptor().getObjectBuilder().getPrimaryKeyMappings().get(0).getAttributeName();
    }
}
