/*
 * Starts the WebStore resource on a free local port and drives it over real HTTP, checking status
 * codes and JSON bodies through a sequence of list, get, put and delete requests. The test assigns
 * the static base URL before any request, and call builds every request URL from it, so call only
 * works after that assignment. The first assertions expect the store to already hold exactly one
 * item, key1, before any write.
 */
package org.glassfish.avatar.webstore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.junit.jupiter.api.Test;

class WebStoreTest {

    /**
     * Ends with "/items/"; call appends the item key, or nothing for the list.
     */
    private static String base;

    /** Returns "status body". */
    private static String call(String method, String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod(method);
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = c.getResponseCode();
        // getInputStream throws for codes of 400 and up, so error bodies are read from
        // getErrorStream instead.
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        // A null stream gives an empty body, so a 204 reply comes back as "204 " with a trailing
        // space.
        String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        return code + " " + body;
    }

    @Test
    void listGetPutAndDelete() throws Exception {
        int port;
        // Port 0 asks the OS for a free port; the socket is closed at once so the server below can
        // bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        base = "http://localhost:" + port + "/items/";
        HttpServer server = GrizzlyHttpServerFactory.createHttpServer(
                URI.create("http://localhost:" + port + "/"), new ResourceConfig(WebStore.class));
        try {
            String key1 = "{\"key\":\"key1\",\"value\":\"key1's value\"}";
            // The exact match holds only while key1 is the sole item in the store.
            assertEquals("200 {\"items\":[" + key1 + "]}", call("GET", "", null));
            assertEquals("200 " + key1, call("GET", "key1", null));

            String k2 = "{\"key\":\"k2\",\"value\":\"v2\"}";
            // A PUT of a JSON item answers 204 with no body.
            assertEquals("204 ", call("PUT", "k2", k2));
            assertEquals("200 " + k2, call("GET", "k2", null));
            String list = call("GET", "", null);
            // Item order in the list is not fixed by this check, only that both items appear.
            assertTrue(list.startsWith("200 ") && list.contains(k2) && list.contains(key1), list);

            assertTrue(call("GET", "nope", null).startsWith("404"));
            assertTrue(call("DELETE", "nope", null).startsWith("404"));
            assertEquals("204 ", call("DELETE", "k2", null));
            assertTrue(call("GET", "k2", null).startsWith("404"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop();
        }
    }
}
