/*
 * Boots a Grizzly HTTP server on localhost that serves the WebStore resource from the root URI,
 * then blocks the main thread so the process keeps serving.
 */
package org.glassfish.avatar.webstore;

import java.net.URI;

import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;

/**
 * Starts WebStore at http://localhost:PORT/items/ (port: first argument, else -Dport, else 8080).
 */
public class Main {
    public static void main(String[] args) throws Exception {
        // The first argument takes precedence over the port system property; with neither, the
        // port is 8080.
        String port = args.length > 0 ? args[0] : System.getProperty("port", "8080");
        GrizzlyHttpServerFactory.createHttpServer(URI.create("http://localhost:" + port + "/"), new ResourceConfig(WebStore.class));
        System.out.println("Web store at http://localhost:" + port + "/items/");
        // A thread joining itself waits until interrupted, so main never returns on its own.
        Thread.currentThread().join();
    }
}
