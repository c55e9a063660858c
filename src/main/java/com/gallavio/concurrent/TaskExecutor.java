/*
 * Runs Task objects on up to maxThreads worker threads that it starts when work is queued.
 * scheduleTaskWithPriority inserts into a queue kept sorted by descending priority and then calls
 * startWorkers. Each worker in work() takes the head of the queue, moves it into running, runs it
 * outside the lock and then removes it. A worker exits once the queue is empty or there are more
 * workers than maxThreads. After construction, queue, running, activeThreads and maxThreads are
 * read and changed only while holding the executor's monitor.
 */
package com.gallavio.concurrent;

import com.gallavio.util.Log;

import java.util.Vector;

/**
 * Runs tasks on a bounded set of worker threads. Queued tasks run in order of priority (the
 * higher value first), and in order of scheduling within the same priority.
 */
public class TaskExecutor {

    private static final String TAG_LOG = TaskExecutor.class.getSimpleName();

    public static final int DEFAULT_PRIORITY = 0;
    public static final int DEFAULT_TYPE = 0;

    private static class Entry {
        final Task task;
        final int priority;
        final int type;

        Entry(Task task, int priority, int type) {
            this.task = task;
            this.priority = priority;
            this.type = type;
        }
    }

    /**
     * Pending entries, highest priority first; entries of equal priority stay in scheduling order.
     */
    private final Vector<Entry> queue = new Vector<Entry>();
    /**
     * Entries whose task a worker is running now; findTask and getTasks look here before looking
     * at the queue.
     */
    private final Vector<Entry> running = new Vector<Entry>();
    private int maxThreads;
    /**
     * Workers started and not yet exited; it is incremented before the thread starts, so a burst
     * of scheduling cannot start more than maxThreads workers.
     */
    private int activeThreads = 0;

    public TaskExecutor() {
        this(1);
    }

    public TaskExecutor(int maxThreads) {
        this.maxThreads = maxThreads;
    }

    /**
     * Raising the limit starts more workers right away; lowering it takes effect only when workers
     * finish a task and find activeThreads above the new limit.
     */
    public synchronized void setMaxThreads(int maxThreads) {
        this.maxThreads = maxThreads;
        startWorkers();
    }

    public void scheduleTask(Task task) {
        scheduleTaskWithPriority(task, DEFAULT_PRIORITY, DEFAULT_TYPE);
    }

    public synchronized void scheduleTaskWithPriority(Task task, int priority, int type) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Scheduling task " + task.getId() + " with priority " + priority);
        }
        Entry entry = new Entry(task, priority, type);
        int i = 0;
        // Skips every entry of equal or higher priority, so the new entry goes behind them.
        // Example: with queued priorities 5, 0, 0, a priority 0 task lands at index 3 and a
        // priority 3 task at index 1.
        while (i < queue.size() && queue.elementAt(i).priority >= priority) {
            i++;
        }
        queue.insertElementAt(entry, i);
        startWorkers();
    }

    /**
     * The queued or running task with the same id as task, or null.
     */
    public synchronized Task findTask(Task task) {
        // A null id matches nothing, so a task without an id is never found.
        String id = task.getId();
        for (Entry e : running) {
            if (id != null && id.equals(e.task.getId())) {
                return e.task;
            }
        }
        for (Entry e : queue) {
            if (id != null && id.equals(e.task.getId())) {
                return e.task;
            }
        }
        return null;
    }

    /**
     * The running tasks followed by the queued ones.
     */
    public synchronized Vector<Task> getTasks() {
        // A new Vector, so callers can iterate it without holding the executor lock.
        Vector<Task> tasks = new Vector<Task>();
        for (Entry e : running) {
            tasks.addElement(e.task);
        }
        for (Entry e : queue) {
            tasks.addElement(e.task);
        }
        return tasks;
    }

    private void startWorkers() {
        // The queue does not shrink inside this loop, so every free slot gets a worker while
        // anything is queued; workers that find nothing to take exit at once.
        while (activeThreads < maxThreads && !queue.isEmpty()) {
            activeThreads++;
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    work();
                }
            }, "TaskExecutor-worker");
            worker.start();
        }
    }

    private void work() {
        while (true) {
            Entry entry;
            synchronized (this) {
                // The test is strictly greater: if the limit drops from 3 to 1, two workers exit
                // here one after the other and the third keeps going.
                if (queue.isEmpty() || activeThreads > maxThreads) {
                    activeThreads--;
                    return;
                }
                entry = queue.remove(0);
                running.addElement(entry);
            }
            try {
                // Runs outside the lock so other threads can schedule and query while the task
                // works.
                entry.task.run();
            } catch (Throwable t) {
                // Catching every Throwable keeps the worker alive for the next queued task.
                Log.error(TAG_LOG, "Task " + entry.task.getId() + " failed", t);
            } finally {
                synchronized (this) {
                    running.removeElement(entry);
                }
            }
        }
    }
}
