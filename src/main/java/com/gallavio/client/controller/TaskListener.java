/*
 * Callbacks through which a task reports its start, failure and completion result.
 */
package com.gallavio.client.controller;

public interface TaskListener {

    enum Result {
        SUCCESS,
        FAILURE
    }

    void onTaskStarted();

    void onTaskFailed();

    void onTaskCompleted(Result result);
}
