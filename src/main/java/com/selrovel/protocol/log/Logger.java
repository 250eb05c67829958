/*
 * Each message is formatted, printed to logcat when console is set, and passed as a timestamped
 * line to each registered sink. flush asks each sink to write out what it buffers.
 */
package com.selrovel.protocol.log;

import android.util.Log;

/**
 * Writes "%s"-formatted lines to logcat (tag "lwp", when console) and to every sink of Logs.
 */
public class Logger {

    private final boolean console;

    Logger(boolean console) {
        this.console = console;
    }

    public void debug(String fmt, Object... args) {
        log(Log.DEBUG, format(fmt, args), null);
    }

    public void info(String fmt, Object... args) {
        log(Log.INFO, format(fmt, args), null);
    }

    public void warn(String msg) {
        log(Log.WARN, msg, null);
    }

    public void error(String msg, Throwable t) {
        log(Log.ERROR, msg, t);
    }

    public void error(String fmt, Object... args) {
        log(Log.ERROR, format(fmt, args), null);
    }

    /** Writes out what the sinks hold. */
    public void flush() {
        for (Logs.Sink sink : Logs.sinks) {
            sink.flush();
        }
    }

    private static String format(String fmt, Object... args) {
        // Without args the text is used as is, so a message holding '%' is never parsed as a
        // format.
        return args == null || args.length == 0 ? fmt : String.format(fmt, args);
    }

    private void log(int level, String msg, Throwable t) {
        // A null msg becomes "null" in both branches instead of failing.
        String text = t == null ? String.valueOf(msg) : msg + "\n" + Log.getStackTraceString(t);
        if (console) {
            Log.println(level, "lwp", text);
        }
        // The level indexes the string: Log.VERBOSE 2 through Log.ERROR 6 give V, D, I, W, E, so
        // warn at level 5 yields "<millis> W text".
        String line = System.currentTimeMillis() + " " + "??VDIWE".charAt(level) + " " + text;
        for (Logs.Sink sink : Logs.sinks) {
            sink.write(line);
        }
    }
}
