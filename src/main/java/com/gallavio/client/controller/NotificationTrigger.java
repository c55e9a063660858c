package com.gallavio.client.controller;

import com.gallavio.util.Log;

/**
 * A native notification (or hint) that shows itself when its conditions hold: isEnabled tells
 * whether it should be shown, trigger shows it through its callback.
 */
public abstract class NotificationTrigger {

    private static final String TAG_LOG = NotificationTrigger.class.getSimpleName();

    private static final long ONE_WEEK_MILLIS = 7L * 24 * 60 * 60 * 1000;

    protected final Controller controller;
    private final NotificationTriggerCallback callback;

    protected NotificationTrigger(Controller controller, NotificationTriggerCallback callback) {
        this.controller = controller;
        this.callback = callback;
    }

    /**
     * Shows the notification.
     */
    public abstract void trigger();

    /**
     * @return true if the notification shall be shown
     */
    public abstract boolean isEnabled();

    protected void triggerCallback() {
        if (callback != null) {
            callback.run();
        }
    }

    /**
     * True when the last native notification was shown at least a week ago (or never).
     */
    public static boolean isLastNotificationOlderThanAWeek() {
        long last = Controller.getInstance().getConfiguration().getLastNativeNotificationUserAlertTimestamp();
        return System.currentTimeMillis() - last >= ONE_WEEK_MILLIS;
    }

    /**
     * What a trigger does when it fires, run on the caller's thread or on a thread of its own.
     */
    public static class NotificationTriggerCallback {

        private final Runnable action;
        private final boolean runOnSeparateThread;

        public NotificationTriggerCallback(Runnable action, boolean runOnSeparateThread) {
            this.action = action;
            this.runOnSeparateThread = runOnSeparateThread;
        }

        public void run() {
            if (runOnSeparateThread) {
                new Thread(() -> runAction(), "NotificationTrigger").start();
            } else {
                runAction();
            }
        }

        private void runAction() {
            try {
                action.run();
            } catch (Exception e) {
                Log.error(TAG_LOG, "Notification trigger failed", e);
            }
        }
    }
}
