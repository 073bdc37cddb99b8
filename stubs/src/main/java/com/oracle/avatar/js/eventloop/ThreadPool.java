/*
 * Stand-in for com.oracle.avatar.js.eventloop.ThreadPool of the Node-style script runtime
 * (not served by any registry): the worker threads that run work submitted to event loops.
 */
package com.oracle.avatar.js.eventloop;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPool {

    public ThreadPool(int threads) {
        executor = Executors.newFixedThreadPool(threads, r -> {
            Thread t = new Thread(r, "avatar-js.worker");
            t.setDaemon(true);
            return t;
        });
    }

    void submit(Runnable r) {
        executor.execute(r);
    }

    private final ExecutorService executor;
}
