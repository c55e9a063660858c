/*
 * Installs itself as the process-wide default handler for uncaught exceptions, keeping whatever
 * handler was there before. On a crash it logs the exception with heap and native memory figures,
 * then saves a dated stack trace as the last crash report, then passes the exception to the
 * previous handler. The report is saved only once setConfiguration has supplied a Configuration.
 */
package com.gallavio.android;

import android.os.Debug;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.Thread.UncaughtExceptionHandler;
import java.util.Date;

public class AppDefaultUncaughtExceptionHandler implements UncaughtExceptionHandler {

    private static final String TAG_LOG = "AppDefaultUncaughtExceptionHandler";

    private Configuration configuration;
    /**
     * Receives each exception after it is logged and stored, so the existing crash behaviour still
     * runs.
     */
    private UncaughtExceptionHandler oldHandler;

    public AppDefaultUncaughtExceptionHandler(UncaughtExceptionHandler old) {
        oldHandler = old;
    }

    public static AppDefaultUncaughtExceptionHandler installHandler() {
        // Be sure we don't install the handler twice
        UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        // instanceof is false for null, so a handler is also installed when none existed; repeat
        // calls return the installed instance instead of wrapping it again.
        if (!(oldHandler instanceof AppDefaultUncaughtExceptionHandler)) {
            AppDefaultUncaughtExceptionHandler handler =
                    new AppDefaultUncaughtExceptionHandler(oldHandler);
            Thread.setDefaultUncaughtExceptionHandler(handler);
            return handler;
        }
        return (AppDefaultUncaughtExceptionHandler)oldHandler;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Any throwable raised while handling is swallowed here, so the handler itself never
        // throws.
        try {
            final Thread thread = t;
            final Throwable throwable = e;

            Log.error(TAG_LOG, () -> "Caught unhandled exception in thread " + thread, throwable);
            Log.error(TAG_LOG, () -> "****** MEMORY INFO ******");
            Log.error(TAG_LOG, () -> "Heap max memory:" + Runtime.getRuntime().maxMemory());
            Log.error(TAG_LOG, () -> "Heap total memory:" + Runtime.getRuntime().totalMemory());
            Log.error(TAG_LOG, () -> "Heap free memory:" + Runtime.getRuntime().freeMemory());
            Log.error(TAG_LOG, () -> "Native heap size:" + Debug.getNativeHeapSize());
            Log.error(TAG_LOG, () -> "Native heap allocated size:" + Debug.getNativeHeapAllocatedSize());
            Log.error(TAG_LOG, () -> "Native heap free size:" + Debug.getNativeHeapFreeSize());

            // This inner try keeps a failure while building or saving the report from skipping the
            // call to the previous handler.
            try {
                Writer message = new StringWriter();
                message.append("local date: ").append((new Date()).toString()).append("\n");
                throwable.printStackTrace(new PrintWriter(message));
                // Before setConfiguration is called, a crash is only logged and no report is kept.
                if (configuration != null) {
                    // Store the crash report right away
                    configuration.setLastCrashReport(message.toString());
                    configuration.save();
                }
            } catch (Throwable innerException) {
                // Nothing to do here
            }
            oldHandler.uncaughtException(t, e);
        } catch (Throwable exc) {
            // Nothing to do here
        }
    }

    public void setConfiguration(Configuration value) {
        configuration = value;
    }
}
