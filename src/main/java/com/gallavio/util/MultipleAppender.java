/*
 * Sends each appender call to the appenders added to it, in the order they were added, so Log can
 * treat several targets as one. Reading the content is the exception, because only the first
 * appender answers it.
 */
package com.gallavio.util;

import java.util.Vector;

/**
 * Sends every message to all the appenders added to it.
 */
public class MultipleAppender implements Appender {

    private final Vector<Appender> appenders = new Vector<Appender>();

    public MultipleAppender() {
    }

    public void addAppender(Appender appender) {
        appenders.addElement(appender);
    }

    @Override
    public void openLogFile() {
        for (Appender a : appenders) {
            a.openLogFile();
        }
    }

    @Override
    public void closeLogFile() {
        for (Appender a : appenders) {
            a.closeLogFile();
        }
    }

    @Override
    public void writeLogMessage(String level, String msg) {
        for (Appender a : appenders) {
            a.writeLogMessage(level, msg);
        }
    }

    /**
     * The content of the first appender.
     */
    @Override
    public LogContent getLogContent() {
        // With no appenders added, this returns the same empty text content that Log returns when
        // it has no appender.
        if (appenders.isEmpty()) {
            return new LogContent(LogContent.STRING_CONTENT, "");
        }
        return appenders.elementAt(0).getLogContent();
    }
}
