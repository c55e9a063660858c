package com.gallavio.client.controller;

import com.gallavio.util.Log;

/**
 * Metadata table updater to get refresh on metadata table changes
 * To be used with the MetadataTableEventHandler class
 */
public class MetadataTableBasicUpdater implements MetadataChangeListener {

    private static final String TAG_LOG = MetadataTableBasicUpdater.class.getSimpleName();
    protected ChangesDaemonThread changesDaemonThread;

    /**
     * @param notification to be run after timeout delay
     */
    public MetadataTableBasicUpdater(Runnable notification) {
        // Blocks until the daemon thread has entered its loop, polling every 10 ms; exceptions
        // during the sleep are swallowed and polling goes on.
        changesDaemonThread = new ChangesDaemonThread(notification);
        changesDaemonThread.start();
        while(!changesDaemonThread.isStarted()) {
            try {
                Thread.yield();
                Thread.sleep(10);
            } catch (Exception ex) {

            }

        }
    }

    /**
     * Performs the necessary cleanup and finalization
     */
    public void onDestroy() {
        if (changesDaemonThread != null) {
            // cancel() stops the loop; interrupt() wakes the thread from wait() or sleep() so it
            // sees the flag. After this, metadataChanged is a no-op, and the delay accessors must
            // not be called.
            changesDaemonThread.cancel();
            changesDaemonThread.interrupt();
            changesDaemonThread = null;
        }
    }

    /**
     *
     * @return the delay before running the notification after a change is detected
     */
    public long getNotificationDelay () {
        return changesDaemonThread.getNotificationDelay();
    }

    /**
     * Set the delay before notifying a change
     * @param delay
     */
    public void setNotificationDelay(long delay) {
        changesDaemonThread.setNotificationDelay(delay);
    }

    ////////////////////////////////////////////////////////////////////////
    //
    //                    MetadataChangeListener
    //
    ///////////////////////////////////////////////////////////////////////

    @Override
    public void metadataChanged() {
        if (changesDaemonThread != null) {
            changesDaemonThread.notifyLocalChange();
        }
    }

    /**
     * Daemon thread that waits for metadata change notifications and runs the
     * given notification after a delay, so that changes arriving in a tight loop
     * are coalesced into a single notification.
     */
    private static class ChangesDaemonThread extends Thread {

        /**
         * In milliseconds, as passed to Thread.sleep.
         */
        private static final long NOTIFICATION_DELAY_DEFAULT = 1000;
        /**
         * Delay before running the notification
         */
        private long notificationDelay = NOTIFICATION_DELAY_DEFAULT;

        /**
         * Set when the daemon has to stop
         * this is used to enable the loop condition and exit
         */
        private volatile boolean cancelled = false;
        /**
         * Signals that the thread is already running
         */
        private volatile boolean started = false;

        /**
         * Lock used to wait a notification of change
         */
        private final Object lock = new Object();

        /**
         * Runnable to be called in case of change
         */
        private Runnable notification;

        /**
         * Creates a daemon thread for running the notification
         */
        public ChangesDaemonThread(Runnable listener) {
            setDaemon(true);
            notification = listener;
        }

        public long getNotificationDelay() {
            return notificationDelay;
        }

        public void setNotificationDelay(long value) {
            notificationDelay = value;
        }

        /**
         * Wait for a notification to be invoked
         * or wait if some delay needed
         * check for not cancelled at each wait to
         * be able to stop the thread with no problems
         */
        @Override
        public void run() {
            // Example with the 1000 ms default: changes at 0, 200 and 700 ms produce one
            // notification at about 1000 ms. The two later notify() calls find no thread waiting
            // and are absorbed by the pending run.
            boolean notifyImmediately = false; // when entering in the thread, the listener will not be invoked the first time
            while (!cancelled) {
                try {
                    synchronized (lock) {
                        if (!started) {
                            // Set on the first pass, before the first wait; the constructor spins
                            // on this flag.
                            started = true;
                        }
                        if (notifyImmediately) {
                            // Runs while holding the lock, so notifyLocalChange blocks until the
                            // notification finishes.
                            notification.run();
                        }
                        // An interrupt here skips setting notifyImmediately, so no notification
                        // runs on the next pass.
                        lock.wait();
                        // At next run, before wait again, we need to notify since a change was signaled
                        notifyImmediately = true;
                    }
                    // Delay before running the notification
                    Thread.sleep(notificationDelay);
                    // If interrupted during the sleep, the flag is already true and the
                    // notification still runs next pass unless cancelled.
                    notifyImmediately = true;
                } catch (InterruptedException ignore) {
                } catch (Throwable ex) {
                    Log.error(TAG_LOG, "Exception, while handling pending changes", ex);
                }
            }
        }

        /**
         * Notify that the metadata table has changed
         */
        public void notifyLocalChange() {
            synchronized (lock) {
                lock.notify();
            }
        }

        /**
         * Cancel the waiting
         */
        public void cancel() {
            cancelled = true;
        }

        /**
         *
         * @return true once the thread has started running
         */
        public boolean isStarted() {
            return started;
        }
    }
}
