/*
 * An in-memory key/value store served as JSON under /items/. All handlers share one static
 * concurrent map, seeded with one entry at class load. Missing keys on get or delete answer 404
 * Not Found.
 */
package org.glassfish.avatar.webstore;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlRootElement;

@Path("/items/")
public class WebStore {
    /**
     * Wraps the collection so the list response is one JSON object; JAXB needs the no-argument
     * constructor.
     */
    @XmlRootElement
    public static class Items {
        public Collection<Item> items;
        public Items() {}
        public Items(final Collection<Item> items) {
            this.items = items;
        }
    }
    @XmlRootElement
    public static class Item {
        public String key;
        public String value;
        /**
         * Only key counts, so items with equal keys but different values are equal.
         */
        @Override
        public boolean equals(final Object other) {
            return other instanceof Item? key.equals(((Item)other).key) : false;
        }
        @Override
        public int hashCode() {
            return key.hashCode();
        }
    }

    private static Map<String, Item> items = new ConcurrentHashMap<String, Item>();
    static {
        final Item item = new Item();
        item.key = "key1";
        item.value = "key1's value";
        items.put(item.key, item);
    }

    @GET
    @Produces("application/json")
    public Items getItems() {
        // values() is a live view, so changes made before serialization appear.
        return new Items(items.values());
    }

    @GET
    @Path("{key}")
    @Produces("application/json")
    public Item getItem(@PathParam("key") final String key) {
        final Item item = items.get(key);
        if (item == null) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        } else {
            return item;
        }
    }

    @PUT
    @Path("{key}")
    @Consumes("application/json")
    public void putItem(@PathParam("key") final String key, final Item item) {
        // Stores under the path key, replacing any entry; the body's own key field is kept as sent
        // and may differ.
        items.put(key, item);
    }

    @DELETE
    @Path("{key}")
    public void deleteItem(@PathParam("key") final String key) {
        // A null from remove means nothing was mapped.
        if (items.remove(key) == null) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
    }
}
