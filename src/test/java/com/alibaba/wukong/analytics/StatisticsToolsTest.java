/*
 * Feeds one fixed series of timing, duration, rate, count and fault calls to StatisticsTools, then
 * compares the INFO lines logged under tag "Statistics". The series first runs with the STATISTICS
 * artifact registered as null, which logs nothing. It runs again after Doraemon.init, which logs
 * ten lines in call order. Time moves only through ShadowSystemClock, so every duration is exact.
 */
package com.alibaba.wukong.analytics;

import static com.alibaba.wukong.analytics.StatisticsTools.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.util.Log;
import com.alibaba.doraemon.Doraemon;
import java.time.Duration;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class StatisticsToolsTest {

    private static List<String> records() {
        List<String> r = new ArrayList<>();
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("Statistics")) if (l.type == Log.INFO) r.add(l.msg);
        return r;
    }

    private static void pass(int millis) {
        // Moves Robolectric's clock forward; nothing sleeps.
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
    }

    private static void report() {
        register("open", new HashSet<>(asList("page")), new HashSet<>(asList(MEASURE_TOTAL_TIME)));
        TimingStatistics timing = getTimingStatistics("open");
        timing.start();
        pass(40);
        timing.end(Collections.singletonMap("page", "main"));
        // Ending a timing that was never registered logs no line.
        getTimingStatistics("unregistered").end();
        startDuration("load", "a");
        pass(10);
        startDuration("load", "b");
        pass(25);
        // a started before both steps, so it ran 10 + 25 = 35 ms; b ran only the 25.
        endDuration("load", "a");
        endDuration("load", "b");
        // A committed value of 5 is logged as it is, under WK/load with no sub-key.
        commitDuration("load", 5);
        commitRateSuccess("login");
        commitRateFailure("login", "E1", "timeout");
        // The four-argument form adds k as a path segment with its own counters, so its line shows
        // successes 0, failures 1.
        commitRateFailure("login", "k", "E2", "refused");
        commitCountEvent("taps", 2);
        // Counts add up per name: the second taps line shows n=2 and sum 2 + 3 = 5.
        commitCountEvent("taps", 3);
        commitFaultEvent(7);
    }

    @Test
    public void recordsAreDroppedBeforeInitAndReachStatisticsAfter() {
        Doraemon.registerArtifact("STATISTICS", null);
        report();
        assertEquals(Collections.emptyList(), records());

        Doraemon.init(RuntimeEnvironment.getApplication());
        report();
        assertEquals(asList("event WK/open page=main totalTime=40.0",
                "duration WK/load/a value=35.0 n=1 sum=35.0",
                "duration WK/load/b value=25.0 n=1 sum=25.0",
                "duration WK/load value=5.0 n=1 sum=5.0",
                "rate WK/login success successes=1 failures=0",
                "rate WK/login fail E1 timeout successes=1 failures=1",
                "rate WK/login/k fail E2 refused successes=0 failures=1",
                "count WK/taps value=2.0 n=1 sum=2.0",
                "count WK/taps value=3.0 n=2 sum=5.0",
                "fault 7 value=1.0 n=1 sum=1.0"), records());
    }
}
