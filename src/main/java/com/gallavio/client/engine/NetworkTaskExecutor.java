/*
 * Runs server tasks, wrapping each BasicTask in a BasicTaskRun when it is scheduled. Each
 * BasicTaskRun runs the task once, then asks it for a retry delay given the number of earlier
 * reschedules and any RuntimeException; a non-negative delay schedules a new run with the count
 * raised by one on a daemon Timer, a negative one calls onTaskCompleted. findTask and getTasks
 * unwrap the runs so callers see their own task objects. Plain Runnables become tasks with
 * numbered ids.
 */
package com.gallavio.client.engine;

import com.gallavio.concurrent.Task;
import com.gallavio.concurrent.TaskExecutor;
import com.gallavio.util.Log;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * The executor of the tasks that talk to the server. A BasicTask is told when it is queued, is
 * run again after the delay it suggests when it fails, and is told when it is over.
 */
public class NetworkTaskExecutor extends TaskExecutor {

    private static final String TAG_LOG = NetworkTaskExecutor.class.getSimpleName();

    /**
     * Static, so ids are numbered across every executor; access is guarded by the class lock.
     */
    private static int simpleOperationCounter = 0;

    /**
     * One daemon thread waits out every retry delay, so pending retries do not keep the process
     * alive.
     */
    private final Timer rescheduleTimer = new Timer("NetworkTaskExecutor-reschedule", true);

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

    @Override
    public void scheduleTaskWithPriority(Task task, int priority, int type) {
        if (task instanceof BasicTask) {
            ((BasicTask) task).onTaskScheduled();
            task = new BasicTaskRun((BasicTask) task, priority, type, 0);
        }
        super.scheduleTaskWithPriority(task, priority, type);
    }

    @Override
    public Task findTask(Task task) {
        return unwrap(super.findTask(task));
    }

    @Override
    public Vector<Task> getTasks() {
        Vector<Task> tasks = super.getTasks();
        for (int i = 0; i < tasks.size(); i++) {
            // Each wrapper is replaced by its BasicTask in the vector returned by the base class.
            tasks.setElementAt(unwrap(tasks.elementAt(i)), i);
        }
        return tasks;
    }

    private static Task unwrap(Task task) {
        return task instanceof BasicTaskRun ? ((BasicTaskRun) task).task : task;
    }

    private void scheduleRun(BasicTaskRun run) {
        super.scheduleTaskWithPriority(run, run.priority, run.type);
    }

    /**
     * One run of a BasicTask; afterwards the next run is scheduled or the task completed.
     */
    private class BasicTaskRun implements Task {
        final BasicTask task;
        final int priority;
        final int type;
        /**
         * Number of runs before this one: 0 for the first run.
         */
        final int reschedules;

        BasicTaskRun(BasicTask task, int priority, int type, int reschedules) {
            this.task = task;
            this.priority = priority;
            this.type = type;
            this.reschedules = reschedules;
        }

        @Override
        public void run() {
            Throwable error = null;
            try {
                task.run();
            } catch (RuntimeException e) {
                Log.error(TAG_LOG, "Task " + task.getId() + " failed", e);
                error = e;
            }
            // For example, if the first run returns 5000, a second run with reschedules 1 starts
            // about 5 seconds later; 0 retries at once through the timer.
            long delay = task.getNextSuggestedRescheduleTime(reschedules, error);
            if (delay >= 0) {
                final BasicTaskRun next = new BasicTaskRun(task, priority, type, reschedules + 1);
                rescheduleTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        scheduleRun(next);
                    }
                }, delay);
            } else {
                // Called only when the task gives up or is done, never after a run that was
                // rescheduled.
                task.onTaskCompleted();
            }
        }

        @Override
        public String getId() {
            return task.getId();
        }
    }
}
