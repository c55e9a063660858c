package com.gallavio.concurrent;

/**
 * A unit of work run by a {@link TaskExecutor}. Tasks with the same id are the same task.
 */
public interface Task {

    void run();

    String getId();
}
