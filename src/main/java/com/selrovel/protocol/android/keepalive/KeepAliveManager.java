/*
 * Keeps a connection alive with AlarmManager. While the connection is up, an RTC_WAKEUP alarm
 * broadcasts HEART_BEAT, AlarmReceiver pings, and the ping's reply schedules the next alarm; while
 * it is down, the same alarm calls transmission.start instead. ConnectionListener cancels the
 * heartbeat on connect failures and disconnects and then schedules or starts a reconnect, with
 * backoff from KeepAliveInterval. In heartbeat mode 1 the next ping delay comes from the shared
 * NetworkIntervalCache, and in other modes it is a fixed five minutes. stop removes the receivers
 * and cancels the alarms.
 */
package com.selrovel.protocol.android.keepalive;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.SystemClock;

import com.selrovel.protocol.Config;
import com.selrovel.protocol.ProtocolConnectionManager;
import com.selrovel.protocol.android.NetworkListener;
import com.selrovel.protocol.android.Reply;
import com.selrovel.protocol.attribute.Attributes;
import com.selrovel.protocol.connection.Connection;
import com.selrovel.protocol.core.Constants;
import com.selrovel.protocol.core.MessageID;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import com.selrovel.protocol.log.Logger;
import com.selrovel.protocol.log.Logs;
import com.selrovel.protocol.network.NetworkStatus;
import com.selrovel.protocol.util.ProtocolUtils;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps the connection alive: alarm-driven heartbeat pings while connected,
 * scheduled reconnects while disconnected.
 */
public class KeepAliveManager {

    /**
     * Result codes for scheduleNextHeartBeat. FAILED lets the cache shorten or hold the interval,
     * BROKEN uses five minutes without a HEART_BEAT alarm, and SUCCESS lets the cache lengthen it.
     */
    private final int RESULT_FAILED = -1;
    private final int RESULT_BROKEN = -2;
    private final int RESULT_SUCCESS = 1;
    private final String heartBeatAction = "HEART_BEAT";
    /**
     * Static, so every instance shares it and it outlives stop. It is created on the first mode-1
     * schedule, and its constructor registers its own connectivity receiver.
     */
    private static NetworkIntervalCache intervalCache;
    /**
     * elapsedRealtime of the last ping that was sent; it starts at 0.
     */
    private long lastPingTime;
    private Context context;
    private PendingIntent heartBeatIntent;
    private PendingIntent keepAliveIntent;
    private AlarmManager alarmManager;
    private ProtocolConnectionManager transmission;
    private int heartBeatMode = Config.defaultHeartbeatMode;
    private KeepAliveInterval connectInterval;
    private Logger logger = Logs.getLogger();
    private HeartBeatListener heartBeatListener;
    private BroadcastReceiver stateReceiver;
    /**
     * Counts consecutive ping timeouts; a second timeout in a row resets the connection.
     */
    private AtomicInteger failCount = new AtomicInteger();

    public KeepAliveManager(ProtocolConnectionManager transmission, Context context) {
        this.transmission = transmission;
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        this.context = context.getApplicationContext();
        // The same broadcast PendingIntent drives both heartbeat pings and reconnect attempts, so
        // cancelling it cancels whichever one is pending.
        heartBeatIntent = PendingIntent.getBroadcast(context, 0, new Intent(heartBeatAction), 0);
        transmission.addNetworkListener(new ConnectionListener());
    }

    public void start(int heartbeatMode, PendingIntent pendingIntent) {
        heartBeatMode = heartbeatMode;
        keepAliveIntent = pendingIntent;
        // When disconnected, start tries to connect. Otherwise a forced ping bypasses the
        // one-minute throttle and its reply arms the first heartbeat alarm.
        if (transmission.getState() == ProtocolConnectionManager.ConnectState.DISCONNECTED) {
            logger.info("[build_connect] start keepalive & start connect");
            transmission.start();
        } else {
            logger.info("[heartbeat] start keepalive & start ping");
            ping(true);
        }
        //register network change listener
        try {
            // Failure is only logged; keep-alive then runs without forwarding network changes to
            // transmission.
            context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } catch (Exception e) {
            logger.error("[heartbeat] init network change receiver error", e);
        }
    }

    public void setListener(HeartBeatListener listener) {
        heartBeatListener = listener;
    }

    /**
     * Clearing stateReceiver makes the next setAlarm register a fresh receiver. The connectivity
     * receiver of start() goes too, so a network change no longer reconnects a stopped client.
     */
    public void stop() {
        try {
            context.unregisterReceiver(connectivityReceiver);
        } catch (IllegalArgumentException e) {
            logger.error("[heartbeat] network change receiver was not registered", e);
        }
        if (null != stateReceiver) {
            // Unregistering the alarm receiver means a HEART_BEAT broadcast that is already in
            // flight no longer reaches ping or start.
            context.unregisterReceiver(stateReceiver);
        }
        stateReceiver = null;
        alarmManager.cancel(heartBeatIntent);
        if (keepAliveIntent != null) {
            alarmManager.cancel(keepAliveIntent);
        }
        logger.info("[heartbeat] stop keepalive");
    }

