package com.selrovel.protocol.android.keepalive;

import android.content.Context;
import android.net.ConnectivityManager;

/**
 * Reconnect back-off: 5 s, doubling up to 5 minutes; without any network it goes to 5 minutes at
 * once, since retrying sooner cannot help.
 */
class KeepAliveInterval {

    static final int FIRST = 5000;
    static final int MAX = 5 * 60 * 1000;
    private final Context context;
    private int next = FIRST;

    KeepAliveInterval(Context context) {
        this.context = context;
    }

    synchronized int nextInterval() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null && cm.getActiveNetworkInfo() == null) {
            return MAX;
        }
        int interval = next;
        next = Math.min(next * 2, MAX);
        return interval;
    }

    synchronized void reset() {
        next = FIRST;
    }
}
