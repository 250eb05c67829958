package com.selrovel.protocol.log;

import com.selrovel.protocol.BodyExecutor;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.lang.Callback;
import com.selrovel.protocol.push.CommandHandler;
import com.selrovel.protocol.thread.Executor;
import com.selrovel.protocol.util.StringUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The "log" command: flushes the loggers and uploads the tail of the log file, as the payload of a
 * request to the uri the command's task names ("/lwp/log" when empty). The command's result is the
 * number of bytes uploaded.
 */
public class LogManager implements CommandHandler.Command {

    static final int MAX_UPLOAD = 64 * 1024;
    private final Executor executor;
    private final BodyExecutor transmission;
    private final List<Logger> loggers = new CopyOnWriteArrayList<>();

    public LogManager(Executor executor, BodyExecutor transmission) {
        this.executor = executor;
        this.transmission = transmission;
    }

    public void addLogger(Logger logger) {
        loggers.add(logger);
    }

    /** Each heartbeat writes out the buffered lines. */
    public void onHeartBeat() {
        executor.execute(new Executor.Task("log-flush") {
            @Override
            public void run() {
                flush();
            }
        });
    }

    /** Writes out the buffered lines first, so that none of them brings a deleted file back. */
    public void deleteAll() {
        flush();
        File dir = Logs.logDir;
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    @Override
    public void doExecute(String task, Callback<String> callback) {
        flush();
        byte[] tail = new byte[0];
        File file = Logs.logDir == null ? null : new File(Logs.logDir, FileLogSink.FILE_NAME);
        if (file != null && file.exists()) {
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                tail = new byte[(int) Math.min(MAX_UPLOAD, raf.length())];
                raf.seek(raf.length() - tail.length);
                raf.readFully(tail);
            } catch (Exception e) {
                Logs.getLogger().error("[logs] read log file failed", e);
            }
        }
        Request upload = Request.newRequest(StringUtils.isEmpty(task) ? "/lwp/log" : task.trim());
        upload.payload(tail);
        transmission.send(upload);
        callback.on(String.valueOf(tail.length));
    }

    private void flush() {
        for (Logger logger : loggers) {
            logger.flush();
        }
    }
}
