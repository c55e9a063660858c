package com.gallavio.platform.timer;

import android.content.Context;
import android.os.PowerManager;

import com.gallavio.platform.TimerHandler;

/**
 * The Android timer handler. When wake locks are enabled it holds a partial wake lock while
 * timed work runs.
 */
public class AndroidTimerHandler implements TimerHandler {

    private static AndroidTimerHandler instance = null;

    private final Context context;
    private final boolean wakeLockEnabled;

    private AndroidTimerHandler(Context context, boolean wakeLockEnabled) {
        this.context = context;
        this.wakeLockEnabled = wakeLockEnabled;
    }

    public static synchronized void initialize(Context context, boolean wakeLockEnabled) {
        instance = new AndroidTimerHandler(context.getApplicationContext() != null
                ? context.getApplicationContext() : context, wakeLockEnabled);
    }

    public static synchronized AndroidTimerHandler getInstance() {
        return instance;
    }

    /**
     * Runs task, holding a partial wake lock meanwhile if wake locks are enabled.
     */
    public void runWithWakeLock(Runnable task) {
        PowerManager.WakeLock lock = null;
        if (wakeLockEnabled) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Gallavio:timer");
                lock.acquire();
            }
        }
        try {
            task.run();
        } finally {
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        }
    }
}
