/*
 * Drives both JPA data provider helpers from Nashorn script, the way a service would call them.
 * The model-driven helper returns each result to the script directly. The ORM helper is built on a
 * container and reports each outcome as a named event to the callback it was given. All tests
 * share one engine, set up once, that defines the globals Model, Orm, container and names. Within
 * a test, a later eval therefore still sees variables such as h from an earlier one. Each check
 * packs its observations into one string and compares the whole string. Two tests also leave
 * script: one reads the Derby table over JDBC, and one starts the runtime on a copied sample app
 * and calls it over HTTP.
 */
package org.glassfish.avatar.runtime.service.jpa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.stream.Stream;

import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

import org.glassfish.avatar.runtime.Main;

/**
 * Both JPA data providers on the in-memory Derby units of META-INF/persistence.xml, called from
 * script as a service calls them. The callback provider's container runs submitted work at once
 * and hands each event to its callback.
 */
public class JPADataProviderTest {

    /**
     * The single engine for every test. Its global scope outlives each eval, so script variables
     * carry over between calls.
     */
    static ScriptEngine engine;

    @BeforeAll
    static void engine() throws ScriptException {
        // Derby writes its error log under target instead of into the working directory.
        System.setProperty("derby.stream.error.file", "target/derby.log");
        // as the runtime runs scripts
        System.setProperty("nashorn.mirror.always", "false");
        engine = new NashornScriptEngineFactory().getScriptEngine();
        // The container's submit runs each task at once on the calling thread. Every ORM call has
        // therefore passed its event to the callback before eval returns, and a script can read
        // its log on the next line. The names helper turns a Java list into a JS array and joins
        // one property with commas, e.g. rows pen and ink give "pen,ink".
        engine.eval("var Model = Java.type('org.glassfish.avatar.runtime.service.jpa.AvatarDataProviderHelper');"
                + "var Orm = Java.type('org.glassfish.avatar.runtime.service.jpa.DefaultJPADataProviderHelper');"
                + "var Container = Java.type('org.glassfish.avatar.runtime.service.ServiceContainer');"
                + "var container = new Container({ submit: function (r) { r.run(); },"
                + "    postEvent: function (name, callback, args) { callback.call(name, args); } });"
                + "function names(list, property) {"
                + "    return Java.from(list).map(function (e) { return e.get(property); }).join(); }");
    }

    /**
     * Evaluates in the shared engine and converts the result with String.valueOf, so a script
     * whose value is null yields "null".
     */
    static String js(String script) throws ScriptException {
        return String.valueOf(engine.eval(script));
    }

    @Test
    void modelDrivenProviderStoresNestedObjectsAndArrays() throws ScriptException {
        // read() gives "2 Oslo pen,ink". The JS string replace changes only the first space,
        // inserting paid to get "first 2 true Oslo pen,ink". After the put, read() gives "5 Bergen
        // cap". The first delete finds the item and returns true; the second finds nothing and
        // returns false.
        assertEquals("first 2 true Oslo pen,ink|5 Bergen cap|true false", js(""
                + "var h = new Model(null, 'avatar-model', true);"
                + "var model = { name: 'String', qty: 'Number', paid: 'Boolean', delivery: { city: 'String' },"
                + "    rows: [{ item: 'String' }] };"
                + "var id = h.create('shop', 'cart', null, { name: 'first', qty: 2, paid: true,"
                + "    delivery: { city: 'Oslo' }, rows: [{ item: 'pen' }, { item: 'ink' }] }, model);"
                + "function read() { var e = h.get('shop', 'cart', null, id, model).entity;"
                + "    return [e.get('qty'), e.get('delivery').get('city'), names(e.get('rows'), 'item')].join(' '); }"
                + "var created = h.get('shop', 'cart', null, id, model).entity.get('name') + ' ' + read()"
                + "    .replace(' ', ' ' + h.get('shop', 'cart', null, id, model).entity.get('paid') + ' ');"
                + "h.put('shop', 'cart', null, id, { qty: 5, delivery: { city: 'Bergen' }, rows: [{ item: 'cap' }] }, model);"
                + "var updated = read();"
                + "[created, updated, h.delete('shop', 'cart', null, id, model) + ' ' + h.delete('shop', 'cart', null, id, model)]"
                + "    .join('|')"));

        // a new item with its key: the key's class comes from the type built from the model
        assertEquals("ann 30", js(""
                + "var client = { name: 'String', age: 'Number' };"
                + "h.put('shop', 'client', 'name', 'ann', { age: 30 }, client);"
                + "var e = h.get('shop', 'client', 'name', 'ann', client).entity; e.get('name') + ' ' + e.get('age')"));
    }

