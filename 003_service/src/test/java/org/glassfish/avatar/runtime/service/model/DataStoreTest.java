package org.glassfish.avatar.runtime.service.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.derby.drda.NetworkServerControl;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import org.glassfish.avatar.runtime.Main;

/**
 * Runs the sample library service (test data) in the program, one container, over each store,
 * and drives it through REST.
 */
public class DataStoreTest {

    /**
     * JUnit supplies a fresh directory for each test.
     */
    @TempDir
    Path work;

    /**
     * Null until start; stop checks it, and the Derby test sets it back to null after stopping by
     * hand.
     */
    Main main;
    HttpClient client = HttpClient.newHttpClient();

    void start(Map<String, String> settings) throws Exception {
        // Files.walk lists each directory before its files, so the copy builds the tree top-down,
        // and the root maps onto app itself.
        Path sample = Paths.get(DataStoreTest.class.getResource("/library").toURI());
        Path app = work.resolve("library");
        try (Stream<Path> files = Files.walk(sample)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, app.resolve(sample.relativize(file).toString()));
            }
        }
        // Each key k becomes the property library.k, set before Main is constructed. Every key
        // used here must also appear in the list that stop clears.
        settings.forEach((k, v) -> System.setProperty("library." + k, v));
        System.setProperty(Main.CONTAINERS_PROPERTY, "1");
        main = new Main(app.toFile(), 0);
    }

    @AfterEach
    void stop() {
        if (main != null) {
            main.stop();
        }
        // Clears every library.* key any test passes. Without this a setting would leak into the
        // next test, e.g. dropTables from the MySQL test into the Derby one.
        Stream.of("engine", "database", "host", "port", "username", "dropTables")
                .forEach(k -> System.clearProperty("library." + k));
        System.clearProperty(Main.CONTAINERS_PROPERTY);
    }

    /**
     * Each request times out after 30 seconds. A wrong status fails the test with the method, path
     * and response body in the message.
     */
    String call(int status, String method, String path, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + main.getPort() + "/rest/library/" + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .header("X-Requested-By", "test").timeout(Duration.ofSeconds(30)).build();
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
        assertEquals(status, response.statusCode(), method + " " + path + ": " + response.body());
        return response.body();
    }

    /**
     * Collects capture group 1 of every match, in order. For example "name":"(\w+)" over
     * [{"name":"Ann"},{"name":"Bob"}] gives [Ann, Bob]. The regex must contain a group, or
     * m.group(1) throws IndexOutOfBoundsException.
     */
    static List<String> all(String regex, String json) {
        List<String> found = new ArrayList<>();
        Matcher m = Pattern.compile(regex).matcher(json);
        while (m.find()) {
            found.add(m.group(1));
        }
        return found;
    }

    /**
     * The operations both stores share: entities, children, a related entity, schema errors.
     */
    void authorsAndBooks(boolean sql) throws Exception {
        // born goes in with milliseconds and must come back in exactly the same text.
        call(200, "POST", "authors", "{\"name\":\"Ann\",\"born\":\"2000-02-02T10:20:30.000Z\",\"active\":true,\"rating\":4.5}");
        String ann = call(200, "GET", "authors/Ann", null);
        for (String value : new String[]{"\"born\":\"2000-02-02T10:20:30.000Z\"", "\"active\":true", "\"rating\":4.5"}) {
            assertTrue(ann.contains(value), ann);
        }
        // The PUT body has no active field. The query below then expects only Bob, so Ann must no
        // longer count as active.
        call(200, "PUT", "authors/Ann", "{\"name\":\"Ann\",\"rating\":3}");
        assertTrue(call(200, "GET", "authors/Ann", null).contains("\"rating\":3"));
        call(200, "POST", "authors", "{\"name\":\"Bob\",\"active\":true}");
        assertEquals(List.of("Ann", "Bob"), all("\"name\":\"(\\w+)\"", call(200, "GET", "authors", null)));
        // Decodes to SELECT a FROM author a WHERE a.active = true.
        String query = "query?SELECT%20a%20FROM%20author%20a%20WHERE%20a.active%20=%20true";
        if (sql) {
            assertEquals(List.of("Bob"), all("\"name\":\"(\\w+)\"", call(200, "GET", query, null)));
        } else {
            assertTrue(call(400, "GET", query, null).contains("Queries not supported"));
        }

        // The child's id_ from the POST response is later used both under Ann and under Bob.
        String t1 = all("\"id_\":\"([^\"]+)\"", call(200, "POST", "authors/Ann/books", "{\"title\":\"T1\",\"pages\":10}")).get(0);
        call(200, "POST", "authors/Bob/books", "{\"title\":\"T2\"}");
        assertEquals(List.of("T1"), all("\"title\":\"(\\w+)\"", call(200, "GET", "authors/Ann/books", null)));
        assertTrue(call(200, "GET", "authors/Ann/books/" + t1, null).contains("\"pages\":10"));
        // Ann's book id under Bob gives 404, so a child is found only through its own parent.
        call(404, "GET", "authors/Bob/books/" + t1, null);
        // Before any PUT, the related favorite does not exist and gives 404.
        call(404, "GET", "authors/Ann/favorite", null);
        call(200, "PUT", "authors/Ann/favorite", "{\"id_\":\"" + t1 + "\",\"title\":\"T1\"}");
        assertTrue(call(200, "GET", "authors/Ann/favorite", null).contains("\"title\":\"T1\""));
        call(200, "DELETE", "authors/Ann/books/" + t1, null);
        assertEquals("[]", call(200, "GET", "authors/Ann/books", null));
        // The top-level books resource lists books of every author. After T1 is deleted only T2 is
        // left.
        assertEquals(List.of("T2"), all("\"title\":\"(\\w+)\"", call(200, "GET", "books", null)));

        assertTrue(call(400, "POST", "books", "{\"title\":\"T3\",\"colour\":\"red\"}").contains("Property 'colour' not defined in schema"));
        assertTrue(call(400, "POST", "books", "{\"title\":null}").contains("Property 'title' cannot be null"));

        call(200, "DELETE", "authors", null);
        assertEquals("[]", call(200, "GET", "authors", null));

        // a composite key is [title, year], in declaration order
        call(200, "POST", "editions", "{\"title\":\"A\",\"year\":\"B\",\"copies\":1}");
        // The same two values in swapped order form a second, distinct key. Deleting A/B must
        // leave B/A with copies 2.
        call(200, "POST", "editions", "{\"title\":\"B\",\"year\":\"A\",\"copies\":2}");
        assertTrue(call(200, "GET", "editions/A/B", null).contains("\"copies\":1"));
        call(200, "DELETE", "editions/A/B", null);
        call(404, "GET", "editions/A/B", null);
        assertTrue(call(200, "GET", "editions/B/A", null).contains("\"copies\":2"));
    }

    @Test
    void keyValueStore() throws Exception {
        // A database name taken from nanoTime keeps runs from seeing each other's data.
        start(Map.of("engine", "nosql", "database", "kv" + System.nanoTime(), "dropTables", "true"));
        authorsAndBooks(false);
    }

    @Test
    void mysql() throws Exception {
        String db = "avatar_test_" + System.nanoTime();
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", "root", "");
             Statement s = c.createStatement()) {
            s.execute("CREATE DATABASE " + db);
            // The stale table must be gone by the SHOW TABLES check at the end.
            s.execute("CREATE TABLE " + db + ".stale (x INT)");
            try {
                start(Map.of("engine", "mysql", "database", db, "host", "127.0.0.1", "username", "root", "dropTables", "true"));
                authorsAndBooks(true);

                // the second author breaks the schema: the transaction leaves neither
                assertTrue(call(400, "POST", "authors", "[{\"name\":\"Cy\"},{\"name\":null}]").contains("Property 'name' cannot be null"));
                call(404, "GET", "authors/Cy", null);

                // the table holds the instant given, and a date range finds it
                call(200, "POST", "authors", "{\"name\":\"Dee\",\"born\":\"2001-12-31T23:59:59Z\"}");
                // Reads the column over JDBC, bypassing the service, and compares it as an
                // Instant.
                try (ResultSet rs = s.executeQuery("SELECT born FROM " + db + ".author WHERE name = 'Dee'")) {
                    assertTrue(rs.next());
                    assertEquals(Instant.parse("2001-12-31T23:59:59Z"), rs.getTimestamp(1).toInstant());
                }
                // Decodes to SELECT a FROM author a WHERE a.born > {ts '2001-12-15 00:00:00'}, a
                // JDBC timestamp escape.
                assertEquals(List.of("Dee"), all("\"name\":\"(\\w+)\"", call(200, "GET",
                        "query?SELECT%20a%20FROM%20author%20a%20WHERE%20a.born%20%3E%20%7Bts%20'2001-12-15%2000:00:00'%7D", null)));

                List<String> tables = new ArrayList<>();
                try (ResultSet rs = s.executeQuery("SHOW TABLES FROM " + db)) {
                    while (rs.next()) {
                        tables.add(rs.getString(1));
                    }
                }
                // Only the schema's tables plus SEQUENCE remain; stale is not among them.
                assertEquals(List.of("SEQUENCE", "author", "book", "edition"), tables);
            } finally {
                // The database is dropped in finally even when a check fails.
                s.execute("DROP DATABASE " + db);
            }
        }
    }

    @Test
    void derby() throws Exception {
        int port;
        // Binding port 0 gets a free port, which is released again for the Derby server to use.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Derby keeps its database files under the test's temp directory.
        System.setProperty("derby.system.home", work.toString());
        NetworkServerControl server = new NetworkServerControl(InetAddress.getLoopbackAddress(), port);
        server.start(null);
        try {
            // Pings up to 101 times, 100 ms apart, so about ten seconds. The last failure is
            // rethrown.
            for (int i = 0; ; i++) {
                try {
                    server.ping();
                    break;
                } catch (Exception e) {
                    if (i == 100) {
                        throw e;
                    }
                    Thread.sleep(100);
                }
            }
            // No dropTables setting is given, so existing tables are kept.
            start(Map.of("engine", "derby", "database", "librarydb", "host", "localhost", "port", String.valueOf(port), "username", "app"));
            call(200, "POST", "authors", "{\"name\":\"Ann\",\"born\":\"2000-02-02T10:20:30.000Z\",\"active\":true,\"rating\":4.5}");
            String ann = call(200, "GET", "authors/Ann", null);
            assertTrue(ann.contains("\"born\":\"2000-02-02T10:20:30.000Z\"") && ann.contains("\"rating\":4.5"), ann);
        } finally {
            // The runtime is stopped before the Derby server it talks to. Nulling main keeps the
            // @AfterEach stop from stopping it a second time.
            stop();
            main = null;
            server.shutdown();
        }
    }
}
