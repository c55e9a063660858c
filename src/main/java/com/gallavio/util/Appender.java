package com.gallavio.util;

/**
 * A destination for the messages of {@link Log}.
 */
public interface Appender {

    void openLogFile();

    void closeLogFile();

    void writeLogMessage(String level, String msg);

    LogContent getLogContent();
}
