package com.gallavio.client.engine;

import com.gallavio.concurrent.Task;
import com.gallavio.concurrent.TaskExecutor;

/**
 * The executor of the tasks that talk to the server.
 */
public class NetworkTaskExecutor extends TaskExecutor {

    private static int simpleOperationCounter = 0;

    public NetworkTaskExecutor(int maxThreads) {
        super(maxThreads);
    }

    /**
     * Runs a plain operation on this executor, as a task of its own.
     */
    public void scheduleSimpleNetworkOperation(final Runnable operation) {
        final String id;
        synchronized (NetworkTaskExecutor.class) {
            id = "SimpleNetworkOperation-" + (simpleOperationCounter++);
        }
        scheduleTask(new Task() {
            @Override
            public void run() {
                operation.run();
            }

            @Override
            public String getId() {
                return id;
            }
        });
    }
}
