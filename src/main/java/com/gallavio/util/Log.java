/*
 * Static application log. Each level method builds "[tag] msg", drops it if its level is above the
 * current one, and otherwise writes it to the Android log when no appender is set, or to the
 * appender with a timestamp and thread name. initLog swaps the appender, closing the old one and
 * opening the new one. The Supplier overloads check the level first, so costly text is built only
 * when it would be written.
 */
package com.gallavio.util;

import com.gallavio.functional.Supplier;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The application log. Messages at or below the current level go to the appender set by
 * {@link #initLog(Appender, int)}; until then they go to the Android log.
 */
public class Log {

    /**
     * A message passes when its level is at most the current level. DISABLED (-1) is below ERROR
     * (0), so with DISABLED set nothing passes.
     */
    public static final int DISABLED = -1;
    public static final int ERROR = 0;
    public static final int INFO = 1;
    public static final int DEBUG = 2;
    public static final int TRACE = 3;

    private static Appender appender = null;
    private static int level = INFO;
    /**
     * Set by lockLogLevel, and nothing in this class clears it again.
     */
    private static boolean locked = false;

    /**
     * SimpleDateFormat is not thread-safe, so it is only used inside the synchronized block in
     * log.
     */
    private static final SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    public static synchronized void initLog(Appender newAppender, int newLevel) {
        // Passing the same appender again skips the close, but openLogFile is still called on it
        // below.
        if (appender != null && appender != newAppender) {
            appender.closeLogFile();
        }
        appender = newAppender;
        if (appender != null) {
            appender.openLogFile();
        }
        // This goes through setLogLevel, so a locked level survives a later initLog.
        setLogLevel(newLevel);
    }

    /**
     * Sets the level; ignored while the level is locked.
     */
    public static synchronized void setLogLevel(int newLevel) {
        if (!locked) {
            level = newLevel;
        }
    }

    /**
     * Sets the level and keeps it until the process ends.
     */
    public static synchronized void lockLogLevel(int newLevel) {
        level = newLevel;
        locked = true;
    }

    public static int getLogLevel() {
        return level;
    }

    /**
     * With the level at INFO (1), ERROR (0) passes and DEBUG (2) does not.
     */
    public static boolean isLoggable(int msgLevel) {
        return msgLevel <= level;
    }

    public static void error(String tag, String msg) {
        log(ERROR, "ERROR", tag, msg, null);
    }

    public static void error(String tag, String msg, Throwable t) {
        log(ERROR, "ERROR", tag, msg, t);
    }

    public static void info(String tag, String msg) {
        log(INFO, "INFO", tag, msg, null);
    }

    public static void info(String tag, String msg, Throwable t) {
        log(INFO, "INFO", tag, msg, t);
    }

    public static void debug(String tag, String msg) {
        log(DEBUG, "DEBUG", tag, msg, null);
    }

    public static void debug(String tag, String msg, Throwable t) {
        log(DEBUG, "DEBUG", tag, msg, t);
    }

    public static void trace(String tag, String msg) {
        log(TRACE, "TRACE", tag, msg, null);
    }

    public static void trace(String tag, String msg, Throwable t) {
        log(TRACE, "TRACE", tag, msg, t);
    }

    /**
     * The supplier runs only when the level lets the message through; the String overload then
     * checks the level again.
     */
    public static void error(String tag, Supplier<String> msg) {
        if (isLoggable(ERROR)) {
            error(tag, msg.get());
        }
    }

    public static void error(String tag, Supplier<String> msg, Throwable t) {
        if (isLoggable(ERROR)) {
            error(tag, msg.get(), t);
        }
    }

    public static void info(String tag, Supplier<String> msg) {
        if (isLoggable(INFO)) {
            info(tag, msg.get());
        }
    }

    public static void debug(String tag, Supplier<String> msg) {
        if (isLoggable(DEBUG)) {
            debug(tag, msg.get());
        }
    }

    public static void trace(String tag, Supplier<String> msg) {
        if (isLoggable(TRACE)) {
            trace(tag, msg.get());
        }
    }

    /**
     * The tagless forms pass an empty tag, which gives lines of the form "[] msg".
     */
    public static void error(String msg) {
        error("", msg);
    }

    public static void error(Supplier<String> msg) {
        error("", msg);
    }

    public static void info(String msg) {
        info("", msg);
    }

    public static void debug(String msg) {
        debug("", msg);
    }

    public static void trace(String msg) {
        trace("", msg);
    }

    /**
     * The content of the current log: the log file path or the log text, as the appender keeps
     * it. Without an appender the content is empty text.
     */
    public static synchronized LogContent getCurrentLogContent() {
        if (appender == null) {
            return new LogContent(LogContent.STRING_CONTENT, "");
        }
        return appender.getLogContent();
    }

    private static void log(int msgLevel, String levelName, String tag, String msg, Throwable t) {
        // The level check and the building of the text happen before the lock is taken.
        if (!isLoggable(msgLevel)) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("[").append(tag).append("] ").append(msg);
        if (t != null) {
            sb.append(" ").append(t.toString());
        }
        // This locks the class, which is the same lock the static synchronized methods hold, so
        // initLog cannot swap or close the appender in the middle of a write.
        synchronized (Log.class) {
            if (appender == null) {
                // Without an appender, only ERROR maps to the Android error priority and every
                // other level prints at info priority, with no timestamp.
                android.util.Log.println(msgLevel == ERROR ? android.util.Log.ERROR : android.util.Log.INFO,
                        tag, sb.toString());
                return;
            }
            String line = DATE_FORMAT.format(new Date()) + " [" + Thread.currentThread().getName() + "] "
                    + sb.toString();
            appender.writeLogMessage(levelName, line);
            // The stack trace is written as a second message only for ERROR, INFO and DEBUG. A
            // TRACE message gets only the throwable's toString.
            if (t != null && msgLevel <= DEBUG) {
                java.io.StringWriter sw = new java.io.StringWriter();
                t.printStackTrace(new java.io.PrintWriter(sw));
                appender.writeLogMessage(levelName, sw.toString());
            }
        }
    }
}
