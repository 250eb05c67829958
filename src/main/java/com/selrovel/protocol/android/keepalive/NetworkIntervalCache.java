/*
 * Searches for the longest heartbeat interval that still succeeds on the current network and keeps
 * it per network subtype in the HEART_BEAT SharedPreferences. Each success raises interval by 15 s
 * up to IntervalConfig.maxInterval, while baseInterval trails at the last value that succeeded.
 * After three failures above the base the interval falls back to it, and the next success there
 * marks it best. Once a best is known, three failures discard it and restart from the network
 * minimum. onNetworkChanged resets the search for a new type or subtype, seeding it from a cached
 * interval with fewer than three recorded failures. Found intervals queue until pollBestInterval
 * drains them.
 */
package com.selrovel.protocol.android.keepalive;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.selrovel.protocol.log.Logger;
import com.selrovel.protocol.log.Logs;

import java.util.ArrayList;
import java.util.List;

/**
 * 主要用于 获取最优心跳间隔时间和缓存到sharedPrefs中
 */
public class NetworkIntervalCache {
    /**
     * 100 is the preference key used for Wi-Fi in place of a mobile subtype. Key
     * "<subtype>" holds the best interval and "<subtype>_" holds its failure count.
     */
    private final int wifiSubType = 100;
    /**
     * Failures needed before falling back or dropping a best interval; the same value decides
     * whether a cached interval may be used.
     */
    private final int failThreshold = 3;
    /**
     * Successes at a cached best interval before its stored failure count is cleared.
     */
    private final int successThreshold = 3;
    /**
     * Milliseconds added to the interval after each success while still searching.
     */
    private final int intervalStep = 15000;
    private NetworkState state;
    private SharedPreferences preferences;
    private Logger logger = Logs.getLogger();
    /**
     * Pending {subType, interval} pairs, oldest first.
     */
    private List<int[]> bestIntervals;