    /**
     * forceSubmit skips the one-minute throttle. onBeforePing fires before the throttle check, so
     * it also fires on throttled calls.
     */
    private void ping(final boolean forceSubmit) {
        try {
            MessageID msgId = new MessageID("0", 0);
            if (heartBeatListener != null) {
                heartBeatListener.onBeforePing();
            }

            long current = SystemClock.elapsedRealtime();
            // Example: an alarm 30 s after the last ping with forceSubmit false sends nothing and
            // schedules as if the heartbeat had failed, which in mode 1 can shorten the interval.
            if (current - lastPingTime < 60 * 1000 && !forceSubmit) {
                logger.info("[heartbeat] Ping master last heartbeat less than 1 minutes");
                scheduleNextHeartBeat(RESULT_FAILED);
                return;
            }

            logger.info("[heartbeat] Ping");

            // A heartbeat is a request to "/!" with MessageID "0"/0, marked by the HEART_BEAT
            // attribute. Its timeout is Config.pingTimeout cast to int.
            Request ping = Request.request("/!", msgId, (int) Config.pingTimeout);
            ping.attr(Attributes.HEART_BEAT).set(true);
            ping.setReply(new Reply<Response>() {
                @Override
                public void on(Response arg) {
                    onResponse(arg);
                }

                public void onResponse(Response response) {
                    int status = response.status().code;
                    logger.info("[heartbeat] Ping response " + status);
                    // First timeout: the next alarm is scheduled, a forced ping is resent at once
                    // and failCount becomes 1. If that ping also times out, failCount is 0 again
                    // and a ResetException disconnect is reported, which makes ConnectionListener
                    // cancel the alarm and reconnect.
                    if (status == Constants.Status.REQUEST_TIMEOUT.code) {
                        //heart beat timeout reset connect
                        logger.info("[heartbeat] Ping failed，code:" + status);
                        scheduleNextHeartBeat(RESULT_FAILED);
                        if (failCount.get() > 0) {
                            failCount.set(0);
                            transmission.notifyDisconnected(new Connection.ResetException());
                        } else {
                            ping(true);
                            failCount.incrementAndGet();
                        }
                    } else if (status == Constants.Status.NETWORK_BROKEN.code) {
                        // No HEART_BEAT alarm is set here; pinging resumes when onNetworkConnected
                        // forces a ping.
                        scheduleNextHeartBeat(RESULT_BROKEN);
                        logger.info("[heartbeat] Ping failed，code:" + status);
                        failCount.set(0);
                    } else {
                        logger.info("[heartbeat] Ping success");
                        scheduleNextHeartBeat(RESULT_SUCCESS);
                        failCount.set(0);
                    }
                }
            });
            transmission.send(ping);
            // Updated only after send returns without throwing, so a failed send does not start
            // the throttle window.
            lastPingTime = current;
        } catch (Exception e) {
            logger.error("[heartbeat] Ping error", e);
        }
    }

