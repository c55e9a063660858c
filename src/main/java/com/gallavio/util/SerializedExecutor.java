/*
 * Runs submitted tasks one after another on the wrapped executor, in the order they were
 * submitted. Each task is wrapped so that it polls the next task when it ends. execute starts a
 * task directly only when none is active.
 */
package com.gallavio.util;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * Runs the tasks given to it one at a time, in order, on the executor it wraps.
 */
public class SerializedExecutor implements Executor {

    protected final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
    private final Executor executor;
    private Runnable active;

    public SerializedExecutor(Executor executor) {
        this.executor = executor;
    }

    @Override
    public synchronized void execute(final Runnable r) {
        tasks.offer(new Runnable() {
            @Override
            public void run() {
                try {
                    r.run();
                } finally {
                    // This is in finally, so a task that throws still passes control to the next
                    // one.
                    scheduleNext();
                }
            }
        });
        if (active == null) {
            scheduleNext();
        }
    }

    protected synchronized void scheduleNext() {
        if ((active = tasks.poll()) != null) {
            executor.execute(active);
        }
    }
}
