package com.selrovel.protocol.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Buffers lines and appends them to "lwp.log" in the Logs directory. */
public class FileLogSink implements Logs.Sink {

    static final String FILE_NAME = "lwp.log";
    private final StringBuilder buffer = new StringBuilder();

    @Override
    public synchronized void write(String line) {
        buffer.append(line).append('\n');
        if (buffer.length() > 8192) {
            flush();
        }
    }

    @Override
    public synchronized void flush() {
        File dir = Logs.logDir;
        if (dir != null && buffer.length() > 0) {
            try (OutputStream out = new FileOutputStream(new File(dir, FILE_NAME), true)) {
                out.write(buffer.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // the lines are dropped: a log write must never fail the caller
            }
        }
        buffer.setLength(0);
    }
}
