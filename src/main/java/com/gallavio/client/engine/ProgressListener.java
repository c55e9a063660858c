package com.gallavio.client.engine;

/**
 * Told of the progress of a running operation.
 */
public interface ProgressListener {

    void notifyProgress(Progress progress);
}