    @Test
    void nestedArraysOfOneNameInTwoModelsGetTablesOfTheirOwn() throws ScriptException {
        // Both models have an array named lines with different fields. Reading back "pen" for the
        // invoice and 7 for the receipt shows that each array kept its own rows.
        assertEquals("pen|7", js(""
                + "var h = new Model(null, 'avatar-model', true), a = { lines: [{ item: 'String' }] }, b = { lines: [{ qty: 'Number' }] };"
                + "var x = h.create('shop', 'invoice', null, { lines: [{ item: 'pen' }] }, a);"
                + "var y = h.create('shop', 'receipt', null, { lines: [{ qty: 7 }] }, b);"
                + "names(h.get('shop', 'invoice', null, x, a).entity.get('lines'), 'item') + '|'"
                + "    + names(h.get('shop', 'receipt', null, y, b).entity.get('lines'), 'qty')"));
    }

    @Test
    void modelDrivenProviderPagesReplacesAndDeletesCollections() throws ScriptException {
        // The second putCollection replaces the whole collection, so x is gone and totalCount is
        // 3. Passing 2 and 1 gives a page with count 2 and offset 1: it skips a and yields b,c. A
        // criterion on colour, which is not in the model, throws IllegalArgumentException.
        // Deleting b returns true and deleting zz returns false. deleteCollection then reports the
        // 2 remaining items, a and c, and the total afterwards is 0.
        assertEquals("2 1 3 b,c|c|IllegalArgumentException|true false|2 0", js(""
                + "var h = new Model(null, 'avatar-model', true), model = { sku: 'String', qty: 'Number' };"
                + "h.putCollection('shop', 'stock', 'sku', [{ sku: 'x', qty: 9 }], model);"
                + "h.putCollection('shop', 'stock', 'sku', [{ sku: 'a', qty: 1 }, { sku: 'b', qty: 2 }, { sku: 'c', qty: 3 }], model);"
                + "var page = h.getCollection('shop', 'stock', 'sku', model, null, 2, 1);"
                + "var error; try { h.getCollection('shop', 'stock', 'sku', model, { colour: 1 }, null, null) } catch (e) { error = e.class.simpleName; }"
                + "var deleted = h.delete('shop', 'stock', 'sku', 'b', model) + ' ' + h.delete('shop', 'stock', 'sku', 'zz', model);"
                + "[[page.count, page.offset, page.totalCount, names(page.result, 'sku')].join(' '),"
                + "    names(h.getCollection('shop', 'stock', 'sku', model, { qty: 3 }, null, null).result, 'sku'), error, deleted,"
                + "    h.deleteCollection('shop', 'stock', 'sku', model) + ' '"
                + "        + h.getCollection('shop', 'stock', 'sku', model, null, null, null).totalCount].join('|')"));
    }

    @Test
    void modelDrivenProviderAnswersEveryCall() {
        // The shelf is empty, so each call adds count 0 plus 1 and n ends at 100. Any call that
        // hangs instead trips the 60 second preemptive timeout.
        assertEquals("100", assertTimeoutPreemptively(Duration.ofSeconds(60), () -> js(""
                + "var h = new Model(null, 'avatar-model', true), model = { sku: 'String' }, n = 0;"
                + "for (var i = 0; i < 100; i++) { n += h.getCollection('shop', 'shelf', 'sku', model, null, null, null).count + 1; }"
                + "String(n)")));
    }

