/*
 * Keeps, under the object's lock, the registered names of each stat event, the start times of
 * running duration timers, and a pair of running numbers for each kind and key, and logs every
 * record together with its tally. Durations, plain commits, counts and faults all go through add,
 * which bumps the record count and adds the value to the sum. Rate successes and failures go
 * through rate, which counts them in the same two slots. A stat event is logged only if
 * registerStatEvent or registerMeasure named it first, and only the names registered for it are
 * kept.
 */
package com.alibaba.doraemon.impl.statistics;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.doraemon.statistics.Statistics;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * In-process Statistics: keeps the running timers, the totals of durations and counts and the
 * rate tallies, and writes each committed record to the log (tag "Statistics").
 */
public class LogStatistics implements Statistics {

    public static final String TAG = "Statistics";

    /** module/event -> its registered dimension and measure names */
    private final Map<String, Set<String>> mEvents = new HashMap<String, Set<String>>();
    /**
     * Maps module/name/monitorKey to the uptime at start; a second start under the same key
     * restarts the timer.
     */
    private final Map<String, Long> mTimers = new HashMap<String, Long>();
    /** kind + key -> {count, sum} or {successes, failures} */
    private final Map<String, double[]> mTotals = new HashMap<String, double[]>();

    /**
     * Parts are joined with "/", so ("a", "b/c") and ("a/b", "c") give the same key.
     */
    private static String key(String... parts) {
        return TextUtils.join("/", parts);
    }

    /**
     * The set is created on first use, so registerMeasure and registerStatEvent calls for one
     * module/event add to the same set.
     */
    private Set<String> schema(String module, String event) {
        Set<String> schema = mEvents.get(key(module, event));
        if (schema == null) {
            schema = new HashSet<String>();
            mEvents.put(key(module, event), schema);
        }
        return schema;
    }

    @Override
    public synchronized void registerMeasure(String module, String event, String measure) {
        schema(module, event).add(measure);
    }

    @Override
    public synchronized void registerStatEvent(String module, String event, Set<String> dimensions,
            Set<String> measures) {
        // Dimensions and measures land in one set, and commitStatEvent only checks membership, so
        // either map may carry either kind of name.
        Set<String> schema = schema(module, event);
        if (dimensions != null) {
            schema.addAll(dimensions);
        }
        if (measures != null) {
            schema.addAll(measures);
        }
    }

    @Override
    public synchronized void startDurationStatistics(String module, String name, String monitorKey) {
        mTimers.put(key(module, name, monitorKey), SystemClock.uptimeMillis());
    }

    @Override
    public synchronized void endDurationStatistics(String module, String name, String monitorKey) {
        // remove both reads and clears the timer, so a second end without a new start is logged
        // and ignored.
        Long start = mTimers.remove(key(module, name, monitorKey));
        if (start == null) {
            Log.w(TAG, "duration " + key(module, name, monitorKey) + " ended without a start");
            return;
        }
        // The duration is measured in uptime milliseconds; for example, a start at 1000 and an end
        // at 1250 add 250 under "duration m/n/k".
        add("duration", key(module, name, monitorKey), SystemClock.uptimeMillis() - start);
    }

    @Override
    public synchronized void commit(String module, String name, double value) {
        // Goes into the duration totals under a two-part key, so it is tallied apart from any
        // timer that has a monitorKey.
        add("duration", key(module, name), value);
    }

    /** Records of unregistered events are dropped; only registered names are kept. */
    @Override
    public synchronized void commitStatEvent(String module, String event,
            Map<String, String> dimensionValues, Map<String, Double> measureValues) {
        Set<String> schema = mEvents.get(key(module, event));
        if (schema == null) {
            Log.w(TAG, "event " + key(module, event) + " is not registered; record dropped");
            return;
        }
        // Names missing from the schema are skipped silently, and the map's iteration order sets
        // the order in the line, e.g. "event m/e city=x ms=3.0".
        StringBuilder record = new StringBuilder("event ").append(key(module, event));
        append(record, dimensionValues, schema);
        append(record, measureValues, schema);
        Log.i(TAG, record.toString());
    }

    private static void append(StringBuilder record, Map<String, ?> values, Set<String> schema) {
        if (values != null) {
            for (Map.Entry<String, ?> e : values.entrySet()) {
                if (schema.contains(e.getKey())) {
                    record.append(' ').append(e.getKey()).append('=').append(e.getValue());
                }
            }
        }
    }

    @Override
    public void commitRateSuccess(String module, String name) {
        // These methods are not synchronized themselves; rate takes the lock.
        rate(key(module, name), null);
    }

    @Override
    public void commitRateSuccess(String module, String name, String monitorKey) {
        rate(key(module, name, monitorKey), null);
    }

    @Override
    public void commitRateFail(String module, String name, String errorCode, String errorMessage) {
        // The code and message appear only in the log line; the tally counts every failure for the
        // key alike.
        rate(key(module, name), errorCode + " " + errorMessage);
    }

    @Override
    public void commitRateFail(String module, String name, String monitorKey, String errorCode,
            String errorMessage) {
        rate(key(module, name, monitorKey), errorCode + " " + errorMessage);
    }

    @Override
    public synchronized void commitFaultEvent(int type) {
        // Each fault counts once with value 1, so for a type n and sum both equal the number of
        // faults.
        add("fault", String.valueOf(type), 1);
    }

    @Override
    public synchronized void commitCountEvent(String module, String name, double value) {
        add("count", key(module, name), value);
    }

    @Override
    public synchronized void commitCountEvent(String module, String name, String monitorKey, double value) {
        add("count", key(module, name, monitorKey), value);
    }

    private double[] total(String key) {
        double[] total = mTotals.get(key);
        if (total == null) {
            // Two slots, both zero at first: {count, sum} for add and {successes, failures} for
            // rate; the kind prefix keeps these uses apart under the same key.
            total = new double[2];
            mTotals.put(key, total);
        }
        return total;
    }

    private void add(String kind, String key, double value) {
        double[] total = total(kind + " " + key);
        // For example, values 3 and then 5 under one key log n=1 sum=3.0, then n=2 sum=8.0.
        total[0]++;
        total[1] += value;
        Log.i(TAG, kind + " " + key + " value=" + value + " n=" + (long) total[0] + " sum=" + total[1]);
    }

    /** error is null for a success. */
    private synchronized void rate(String key, String error) {
        double[] total = total("rate " + key);
        // Slot 0 counts successes and slot 1 failures; success, fail, success logs successes=2
        // failures=1 at the end.
        total[error == null ? 0 : 1]++;
        Log.i(TAG, "rate " + key + (error == null ? " success" : " fail " + error)
                + " successes=" + (long) total[0] + " failures=" + (long) total[1]);
    }
}
