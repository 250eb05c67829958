/*
 * Forwards timing, rate, count and custom events to the STATISTICS artifact fetched from Doraemon,
 * tagging every call except the fault event with the module name WK. Each static method looks the
 * artifact up again on every call and returns without doing anything when it is absent, so no
 * setup call is required first. TimingStatistics measures elapsed time between start and end and
 * sends it through commit as the totalTime measure.
 */
package com.alibaba.wukong.analytics;

import android.os.SystemClock;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.statistics.Statistics;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Helpers that report to Doraemon's {@link Statistics} under the WK module.
 */
public class StatisticsTools {
    public static final String MODULE_NAME = "WK";

    /**
     * Measure key under which TimingStatistics sends elapsed milliseconds.
     */
    public static final String MEASURE_TOTAL_TIME = "totalTime";

    /**
     * Holds one event name and one start time, so an instance times one interval at a time;
     * calling start again overwrites the earlier start.
     */
    public static class TimingStatistics {
        private String mEvent;
        /**
         * Uptime in milliseconds, which SystemClock stops counting during deep sleep; it stays 0
         * until start runs, so end called first reports time since boot.
         */
        private long mUptime;

        public TimingStatistics(String event) {
            mEvent = event;
        }

        public void start() {
            mUptime = SystemClock.uptimeMillis();
        }

        public void end(Map<String, String> dimensionValues) {
            Map<String, Double> measureValues = new HashMap<String, Double>();

            // Elapsed time is the difference of two uptime readings: a start at 5000 and an end at
            // 5230 give a totalTime of 230.0.
            measureValues.put(MEASURE_TOTAL_TIME, (double) (SystemClock.uptimeMillis() - mUptime));

            StatisticsTools.commit(mEvent, dimensionValues, measureValues);
        }

        public void end() {
            Map<String, Double> measureValues = new HashMap<String, Double>();

            measureValues.put(MEASURE_TOTAL_TIME, (double) (SystemClock.uptimeMillis() - mUptime));

            // Same as end(Map) but sends null dimension values.
            StatisticsTools.commit(mEvent, null, measureValues);
        }
    }

    /**
     * Registers a single measure for the event under WK.
     */
    public static void register(String event, String measure) {
        Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
        if (statistics == null) {
            return;
        }

        statistics.registerMeasure(MODULE_NAME, event, measure);
    }

    /**
     * Registers an event together with the sets of its dimension and measure names.
     */
    public static void register(String event, Set<String> dimensions, Set<String> measures) {
        Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
        if (statistics == null) {
            return;
        }

        statistics.registerStatEvent(MODULE_NAME, event, dimensions, measures);
    }

    /**
     * Both branches return a new timer, so a missing artifact only matters when end reaches
     * commit, which then returns early.
     */
    public static TimingStatistics getTimingStatistics(String event) {
        Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
        if (statistics == null) {
            return new TimingStatistics(event);
        }

        return new TimingStatistics(event);
    }

    /**
     * The name and monitorKey are forwarded unchanged; the timing itself happens inside the
     * artifact, not in this class.
     */
    public static void startDuration(String name, String monitorKey) {
        Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
        if (statistics == null) {
            return;
        }

        statistics.startDurationStatistics(MODULE_NAME, name, monitorKey);
    }

    public static void endDuration(String name, String monitorKey) {
        Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
        if (statistics == null) {
            return;
        }

        statistics.endDurationStatistics(MODULE_NAME, name, monitorKey);
    }

    /**
     * Sends a value that was already measured, instead of timing it here.
     */
    public static void commitDuration(String name, double value) {
        Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
        if (statistics == null) {
            return;
        }

        statistics.commit(MODULE_NAME, name, value);
    }

    /**
     * Dimension and measure maps are passed through as given, so null dimensions from end() reach
     * the artifact as null.
     */
    public static void commit(String event, Map<String, String> dimensionValues,
                              Map<String, Double> measureValues) {
        Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
        if (statistics == null) {
            return;
        }

        statistics.commitStatEvent(MODULE_NAME, event, dimensionValues, measureValues);
    }

    /**
     * Each pair of rate and count overloads differs only in whether a monitorKey is forwarded.
     */
    public static void commitRateSuccess(String name) {
        Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
        if (statistics == null) {
            return;
        }

        statistics.commitRateSuccess(MODULE_NAME, name);
    }

    public static void commitRateSuccess(String name, String monitorKey) {
        Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
        if (statistics == null) {
            return;
        }

        statistics.commitRateSuccess(MODULE_NAME, name, monitorKey);
    }

    public static void commitRateFailure(String name, String errorCode, String errorMessage) {
        Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
        if (statistics == null) {
            return;
        }

        statistics.commitRateFail(MODULE_NAME, name, errorCode, errorMessage);
    }

    public static void commitRateFailure(String name, String monitorKey, String errorCode,
                                         String errorMessage) {
        Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
        if (statistics == null) {
            return;
        }

        statistics.commitRateFail(MODULE_NAME, name, monitorKey, errorCode, errorMessage);
    }

    /**
     * The only call here sent without MODULE_NAME; the type goes through unchanged.
     */
    public static void commitFaultEvent(int type) {
        Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
        if (statistics == null) {
            return;
        }

        statistics.commitFaultEvent(type);
    }

    public static void commitCountEvent(String name, double value) {
        Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
        if (statistics == null) {
            return;
        }

        statistics.commitCountEvent(MODULE_NAME, name, value);
    }

    public static void commitCountEvent(String name, String monitorKey, double value) {
        Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
        if (statistics == null) {
            return;
        }

        statistics.commitCountEvent(MODULE_NAME, name, monitorKey, value);
    }
}
