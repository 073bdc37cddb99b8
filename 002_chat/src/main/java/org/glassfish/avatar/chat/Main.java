/*
 * Starts a Tyrus WebSocket server on localhost with ChatServer as its endpoint, prints the chat
 * URL, then joins the current thread, which blocks main forever and keeps the server running.
 */
package org.glassfish.avatar.chat;

import org.glassfish.tyrus.server.Server;

/**
 * Starts ChatServer at ws://localhost:PORT/chat (port: first argument, else -Dport, else 8025).
 */
public class Main {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("port", "8025"));
        Server server = new Server("localhost", port, "/", null, ChatServer.class);
        server.start();
        System.out.println("Chat at ws://localhost:" + port + "/chat");
        Thread.currentThread().join();
    }
}
