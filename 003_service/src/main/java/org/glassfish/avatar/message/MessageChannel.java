package org.glassfish.avatar.message;

/**
 * Delivers messages to one destination.
 */
public interface MessageChannel {

    void send(Message message);
}
