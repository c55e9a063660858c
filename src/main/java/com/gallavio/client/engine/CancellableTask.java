package com.gallavio.client.engine;

import com.gallavio.concurrent.Task;

/**
 * A task that can be stopped while it is queued or running (on logout, for example).
 */
public interface CancellableTask extends Task {

    void cancel();
}
