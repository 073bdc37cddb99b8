/*
 * Stand-in for com.oracle.avatar.js.eventloop.Callback of the Node-style script runtime
 * (not served by any registry): a function the event loop calls with an event name and arguments.
 */
package com.oracle.avatar.js.eventloop;

@FunctionalInterface
public interface Callback {

    void call(String name, Object[] args) throws Exception;
}