    /**
     * One receiver serves both jobs: it picks between reconnecting and pinging by the connection
     * state at the moment the alarm fires.
     */
    class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (transmission.getState() == ProtocolConnectionManager.ConnectState.DISCONNECTED) {
                logger.info("[build_connect] alarm received, start connect");
                transmission.start();
            } else {
                logger.info("[heartbeat] alarm received, start ping");
                ping(false);
            }
        }
    }

    class ConnectionListener extends NetworkListener.NetworkListenerAdapter {

        @Override
        public void onConnectFailed(Exception cause) {
            cancelHeartBeat();
            // A ClosedException stands for a deliberate close, so neither a reconnect nor an alarm
            // is scheduled.
            if (!(cause instanceof Connection.ClosedException)) {
                logger.info("[build_connect] onConnectFailed , schedule next connect task");
                scheduleNextConnect(false);
            }
            super.onConnectFailed(cause);
        }

        @Override
        public void onDisconnected(Exception cause) {
            cancelHeartBeat();
            if (!(cause instanceof Connection.ClosedException)) {
                logger.info("[build_connect] onDisconnected , start next connect");
                // RetryException reconnects later through the backoff alarm with a random repeat
                // interval; any other cause reconnects at once.
                if (cause instanceof Connection.RetryException) {
                    scheduleNextConnect(true);
                } else {
                    transmission.start();
                }
            }
            super.onDisconnected(cause);
        }

        @Override
        public void onNetworkConnected() {
            logger.info("[heartbeat] onNetworkConnected , cancel next connect task & ping");
            // Resetting the backoff and cancelling the shared alarm drops any pending reconnect;
            // the forced ping's reply then arms a new heartbeat alarm.
            cancelNextConnect();
            ping(true);
            super.onNetworkConnected();
        }
    }

    /**
     * Each call takes the next backoff from KeepAliveInterval; cancelNextConnect resets it. With
     * random set, the keep-alive repeat falls in [0, backoff), for example 12 s for a 30 s
     * backoff. A backoff of 0 makes nextInt throw, and the catch only logs, so no alarm is set.
     */
    private void scheduleNextConnect(boolean random) {
        //schedule next connect task
        try {
            if (connectInterval == null)
                connectInterval = new KeepAliveInterval(context);
            int backoff = connectInterval.nextInterval();
            logger.info("[build_connect] schedNextConnect interval is :" + backoff);
            // Wall-clock time, as the RTC_WAKEUP alarms expect.
            final long startRealTime = System.currentTimeMillis() + backoff;
            final int repeatInterval;
            if (random) {
                repeatInterval = new Random().nextInt(backoff);
            } else {
                repeatInterval = backoff;
            }
            setAlarm(startRealTime);
            setRepeatingAlarm(startRealTime, repeatInterval);
        } catch (Exception e) {
            if (logger != null) {
                logger.error("[build_connect] start error", e);
            }
        }
    }

    private void cancelNextConnect() {
        logger.info("[build_connect] cancelNextConnect");
        if (connectInterval == null)
            connectInterval = new KeepAliveInterval(context);
        connectInterval.reset();
        alarmManager.cancel(heartBeatIntent);
    }

    /**
     * The interval is in milliseconds. In mode 1 it is the cache's answer for SUCCESS or FAILED
     * and five minutes for BROKEN; every other mode always uses five minutes.
     */
    private void scheduleNextHeartBeat(int preHBResult) {
        try {
            final int verifyInterval;
            if (heartBeatMode == 1) {
                if (intervalCache == null) {
                    intervalCache = new NetworkIntervalCache(context);
                }
                if (preHBResult == RESULT_SUCCESS) {
                    verifyInterval = intervalCache.onHeartBeatSuccess();
                    // At most one found best interval is reported per successful heartbeat; the
                    // others wait for later successes.
                    int[] bestEvent = intervalCache.pollBestInterval();
                    if (bestEvent != null && heartBeatListener != null) {
                        heartBeatListener.onBestInterval(bestEvent[0], bestEvent[1]);
                    }
                } else if (preHBResult == RESULT_FAILED) {
                    verifyInterval = intervalCache.onHeartBeatFailure();
                } else {
                    verifyInterval = 5 * 60 * 1000;
                }
            } else {
                verifyInterval = 5 * 60 * 1000;
            }
            logger.info("[heartbeat] schedNextHeartBeat interval is :" + verifyInterval);
            final long startRealTime = System.currentTimeMillis() + verifyInterval;
            // Setting the alarm replaces any pending one, because the same PendingIntent is used;
            // BROKEN leaves only the repeating keep-alive alarm.
            if (preHBResult != RESULT_BROKEN) {
                setAlarm(startRealTime);
            }
            setRepeatingAlarm(startRealTime, verifyInterval);
        } catch (Exception e) {
            if (logger != null) {
                logger.error("[heartbeat]] start error", e);
            }
        }
    }

    /**
     * Because the intent is shared, this also cancels a scheduled reconnect.
     */
    private void cancelHeartBeat() {
        alarmManager.cancel(heartBeatIntent);
    }

    /**
     * The receiver is registered lazily, once per start–stop cycle. From KitKat on, set() may be
     * delayed for batching, so setExact keeps the heartbeat on time.
     */
    private void setAlarm(long startRealTime) {
        if (stateReceiver == null) {
            stateReceiver = new AlarmReceiver();
            IntentFilter filters = new IntentFilter();
            filters.addAction(heartBeatAction);
            context.registerReceiver(stateReceiver, filters);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, startRealTime, heartBeatIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, startRealTime, heartBeatIntent);
        }
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    private void setRepeatingAlarm(long startRealTime, int intervalMillis) {
        if (keepAliveIntent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, startRealTime, intervalMillis, keepAliveIntent);
            } else {
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, startRealTime, intervalMillis, keepAliveIntent);
            }
        }
    }

    public interface HeartBeatListener {
        void onBeforePing();

        void onBestInterval(int networkType, int interval);
    }

    /**
     * Forwards every connectivity broadcast, with the state read at that moment, to transmission.
     * It is registered in start and removed in stop.
     */
    BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkStatus.NetworkState state = ProtocolUtils.getNetworkState(context);
            transmission.onNetworkChange(state);
        }
    };
}