    @Test
    void putCollectionReplacesItemsThatHoldArrays() throws ScriptException {
        // For the model-driven helper, only basket b with parts y and z remains. For the ORM
        // helper, the getCollection run inside Bo's putCollection callback logs the outer event
        // name followed by every stored customer. Getting only "Bo:ink" shows that Al and his
        // orders were replaced.
        assertEquals("b:y,z|avatar.dataprovider.putCollection Bo:ink", js(""
                + "var h = new Model(null, 'avatar-model', true), model = { name: 'String', parts: [{ item: 'String' }] };"
                + "h.putCollection('shop', 'basket', null, [{ name: 'a', parts: [{ item: 'x' }] }], model);"
                + "h.putCollection('shop', 'basket', null, [{ name: 'b', parts: [{ item: 'y' }, { item: 'z' }] }], model);"
                + "var baskets = Java.from(h.getCollection('shop', 'basket', null, model, null, null, null).result);"
                + "var o = new Orm(container, 'avatar-orm', true), log = [];"
                + "o.putCollection('Customer', [{ name: 'Al', orders: [{ item: 'pen', quantity: 1 }] }], function (name) {});"
                + "o.putCollection('Customer', [{ name: 'Bo', orders: [{ item: 'ink', quantity: 2 }] }], function (name, args) {"
                + "    o.getCollection('Customer', null, null, null, function (got, args) { log.push(name + ' ' + Java.from(args[1].result)"
                + "        .map(function (c) { return c.get('name') + ':' + names(c.get('orders'), 'item'); })); }); });"
                + "baskets.map(function (b) { return b.get('name') + ':' + names(b.get('parts'), 'item'); }) + '|' + log"));
    }

    @Test
    void numbersKeepTheirFractionsInTheTable() throws Exception {
        // 202.75 is exact in binary floating point, so an exact double comparison holds as long as
        // the column keeps the fraction. An integer column would read back as a whole number.
        js("new Model(null, 'avatar-model', true).create('shop', 'price', null, { amount: 202.75 }, { amount: 'Number' })");
        // The URL has no create=true, so the connection succeeds only if the create call above has
        // already made this in-memory database.
        try (Connection c = DriverManager.getConnection("jdbc:derby:memory:avatarModel");
             ResultSet rs = c.createStatement().executeQuery("SELECT \"AMOUNT\" FROM \"PRICE\"")) {
            assertTrue(rs.next());
            assertEquals(202.75, rs.getDouble(1));
        }
    }

    @Test
    void ormProviderAnswersThroughEvents() throws ScriptException {
        // deleteCollection runs first so customers left by other tests do not show up. put on 100
        // and then on the string '100' both hit one customer, ending as Bobby. The getCollection
        // page (count 1, offset 1) holds the second of two customers. order.get('customer') === e
        // being true shows the order's back reference is the same object. After the delete, the
        // get reports the .error event with the exception in args[0].
        assertEquals("avatar.dataprovider.deleteCollection|avatar.dataprovider.create|avatar.dataprovider.get Ann 0 Oslo pen true vip"
                + "|avatar.dataprovider.put|avatar.dataprovider.put|avatar.dataprovider.get Bobby"
                + "|avatar.dataprovider.getCollection 1 1 2 Bobby|avatar.dataprovider.delete true"
                + "|avatar.dataprovider.get.error EntityNotFoundException", js(""
                + "var h = new Orm(container, 'avatar-orm', true), log = [], id, bob = 'Bob';"
                + "function event(text) { return function (name, args) { log.push(name + (text ? ' ' + text(args) : '')); }; }"
                + "h.deleteCollection('Customer', event());"
                + "h.create('Customer', { name: 'Ann', since: new Date(0), address: { city: 'Oslo' },"
                + "    orders: [{ item: 'pen', quantity: 2 }], notes: [{ text: 'vip' }] }, function (name, args) {"
                + "    id = args[1]; log.push(name); });"
                + "h.get('Customer', id, event(function (args) { var e = args[1].entity, order = e.get('orders').get(0);"
                + "    return [e.get('name'), e.get('since').getTime(), e.get('address').get('city'), order.get('item'),"
                + "        order.get('customer') === e, e.get('notes').get(0).get('text')].join(' '); }));"
                + "h.put('Customer', 100, { name: bob }, event());"
                + "h.put('Customer', '100', { name: bob + 'by' }, event());"
                + "h.get('Customer', 100, event(function (args) { return args[1].entity.get('name'); }));"
                + "h.getCollection('Customer', null, 1, 1, event(function (args) { var c = args[1];"
                + "    return [c.count, c.offset, c.totalCount, names(c.result, 'name')].join(' '); }));"
                + "h.delete('Customer', 100, event(function (args) { return args[1]; }));"
                + "h.get('Customer', 100, event(function (args) { return args[0].class.simpleName; }));"
                + "log.join('|')"));
    }

