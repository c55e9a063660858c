package com.gallavio.client.engine;

import com.gallavio.concurrent.Task;

/**
 * Base of the engine's tasks run by the network task executor. A task that fails can suggest a
 * delay after which it is run again.
 */
public abstract class BasicTask implements Task {

    /**
     * The delay in ms before the task is run again after a failure, or -1 when it is not run again.
     */
    public long getNextSuggestedRescheduleTime(int reschedulesSoFar, Throwable t) {
        return -1;
    }

    public RescheduleStrategyProvider.Strategy getNextRescheduleStrategy() {
        return RescheduleStrategyProvider.Strategy.GIVE_UP;
    }

    /**
     * Called by the network task executor when the task is queued (not again when it is run
     * again after a failure).
     */
    protected void onTaskScheduled() {
    }

    /**
     * Called by the network task executor after the last run of the task, when no new run is
     * suggested.
     */
    protected void onTaskCompleted() {
    }
}
