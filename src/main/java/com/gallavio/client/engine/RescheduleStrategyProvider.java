package com.gallavio.client.engine;

/**
 * Says how long a failed task waits before its next attempt.
 */
public interface RescheduleStrategyProvider {

    /**
     * What a task does after a failure: try again after a delay, or give up.
     */
    class Strategy {
        public static final Strategy GIVE_UP = new Strategy(-1);

        /** Delay in ms before the next attempt; -1 to give up. */
        public final long delay;

        public Strategy(long delay) {
            this.delay = delay;
        }

        public boolean isGiveUp() {
            return delay < 0;
        }
    }

    /**
     * The delay in ms before the attempt after the given number of previous ones, or -1 to give up.
     */
    long computeNextRescheduleTime(int numberOfPreviousAttempts);
}