    @Test
    void shopServiceCallsBothProvidersOverRest(@TempDir Path work) throws Exception {
        // Walks the /shop test resource into a fresh temp directory as the app root.
        Path shop = Paths.get(JPADataProviderTest.class.getResource("/shop").toURI()), app = work.resolve("shop");
        try (Stream<Path> files = Files.walk(shop)) {
            // Files.walk yields each directory before its contents, so a directory is created
            // before its files are copied. The root itself relativizes to an empty path, which
            // resolves to app.
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, app.resolve(shop.relativize(file).toString()));
            }
        }
        // The port actually used is read back through main.getPort() in send.
        Main main = new Main(app.toFile(), 0);
        try {
            // Stripping every non-digit from the create response leaves the new id. This assumes
            // the id is the only number in that body.
            String order = send(main, "POST", "orders", "{\"customer\":\"Ann\",\"lines\":[{\"item\":\"pen\",\"qty\":2}]}");
            // The generated _id is removed from the GET body so the comparison does not depend on
            // its value. Fields the POST did not give come back as null.
            assertEquals("{\"customer\":\"Ann\",\"paid\":null,\"address\":null,\"lines\":[{\"item\":\"pen\",\"qty\":2}]}",
                    send(main, "GET", "orders/" + order.replaceAll("\\D", ""), null).replaceAll("\"_id\":\\d+,", ""));
            String customer = send(main, "POST", "customers", "{\"name\":\"Eve\",\"address\":{\"city\":\"Rome\"}}");
            assertEquals("{\"name\":\"Eve\",\"since\":null,\"address\":{\"city\":\"Rome\"},\"orders\":[],\"notes\":[]}",
                    send(main, "GET", "customers/" + customer.replaceAll("\\D", ""), null).replaceAll("\"id\":\\d+,", ""));
        } finally {
            // Stopping in finally shuts the runtime down even when an assertion fails.
            main.stop();
        }
    }

    /**
     * Each half checks a rollback. The model helper's failed put is caught in script, and the ORM
     * helper's failed put logs put.error; in both, the following get still sees pen. The ORM put
     * that follows the refused putCollection must succeed, which its plain put entry in the log
     * confirms.
     */
    @Test
    void failedWritesLeaveTheStoreAsItWas() throws ScriptException {
        // a new child that does not convert fails the put, and the old children stay
        assertEquals("pen", js(""
                + "var h = new Model(null, 'avatar-model', true), model = { cells: [{ item: 'String', qty: 'Number' }] };"
                + "var id = h.create('shop', 'tray', null, { cells: [{ item: 'pen', qty: 1 }] }, model);"
                + "try { h.put('shop', 'tray', null, id, { cells: [{ item: 'cap', qty: 'two' }] }, model); } catch (e) {}"
                + "names(h.get('shop', 'tray', null, id, model).entity.get('cells'), 'item')"));
        // and a refused putCollection holds no locks on the rows it could not remove
        assertEquals("avatar.dataprovider.put.error|avatar.dataprovider.get pen|avatar.dataprovider.putCollection.error"
                + "|avatar.dataprovider.put|avatar.dataprovider.get Rome ink", js(""
                + "var o = new Orm(container, 'avatar-orm', true), log = [], id;"
                + "function event(text) { return function (name, args) { log.push(name + (text ? ' ' + text(args) : '')); }; }"
                + "o.create('Customer', { name: 'Cy', address: { city: 'Oslo' }, orders: [{ item: 'pen', quantity: 1 }] },"
                + "    function (name, args) { id = args[1]; });"
                + "o.put('Customer', id, { orders: [{ item: 'cap', quantity: 'two' }] }, event());"
                + "o.get('Customer', id, event(function (args) { return names(args[1].entity.get('orders'), 'item'); }));"
                + "o.putCollection('Address', [{ city: 'Rome' }], event());"
                + "o.put('Customer', id, { address: { city: 'Rome' }, orders: [{ item: 'ink', quantity: 1 }] }, event());"
                + "o.get('Customer', id, event(function (args) { var e = args[1].entity;"
                + "    return e.get('address').get('city') + ' ' + names(e.get('orders'), 'item'); }));"
                + "log.join('|')"));
    }

    @Test
    void ormProviderKeepsSameNamedPropertiesOfDifferentTypesApart(@TempDir Path dir) throws Exception {
        // Builds a persistence unit of its own in a temp directory instead of using the
        // classpath's META-INF.
        Path meta = Files.createDirectories(dir.resolve("META-INF"));
        // One id element, with TABLE-generated Long keys, shared by all four entities.
        String id = "<id name='id' attribute-type='Long'><generated-value strategy='TABLE'/></id>";
        // Unit boxes uses its own in-memory Derby database and creates its tables.
        Files.writeString(meta.resolve("persistence.xml"), "<persistence version='2.0' xmlns='http://java.sun.com/xml/ns/persistence'>"
                + "<persistence-unit name='boxes'><mapping-file>META-INF/boxes.xml</mapping-file><properties>"
                + "<property name='javax.persistence.jdbc.url' value='jdbc:derby:memory:boxes;create=true'/>"
                + "<property name='eclipselink.ddl-generation' value='create-tables'/></properties></persistence-unit></persistence>");
        // Both Box and Lid have a one-to-many named items, but they point at different entities:
        // Pen with a String colour and Cup with an Integer size. Reading back red and 3 shows each
        // items list kept its own target type.
        Files.writeString(meta.resolve("boxes.xml"), "<entity-mappings version='2.1' xmlns='http://www.eclipse.org/eclipselink/xsds/persistence/orm'>"
                + "<entity class='box.Box' access='VIRTUAL'><attributes>" + id
                + "<one-to-many name='items' target-entity='box.Pen' attribute-type='java.util.List'><join-column name='BOX_ID'/>"
                + "<cascade><cascade-all/></cascade></one-to-many>"
                + "<one-to-one name='lid' target-entity='box.Lid'><cascade><cascade-all/></cascade></one-to-one></attributes></entity>"
                + "<entity class='box.Lid' access='VIRTUAL'><attributes>" + id
                + "<one-to-many name='items' target-entity='box.Cup' attribute-type='java.util.List'><join-column name='LID_ID'/>"
                + "<cascade><cascade-all/></cascade></one-to-many></attributes></entity>"
                + "<entity class='box.Pen' access='VIRTUAL'><attributes>" + id + "<basic name='colour' attribute-type='String'/></attributes></entity>"
                + "<entity class='box.Cup' access='VIRTUAL'><attributes>" + id + "<basic name='size' attribute-type='Integer'/></attributes></entity>"
                + "</entity-mappings>");
        Thread thread = Thread.currentThread();
        ClassLoader loader = thread.getContextClassLoader();
        // The loader sees the temp directory first-hand and falls back to the current context
        // loader for everything else.
        try (URLClassLoader units = new URLClassLoader(new URL[]{dir.toUri().toURL()}, loader)) {
            // Set before Orm is built so that the boxes unit can be found through the context
            // class loader.
            thread.setContextClassLoader(units);
            assertEquals("avatar.dataprovider.get red 3", js(""
                    + "var b = new Orm(container, 'boxes', true), log = [], id;"
                    + "b.create('Box', { items: [{ colour: 'red' }], lid: { items: [{ size: 3 }] } }, function (name, args) { id = args[1]; });"
                    + "b.get('Box', id, function (name, args) { var e = args[1].entity;"
                    + "    log.push(name, e.get('items').get(0).get('colour'), e.get('lid').get('items').get(0).get('size')); });"
                    + "log.join(' ')"));
        } finally {
            // Restored in finally so later tests run with the original context loader.
            thread.setContextClassLoader(loader);
        }
    }

    /**
     * Sends to /rest/shop/ on the runtime's port. A null body becomes noBody for GET. The body is
     * returned whatever the status, so callers check content rather than status.
     */
    static String send(Main main, String method, String path, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + main.getPort() + "/rest/shop/" + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .header("X-Requested-By", "test").build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
    }
}
