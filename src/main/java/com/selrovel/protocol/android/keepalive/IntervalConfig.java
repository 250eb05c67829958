package com.selrovel.protocol.android.keepalive;

/** Bounds of the learned heartbeat interval, in ms. */
class IntervalConfig {

    static int maxInterval() {
        return 5 * 60 * 1000;
    }

    /** Floor when the network is unknown or neither Wi-Fi nor mobile, and for cached intervals. */
    static int defaultMinInterval() {
        return 30 * 1000;
    }

    static int wifiMinInterval() {
        return 90 * 1000;
    }

    static int mobileMinInterval() {
        return 60 * 1000;
    }
}
