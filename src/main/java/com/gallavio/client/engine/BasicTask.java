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
}
