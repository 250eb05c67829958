package com.alibaba.doraemon.statistics;

import java.util.Map;
import java.util.Set;

/**
 * Statistics of a module's events: registered stat events, durations, rates and counts.
 */
public interface Statistics {

    void registerMeasure(String module, String event, String measure);

    void registerStatEvent(String module, String event, Set<String> dimensions, Set<String> measures);

    void startDurationStatistics(String module, String name, String monitorKey);

    /** Commits the time since the matching start. */
    void endDurationStatistics(String module, String name, String monitorKey);

    void commit(String module, String name, double value);

    /** Commits one record of a registered event; dimensionValues may be null. */
    void commitStatEvent(String module, String event, Map<String, String> dimensionValues,
            Map<String, Double> measureValues);

    void commitRateSuccess(String module, String name);

    void commitRateSuccess(String module, String name, String monitorKey);

    void commitRateFail(String module, String name, String errorCode, String errorMessage);

    void commitRateFail(String module, String name, String monitorKey, String errorCode,
            String errorMessage);

    void commitFaultEvent(int type);

    void commitCountEvent(String module, String name, double value);

    void commitCountEvent(String module, String name, String monitorKey, double value);
}
