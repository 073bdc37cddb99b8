/*
 * Stand-in for com.oracle.avatar.js.eventloop.EventLoop of the Node-style script runtime
 * (not served by any registry): one loop thread runs ticks and events in the order they were
 * queued, from any thread, until the loop is stopped (stop waits for the loop to end); submitted
 * work runs on the thread pool.
 */
package com.oracle.avatar.js.eventloop;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EventLoop {

    /**
     * Keeps the loop alive while held; the loop here runs until stopped, so holding is free.
     */
    public interface Handle extends AutoCloseable {
        @Override
        void close();
    }

    public EventLoop(ThreadPool threadPool) {
        this.threadPool = threadPool;
    }

    public Handle acquire() {
        return () -> { };
    }

    public void nextTick(Callback callback) {
        queue.add(() -> callback.call(null, null));
    }

    public void post(Event event) {
        queue.add(event::dispatch);
    }

    public void submit(Runnable r) {
        threadPool.submit(r);
    }

    public void handleCallbackException(Throwable t) {
        LOG.log(Level.WARNING, "Uncaught exception in callback", t);
    }

    /**
     * Runs queued work on the calling thread until stop; work queued before stop still runs.
     */
    public void run() {
        thread = Thread.currentThread();
        for (;;) {
            Task task;
            try {
                task = queue.take();
            } catch (InterruptedException e) {
                continue;
            }
            if (task == STOP) {
                return;
            }
            try {
                task.run();
            } catch (Throwable t) {
                handleCallbackException(t);
            }
        }
    }

    public void stop() {
        queue.add(STOP);
        Thread loop = thread;
        if (loop != null && loop != Thread.currentThread()) {
            try {
                loop.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private interface Task {
        void run() throws Exception;
    }

    private static final Task STOP = () -> { };
    private static final Logger LOG = Logger.getLogger(EventLoop.class.getName());

    private final LinkedBlockingQueue<Task> queue = new LinkedBlockingQueue<>();
    private final ThreadPool threadPool;
    private volatile Thread thread;
}
