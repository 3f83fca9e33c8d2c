/*
 * Renders each log record as a single line: a timestamp to the second, the level, the logger name,
 * and the message with its parameters filled in, followed by the exception's text when one is
 * attached.
 */
package org.brivebex.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formats a log record on one line: time, level, logger and message.
 */
public class IAccessLogFormatter extends Formatter {

    @Override
    public String format(LogRecord record) {
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(record.getMillis()))
                + " " + record.getLevel() + " " + record.getLoggerName() + ": " + formatMessage(record);
        if (record.getThrown() != null) {
            // Only the exception's toString is added, so no stack trace appears and the record
            // stays on one line.
            line += " " + record.getThrown();
        }
        return line + System.lineSeparator();
    }
}
