package com.gallavio.util;

import java.util.concurrent.Executor;

/**
 * A {@link SerializedExecutor} whose queued (not yet started) tasks can be dropped.
 */
public class ClearableSerializedExecutor extends SerializedExecutor {

    public ClearableSerializedExecutor(Executor executor) {
        super(executor);
    }

    public synchronized void clearTasks() {
        tasks.clear();
    }
}
