package com.selrovel.protocol.thread;

/** Runs tasks after their delay; one instance is shared by the whole protocol client. */
public interface Executor {

    /** Schedules t to run after t.delay ms; a task already pending is rescheduled. */
    void execute(Task t);

    /** Drops a pending t; does nothing if it has already run. */
    void cancel(Task t);

    abstract class Task implements Runnable {
        final String name;
        /** Read at each execute, so a task may change it and re-execute itself. */
        protected long delay;
        /** Runs off the executor's single IO thread, for work that blocks (HTTP, waits). */
        final boolean async;
        volatile boolean stopped;

        protected Task(String name) {
            this(name, 0, false);
        }

        protected Task(String name, long delay) {
            this(name, delay, false);
        }

        protected Task(String name, long delay, boolean async) {
            this.name = name;
            this.delay = delay;
            this.async = async;
        }

        /** A stopped task is skipped when it comes due and is not scheduled again. */
        public void stop() {
            stopped = true;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
