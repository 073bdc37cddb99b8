/*
 * Stand-in for com.oracle.avatar.js.log.Logging of the Node-style script runtime
 * (not served by any registry): hands out named loggers.
 */
package com.oracle.avatar.js.log;

import java.util.logging.Logger;

public class Logging {

    public Logger get(String name) {
        return Logger.getLogger(name);
    }
}
