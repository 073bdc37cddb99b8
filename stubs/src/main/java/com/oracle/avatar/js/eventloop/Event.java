/*
 * Stand-in for com.oracle.avatar.js.eventloop.Event of the Node-style script runtime
 * (not served by any registry): a named event whose dispatch calls its callback with its arguments.
 */
package com.oracle.avatar.js.eventloop;

public class Event {

    public Event(String name, Callback callback, Object... args) {
        this.name = name;
        this.callback = callback;
        this.args = args;
    }

    void dispatch() throws Exception {
        if (callback != null) {
            callback.call(name, args);
        }
    }

    private final String name;
    private final Callback callback;
    private final Object[] args;
}
