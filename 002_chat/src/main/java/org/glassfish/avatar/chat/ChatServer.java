package org.glassfish.avatar.chat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

@ServerEndpoint("/chat")
public class ChatServer {

    private static final Logger LOGGER = Logger.getLogger(ChatServer.class.getName());
    private static final List<String> transcript = new ArrayList<String>();
    private static final int MAX_LINES = 15;

    @OnOpen
    public void onConnect(Session peer) {
        LOGGER.info("Connected " + peer);
    }

    @OnMessage
    public void onMessage(String msg, Session peer) {
        LOGGER.info("Client " + peer + " sent :" + msg);
        addToTranscript(msg);
        sendTranscript(peer);
    }

    @OnClose
    public void handleClientClose(Session peer) {
        LOGGER.info("Disconnected " + peer);
    }

    /**
     * Sends the current transcript to connected clients.
     */
    private void sendTranscript(Session peer) {
        String trans = getTranscript();
        // Sends to every open session, sender included; a failed send skips only that session.
        for (Session session : peer.getOpenSessions()) {
            try {
                // One blocking send at a time per session: handler threads may broadcast at once.
                synchronized (session) {
                    session.getBasicRemote().sendText(trans);
                }
            } catch (IOException ioe) {
                // Ignore
            }
        }
    }

    /**
     * Add a message to the running transcript that is sent to clients.
     *
     * @param message the message.
     */
    private void addToTranscript(String message) {
        // Locks on the class because the transcript is static and shared by every endpoint
        // instance.
        synchronized (ChatServer.class) {
            // Drops the oldest line before adding, so the transcript never exceeds MAX_LINES
            // entries.
            if (transcript.size() == MAX_LINES) {
                transcript.remove(0);
            }
            transcript.add(message);
        }

    }

    /**
     * Returns a string version of the conversation
     *
     * @return a string transcript.
     */
    private String getTranscript() {
        synchronized (ChatServer.class) {
            StringBuilder builder = new StringBuilder();
            builder.append("{ \"transcript\": \"");
            for (String str : transcript) {
                builder.append(escapeJson(str));
                // Appends backslash-n, which a JSON parser reads as a newline after each message.
                builder.append("\\n");
            }
            builder.append("\"}");
            return builder.toString();
        }
    }

    /**
     * Escapes a value so it can be placed inside a JSON string literal.
     */
    private static String escapeJson(String value) {
        // Backslashes are doubled first so the backslashes added by later replacements aren't
        // doubled again. String.valueOf turns a null message into "null".
        return String.valueOf(value)
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }


}
