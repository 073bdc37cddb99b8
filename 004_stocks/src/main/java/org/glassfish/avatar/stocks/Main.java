/*
 * Serves StocksServiceApp through Grizzly on the chosen port, then blocks forever by joining its
 * own thread, so the process runs until it is killed.
 */
package org.glassfish.avatar.stocks;

import java.net.URI;

import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;

/**
 * Starts StocksServiceApp at http://localhost:PORT/ (port: first argument, else -Dport, else 8080).
 */
public class Main {
    public static void main(String[] args) throws Exception {
        String port = args.length > 0 ? args[0] : System.getProperty("port", "8080");
        GrizzlyHttpServerFactory.createHttpServer(URI.create("http://localhost:" + port + "/"), new StocksServiceApp());
        System.out.println("Stocks at http://localhost:" + port + "/stocks");
        Thread.currentThread().join();
    }
}
