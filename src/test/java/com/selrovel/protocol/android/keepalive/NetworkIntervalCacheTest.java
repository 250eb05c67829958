/*
 * Checks how NetworkIntervalCache picks heartbeat intervals for each network subtype. Successes
 * raise the interval by 15000 ms in the cases shown, and the third failure in a row falls back to
 * the last interval that worked. That interval is then locked and saved in the HEART_BEAT
 * preferences under the subtype number. A saved interval is reused at start, and its failure count
 * is kept under the subtype key followed by an underscore. pollBestInterval reports a saved
 * {subtype, interval} pair once and then returns null.
 */
package com.selrovel.protocol.android.keepalive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Robolectric's default network is mobile (subtype 2), so probing starts at the mobile minimum. */
@RunWith(RobolectricTestRunner.class)
public class NetworkIntervalCacheTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("HEART_BEAT", Context.MODE_PRIVATE);

    @Test
    public void probesUpwardsLocksAfterThreeFailuresAndSavesTheBest() {
        NetworkIntervalCache cache = new NetworkIntervalCache(context);
        // A fresh cache on subtype 2 starts at the mobile minimum of 60000, so the first success
        // already returns 75000.
        assertEquals(75000, cache.onHeartBeatSuccess());
        assertEquals(90000, cache.onHeartBeatSuccess());
        // The first two failures keep the current 90000; only the third changes it.
        assertEquals(90000, cache.onHeartBeatFailure());
        assertEquals(90000, cache.onHeartBeatFailure());
        // the third failure falls back to the last interval that worked
        assertEquals(75000, cache.onHeartBeatFailure());
        // Once it has fallen back, the interval stays at 75000 on success instead of probing
        // upward again.
        assertEquals(75000, cache.onHeartBeatSuccess());
        assertEquals(75000, cache.onHeartBeatSuccess());
        // The locked interval is reported once as {subtype, interval} and persisted under the key
        // "2".
        assertArrayEquals(new int[] {2, 75000}, cache.pollBestInterval());
        assertNull(cache.pollBestInterval());
        assertEquals(75000, prefs.getInt("2", -1));
    }

    @Test
    public void startsFromTheCachedIntervalAndDropsItAfterThreeFailures() {
        // Seeds 120000 for subtype 2 with a failure count of 1, which is low enough that the new
        // cache starts from it.
        prefs.edit().putInt("2", 120000).putInt("2_", 1).commit();
        NetworkIntervalCache cache = new NetworkIntervalCache(context);
        assertArrayEquals(new int[] {2, 120000}, cache.pollBestInterval());
        assertEquals(120000, cache.onHeartBeatSuccess());
        assertEquals(120000, cache.onHeartBeatFailure());
        assertEquals(120000, cache.onHeartBeatFailure());
        // No interval has worked in this run, so three failures drop to the 60000 minimum, and the
        // count under "2_" rises from 1 to 2.
        assertEquals(60000, cache.onHeartBeatFailure());
        assertEquals(2, prefs.getInt("2_", 0));
        // Probing resumes upward from 60000, one step to 75000.
        assertEquals(75000, cache.onHeartBeatSuccess());

        // a cached interval that failed three times is not used; more than three deletes it
        prefs.edit().putInt("2_", 4).commit();
        // Construction alone reads the preferences, so a count of 4 is enough for the entry "2" to
        // be removed.
        new NetworkIntervalCache(context);
        assertEquals(-1, prefs.getInt("2", -1));

        // a move to another mobile subtype starts from that subtype's cached interval
        prefs.edit().putInt("13", 135000).commit();
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 13, true, NetworkInfo.State.CONNECTED));
        // The connectivity broadcast is delivered on the main looper; idling it lets the cache
        // switch to subtype 13 before the poll.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertArrayEquals(new int[] {13, 135000}, cache.pollBestInterval());
    }
}
