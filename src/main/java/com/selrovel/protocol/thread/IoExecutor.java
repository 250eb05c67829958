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
 * Tasks run one at a time on a single IO thread, in due order; async tasks are handed from there
 * to a pool so that blocking work does not hold the IO thread.
 */
public class IoExecutor implements Executor {

    private final ScheduledThreadPoolExecutor io = new ScheduledThreadPoolExecutor(1, factory("lwp-io"));
    private final ExecutorService pool = Executors.newCachedThreadPool(factory("lwp-async"));
    private final Map<Task, Job> pending = new ConcurrentHashMap<>();

    public IoExecutor() {
        io.setRemoveOnCancelPolicy(true);
    }

    @Override
    public synchronized void execute(Task t) {
        if (t.stopped) {
            return;
        }
        Job job = new Job(t);
        Job old = pending.put(t, job);
        if (old != null) {
            old.future.cancel(false);
        }
        job.future = io.schedule(job, Math.max(0, t.delay), TimeUnit.MILLISECONDS);
    }

    @Override
    public synchronized void cancel(Task t) {
        Job job = pending.remove(t);
        if (job != null) {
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

        Job(Task task) {
            this.task = task;
        }

        @Override
        public void run() {
            pending.remove(task, this);
            if (task.async) {
                pool.execute(this::runTask);
            } else {
                runTask();
            }
        }

        void runTask() {
            if (task.stopped) {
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
