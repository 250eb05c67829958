/*
 * Each execute wraps the task in a fresh Job, cancels any pending Job for the same task, and
 * schedules the new one on the timer. The pending map links each task to its current Job. A Job
 * removes itself when it starts, and its cancelled flag stops it if cancel arrives after the timer
 * has already handed it over. All threads are daemons, so they do not keep the process alive.
 */
package com.selrovel.protocol.thread;

import com.selrovel.protocol.log.Logs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A timer thread hands each task, when due, to the single IO thread, where tasks run one at a
 * time; async tasks go to a pool instead, so that blocking work neither holds the IO thread nor
 * waits for it.
 */
public class IoExecutor implements Executor {

    private final ScheduledThreadPoolExecutor timer = new ScheduledThreadPoolExecutor(1, factory("lwp-timer"));
    private final ExecutorService io = Executors.newSingleThreadExecutor(factory("lwp-io"));
    private final ExecutorService pool = Executors.newCachedThreadPool(factory("lwp-async"));
    /**
     * Keyed by the Task object; an entry is removed when its job starts or is cancelled.
     */
    private final Map<Task, Job> pending = new ConcurrentHashMap<>();

    public IoExecutor() {
        // Cancelled futures leave the timer's queue at once rather than at their due time, so
        // frequent rescheduling does not pile up dead entries.
        timer.setRemoveOnCancelPolicy(true);
    }

    @Override
    public synchronized void execute(Task t) {
        // A stopped task is not scheduled, and a job already pending for it returns without
        // running.
        if (t.stopped) {
            return;
        }
        Job job = new Job(t);
        // The previous job is cancelled first, so a task executed again while pending runs once,
        // at its new delay.
        cancel(t);
        pending.put(t, job);
        job.future = timer.schedule(job, Math.max(0, t.delay), TimeUnit.MILLISECONDS);
    }

    @Override
    public synchronized void cancel(Task t) {
        Job job = pending.remove(t);
        if (job != null) {
            job.cancelled = true;
            // false: a running job is not interrupted. A job already handed to io or pool sees the
            // cancelled flag and returns without running the task.
            job.future.cancel(false);
        }
    }

    private static ThreadFactory factory(final String name) {
        final AtomicInteger n = new AtomicInteger();
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name + "-" + n.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        };
    }

    private class Job implements Runnable {
        final Task task;
        volatile Future<?> future;
        volatile boolean cancelled;

        Job(Task task) {
            this.task = task;
        }

        /**
         * Runs on the timer thread and only hands off, so a slow task never delays the timer;
         * non-async tasks queue on the single io thread in the order they fall due.
         */
        @Override
        public void run() {
            (task.async ? pool : io).execute(this::runTask);
        }

        void runTask() {
            // Removes the entry only while it still maps to this job, so a newer job from a later
            // execute stays pending.
            pending.remove(task, this);
            if (task.stopped || cancelled) {
                return;
            }
            try {
                task.run();
            } catch (Throwable e) {
                Logs.getLogger().error("[Executor] task " + task.name + " failed", e);
            }
        }
    }
}
