/*
 * Starts a real Tyrus server with ChatServer on a free port and connects two clients to it. Each
 * text any client sends must reach every session as a JSON object whose transcript holds the
 * escaped recent lines. Once sixteen lines have been sent, the transcript must keep only the last
 * fifteen.
 */
package org.glassfish.avatar.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.Session;

import org.glassfish.tyrus.client.ClientManager;
import org.glassfish.tyrus.server.Server;
import org.junit.jupiter.api.Test;

class ChatServerTest {

    /**
     * Each text message the session receives is added to the caller's queue, so the test can poll
     * for it with a timeout.
     */
    private static Session connect(int port, final BlockingQueue<String> inbox) throws Exception {
        return ClientManager.createClient().connectToServer(new Endpoint() {
            @Override
            public void onOpen(Session session, EndpointConfig config) {
                session.addMessageHandler(String.class, inbox::add);
            }
        }, ClientEndpointConfig.Builder.create().build(), URI.create("ws://localhost:" + port + "/chat"));
    }

    @Test
    void everySessionGetsTheEscapedTranscriptOfTheLastFifteenLines() throws Exception {
        int port;
        // Binding port 0 picks a free port, and the socket is closed right away so that the server
        // can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Server server = new Server("localhost", port, "/", null, ChatServer.class);
        server.start();
        try {
            BlockingQueue<String> inA = new LinkedBlockingQueue<>();
            BlockingQueue<String> inB = new LinkedBlockingQueue<>();
            Session a = connect(port, inA);
            Session b = connect(port, inB);

            a.getBasicRemote().sendText("say \"hi\" \\ ok");
            // The quotes and the backslash come back escaped as \" and \\, and each line ends with
            // an escaped \n; both sessions get the same text.
            String first = "{ \"transcript\": \"say \\\"hi\\\" \\\\ ok\\n\"}";
            assertEquals(first, inA.poll(5, TimeUnit.SECONDS));
            assertEquals(first, inB.poll(5, TimeUnit.SECONDS));

            StringBuilder lines = new StringBuilder();
            // Fifteen more lines, m2 to m16, make sixteen in all, so the first line, the one with
            // quotes, must fall out of the transcript.
            for (int i = 2; i <= 16; i++) {
                b.getBasicRemote().sendText("m" + i);
                lines.append("m").append(i).append("\\n");
            }
            String last = null;
            // Session A receives one update per line sent, so after fifteen polls the last message
            // holds the final transcript, m2 through m16.
            for (int i = 2; i <= 16; i++) {
                last = inA.poll(5, TimeUnit.SECONDS);
            }
            assertEquals("{ \"transcript\": \"" + lines + "\"}", last);
            a.close();
            b.close();
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop();
        }
    }
}
