package com.gallavio.concurrent;

/**
 * A task that can be suspended while it runs and resumed later.
 */
public interface ResumableTask extends Task {

    /**
     * Returns true if the task was suspended.
     */
    boolean suspend();

    void resume();
}