    public NetworkIntervalCache(Context context) {
        preferences = context.getSharedPreferences("HEART_BEAT", Context.MODE_PRIVATE);
        bestIntervals = new ArrayList<int[]>(2);
        // Each instance registers its own receiver, and it is never unregistered here.
        context.registerReceiver(new NetworkChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets up the first state; a null active network gives subtype 0 and the default minimum
        // interval.
        onNetworkChanged(connMgr.getActiveNetworkInfo());
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public int getCurrentSubType() {
        int subType = 0;
        if (state.networkInfo != null) {
            if (state.networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                subType = wifiSubType;
            } else {
                subType = state.networkInfo.getSubtype();
            }
        }
        return subType;
    }

    public int[] pollBestInterval() {
        if (bestIntervals.size() == 0)
            return null;
        return bestIntervals.remove(0);
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public int onHeartBeatSuccess() {
        int subType = getCurrentSubType();
        logger.info("[heartbeat] success interval is " + state.interval);

        // The best is found either after the fallback (three failures with interval back at the
        // base) or on reaching the maximum. Example: base 60 s, probe at 75 s fails three times,
        // interval returns to 60 s, and this success marks 60 s best.
        if ((state.failCount >= failThreshold && state.interval == state.baseInterval) || state.interval == IntervalConfig.maxInterval()) {
            state.bestFound = true;
            state.adjustCount = -1;
            //find best heatbeat interval
            bestIntervals.add(new int[]{subType, state.baseInterval});
            logger.info("[heartbeat] find best heatbeat interval,interval is " + state.baseInterval);
            // Only intervals above the network minimum are saved. A save happens when the interval
            // is longer than the cached one or the cached one has failed more than three times,
            // and it zeroes the stored failure count.
            if (state.baseInterval > minIntervalFor(state.networkInfo)) {
                int preCachedInterval = preferences.getInt(subType + "", -1);
                int bestFailTime = preferences.getInt(subType + "_", 0);
                logger.info("[heartbeat] find best heatbeat interval,network type is " + subType + "pre best interval is " + preCachedInterval);
                if (state.baseInterval > preCachedInterval || bestFailTime > failThreshold)
                //write sharedPrefers
                {
                    preferences.edit().putInt(subType + "", state.baseInterval).apply();
                    preferences.edit().putInt(subType + "_", 0).apply();
                    logger.info("[heartbeat] find best heatbeat interval,network type is " + subType + "interval is " + state.baseInterval);

                }
            }
        }
        // The interval that just succeeded becomes the new base.
        state.failCount = 0;
        state.baseInterval = state.interval;
        if (state.bestFound) {
            state.adjustCount++;
            // adjustCount starts at -1 for a cached best, so the stored failure count is cleared
            // on the fourth success (-1→0→1→2→3).
            if (state.cachedFailCount != 0 && state.adjustCount >= successThreshold && state.fromCache) {
                state.cachedFailCount = 0;
                preferences.edit().putInt(subType + "_", 0).apply();
            }
            // Once a best is known the interval stops growing.
            return state.interval;
        }
        // Example: interval 75 s succeeds, base becomes 75 s, and the next ping waits 90 s, capped
        // at maxInterval.
        state.interval = Math.min(state.interval + intervalStep, IntervalConfig.maxInterval());
        return state.interval;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public int onHeartBeatFailure() {
        // A failure at the base while still searching is not counted; only probes above the base,
        // or any failure once a best is known, count.
        if (state.interval > state.baseInterval || state.bestFound) {
            state.failCount++;
        }
        int subType = getCurrentSubType();
        logger.info("[heartbeat] fail interval is " + state.interval + "net work type is " + subType);
        if (state.failCount >= failThreshold) {
            if (state.bestFound) {
                // Storing the failure count lets onNetworkChanged skip this cached interval after
                // three failures and delete it after more than three.
                if (state.fromCache) {
                    state.cachedFailCount++;
                    //write shared prefers
                    preferences.edit().putInt(subType + "_", state.cachedFailCount).apply();
                }
                state.fromCache = false;
                state.bestFound = false;
                state.failCount = 0;
                state.adjustCount = -1;
                // The old best is abandoned and the search restarts from the minimum for the
                // current network type.
                state.interval = state.baseInterval = minIntervalFor(state.networkInfo);
            } else {
                // failCount stays at the threshold, so the next success at the base marks it best.
                state.interval = state.baseInterval;
            }
        }
        return state.interval;
    }

    /**
     * Wi-Fi and mobile have their own minimums; no network or any other type uses the default.
     */
    private int minIntervalFor(NetworkInfo networkInfo) {
        return networkInfo == null ? IntervalConfig.defaultMinInterval() :
                (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) ? IntervalConfig.wifiMinInterval() :
                        (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) ? IntervalConfig.mobileMinInterval() : IntervalConfig.defaultMinInterval();
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void onNetworkChanged(NetworkInfo networkInfo) {
        if (state == null) {
            state = new NetworkState();
        }
        // Resets state when there is no network, on first call, or when type or subtype differs
        // from the previous network.
        if (networkInfo == null || (state.networkInfo == null
                || (state.networkInfo.getType() != networkInfo.getType()
                || state.networkInfo.getSubtype() != networkInfo.getSubtype()))) {
            int subType = 0;
            if (networkInfo != null) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    subType = wifiSubType;
                } else {
                    subType = networkInfo.getSubtype();
                }
            }

            // Key "<subtype>" holds the cached interval (-1 when absent) and key "<subtype>_" its
            // failure count.
            int cachedInterval = preferences.getInt(subType + "", -1);
            int bestFailedTime = preferences.getInt(subType + "_", 0);
            if (cachedInterval != -1 && bestFailedTime < failThreshold) {
                //init from cache
                if (cachedInterval < IntervalConfig.defaultMinInterval()) {
                    cachedInterval = IntervalConfig.defaultMinInterval();
                }
                logger.info(subType + "[heartbeat] " + subType + "network ,init from cache");

                state.interval = state.baseInterval = cachedInterval;
                state.bestFound = true;
                state.adjustCount = -1;
                state.cachedFailCount = bestFailedTime;
                state.fromCache = true;
                // A cached best is queued too, so the next success reports it.
                bestIntervals.add(new int[]{subType, state.baseInterval});
            } else {
                logger.info("[heartbeat] " + subType + " network ,init to mini interval");
                state.interval = state.baseInterval = minIntervalFor(networkInfo);
                state.bestFound = false;
            }
            // More than three failures deletes both keys; exactly three only skips the cache.
            if (bestFailedTime > failThreshold) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.remove(subType + "");
                editor.remove(subType + "_");
                editor.apply();
            }
            // Storing null here means the next non-null network always resets the state.
            state.networkInfo = networkInfo;
            state.failCount = 0;
        }
    }

    /**
     * interval is the delay returned for the next ping, and baseInterval the last one known to
     * succeed; adjustCount and cachedFailCount track a cached best.
     */
    class NetworkState {

        public NetworkInfo networkInfo;
        public int interval;
        public int baseInterval;
        public int failCount = 0;
        public boolean bestFound = false;
        public int adjustCount = -1;
        public int cachedFailCount = 0;
        public boolean fromCache = false;
    }

    class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A no-connectivity broadcast leaves the state as it is; the next connected broadcast
            // decides whether to reset.
            if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                logger.info("[heartbeat] network is disconnected");
            } else {
                logger.info("[heartbeat] network is changed");
                ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                onNetworkChanged(connMgr.getActiveNetworkInfo());
            }
        }
    }
}
