/*
 * Reports are written as "[Report] tag uri throwable" warn lines through the file-only logger.
 * Before init sets an executor, the line is written on the caller's thread; after that, it is
 * queued as a task.
 */
package com.selrovel.protocol.log;

import com.selrovel.protocol.thread.Executor;

import java.net.URI;

/** Error reports ("Disconnect", "ConnectFailed", "route"), written to the log file off the caller's thread. */
public class LogScheduler {

    private static volatile Executor executor;

    public static void init(Executor ex) {
        executor = ex;
    }

    public static void report(final String tag, final URI uri, final Throwable t) {
        final String line = "[Report] " + tag + " " + uri + " " + t;
        // Read once into a local, so a concurrent init cannot change the executor between the null
        // check and the call.
        Executor ex = executor;
        if (ex == null) {
            Logs.getFileLogger().warn(line);
            return;
        }
        ex.execute(new Executor.Task("report") {
            @Override
            public void run() {
                Logs.getFileLogger().warn(line);
            }
        });
    }
}
