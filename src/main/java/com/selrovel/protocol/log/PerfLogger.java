/*
 * Performance records go through the file-only logger as info lines, so they reach the sinks but
 * never logcat. Each method fills a fixed key=value template from its arguments.
 */
package com.selrovel.protocol.log;

/** Performance records, written to the log file as "[Perf]" lines. */
public class PerfLogger {

    private static void perf(String fmt, Object... args) {
        // The args pass through unchanged for Logger.format to fill the %s slots: logRequest("/a",
        // 12, 3, 200) writes "[Perf] request path=/a cost=12 size=3 code=200".
        Logs.getFileLogger().info("[Perf] " + fmt, args);
    }

    public static void logBestInterval(int netSubType, int intervalMs) {
        perf("best-interval net=%s interval=%s", netSubType, intervalMs);
    }

    public static void logFlowControl(String path, long delayMs) {
        perf("flow-control path=%s delay=%s", path, delayMs);
    }

    public static void logAuth(String uid, String realIp, String host) {
        perf("auth uid=%s ip=%s host=%s", uid, realIp, host);
    }

    public static void logRequest(String path, long costMs, int size, int code) {
        perf("request path=%s cost=%s size=%s code=%s", path, costMs, size, code);
    }

    public static void logConnect(long ts, String netType, String netName, String vhost, String appKey) {
        perf("connect ts=%s net=%s name=%s vhost=%s app=%s", ts, netType, netName, vhost, appKey);
    }
}
