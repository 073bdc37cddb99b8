/*
 * Sets up one shared java.util.logging logger once, when the class is loaded, and offers static
 * level checks and one-call logging at fixed levels. Every record is formatted by LogFormatter and
 * goes to the console, and also to a file when FileUtil.getLogFile returns one. The level starts
 * at INFO, so the fine, finer and finest calls write nothing until setLevel lowers it; the willLog
 * methods let callers skip building a message that would be dropped.
 */
package org.glassfish.avatar.util;

import java.io.File;
import java.io.IOException;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The avatar log: one java.util.logging logger that writes through LogFormatter to the console
 * and, when FileUtil names one, to the log file.
 */
public final class Log {

    /**
     * Built in the static initializer, so the handlers are attached once per loading of this
     * class.
     */
    private static final Logger LOGGER = newLogger();

    private Log() {
    }

    private static Logger newLogger() {
        Logger logger = Logger.getLogger("org.glassfish.avatar");
        // Without this, each record would also reach the root logger's handlers and be printed a
        // second time in their format.
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        Handler console = new ConsoleHandler();
        console.setFormatter(new LogFormatter());
        // The handlers pass every level, so the logger's own level alone decides what is written,
        // and setLevel governs console and file together.
        console.setLevel(Level.ALL);
        logger.addHandler(console);

        File file = FileUtil.getLogFile();
        if (file != null) {
            try {
                // The true flag appends to an existing log file instead of overwriting it.
                Handler handler = new FileHandler(file.getPath(), true);
                handler.setFormatter(new LogFormatter());
                handler.setLevel(Level.ALL);
                logger.addHandler(handler);
            } catch (IOException e) {
                // The console handler is already attached, so this warning is still shown, and
                // logging goes on to the console only.
                logger.log(Level.WARNING, "Cannot log to " + file, e);
            }
        }
        return logger;
    }

    public static void setLevel(Level level) {
        LOGGER.setLevel(level);
    }

    public static boolean willLog(Level level) {
        // Compares against the logger's level: at the default INFO, willLog(Level.FINE) is false
        // and willLog(Level.WARNING) is true.
        return LOGGER.isLoggable(level);
    }

    public static boolean willLogFine() {
        return willLog(Level.FINE);
    }

    public static boolean willLogFiner() {
        return willLog(Level.FINER);
    }

    public static boolean willLogFinest() {
        return willLog(Level.FINEST);
    }

    public static void logFine(String message) {
        LOGGER.log(Level.FINE, message);
    }

    public static void logFiner(String message) {
        LOGGER.log(Level.FINER, message);
    }

    public static void logFinest(String message) {
        LOGGER.log(Level.FINEST, message);
    }

    public static void logInfo(String message) {
        LOGGER.log(Level.INFO, message);
    }

    public static void logWarning(String message) {
        LOGGER.log(Level.WARNING, message);
    }

    public static void logWarning(String message, Throwable thrown) {
        LOGGER.log(Level.WARNING, message, thrown);
    }
}
