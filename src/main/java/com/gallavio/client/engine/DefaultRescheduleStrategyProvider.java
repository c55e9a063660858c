package com.gallavio.client.engine;

/**
 * Retries after 30 seconds, then doubles the delay each time, and gives up after five retries.
 */
public class DefaultRescheduleStrategyProvider implements RescheduleStrategyProvider {

    private static final long FIRST_DELAY = 30 * 1000;
    private static final int MAX_RETRIES = 5;

    @Override
    public long computeNextRescheduleTime(int numberOfPreviousAttempts) {
        if (numberOfPreviousAttempts >= MAX_RETRIES) {
            return -1;
        }
        return FIRST_DELAY << numberOfPreviousAttempts;
    }
}
