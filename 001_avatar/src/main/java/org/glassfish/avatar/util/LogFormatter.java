package org.glassfish.avatar.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line per record, "[time] LEVEL: message", followed by the stack trace of any exception.
 * The time is left out while the system property avatar.log.time is "false".
 */
public class LogFormatter extends Formatter {

    public static final String EOL = System.lineSeparator();

    public static final String TIME_KEY = "avatar.log.time";

    @Override
    public String format(LogRecord record) {
        StringBuilder b = new StringBuilder();
        if (!"false".equals(System.getProperty(TIME_KEY))) {
            b.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(record.getMillis())));
            b.append(' ');
        }
        b.append(record.getLevel().getName());
        b.append(": ");
        b.append(formatMessage(record));
        b.append(EOL);
        if (record.getThrown() != null) {
            StringWriter trace = new StringWriter();
            try (PrintWriter out = new PrintWriter(trace)) {
                record.getThrown().printStackTrace(out);
            }
            b.append(trace);
        }
        return b.toString();
    }
}
