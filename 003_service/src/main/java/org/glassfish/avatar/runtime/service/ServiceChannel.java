/*
 * Message channel that delivers each message to a destination container as a "msg.bus.send" event
 * for a fixed callback.
 */
package org.glassfish.avatar.runtime.service;

import com.oracle.avatar.js.eventloop.Callback;

import java.util.Objects;

import org.glassfish.avatar.message.Message;
import org.glassfish.avatar.message.MessageChannel;

public class ServiceChannel implements MessageChannel {
    public ServiceChannel(Object id, ServiceContainer destination, Callback callback) {
        this.id = id;
        this.destination = destination;
        this.callback = callback;
    }

    @Override
    public boolean equals(Object other) {
        // Equality and hash use only id, so channels with the same id are equal even when their
        // destination or callback differ.
        return (other instanceof ServiceChannel) && Objects.equals(this.id, ((ServiceChannel) other).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public void send(Message message) {
        destination.postEvent(EVENT_NAME, callback, message);
    }

    private final Object id;
    private final ServiceContainer destination;
    private final Callback callback;

    private static final String EVENT_NAME = "msg.bus.send";
}
