/*
 * Shows log output in a Swing text area: each loggable record is formatted on the calling thread,
 * and only the finished text is passed to the event dispatch thread to be appended.
 */
package org.brivebex.gui;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Appends each formatted log record to a JTextArea on the Swing thread.
 */
public class TextAreaHandler extends Handler {

    private final JTextArea textArea;

    public TextAreaHandler(JTextArea textArea) {
        this.textArea = textArea;
    }

    @Override
    public void publish(LogRecord record) {
        if (!isLoggable(record)) {
            return;
        }
        final String text = getFormatter().format(record);
        // Swing components must be changed on the event dispatch thread, so the append is queued
        // here instead of being done directly.
        SwingUtilities.invokeLater(() -> textArea.append(text));
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
