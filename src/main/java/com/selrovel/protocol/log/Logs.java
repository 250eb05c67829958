package com.selrovel.protocol.log;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The protocol's loggers and the sinks they write to. */
public class Logs {

    /** Receives every line a logger writes. */
    public interface Sink {
        void write(String line);

        void flush();
    }

    static final List<Sink> sinks = new CopyOnWriteArrayList<>();
    static volatile File logDir;
    private static final Logger logger = new Logger(true);
    private static final Logger fileLogger = new Logger(false);

    /** Writes to logcat and to the sinks; usable before init. */
    public static Logger getLogger() {
        return logger;
    }

    /** Writes to the sinks only. */
    public static Logger getFileLogger() {
        return fileLogger;
    }

    /** One sink of a kind: each init adds a FileLogSink, and a second one would write every line again. */
    public static synchronized void addSink(Sink sink) {
        for (Sink s : sinks) {
            if (s.getClass() == sink.getClass()) {
                return;
            }
        }
        sinks.add(sink);
    }

    /** A null dir leaves the file sinks without a file; they then drop what they hold. */
    public static void setLogDir(File dir) {
        if (dir != null) {
            dir.mkdirs();
        }
        logDir = dir;
    }
}
