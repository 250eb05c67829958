/*
 * An immutable holder for what AladdinClient.query extracts: the main route's regular and fast
 * address strings, its sticky ip and its expiry.
 */
package com.selrovel.protocol.schedule;

import java.util.List;

/** The main route of a route server answer. */
class VipServerResult {

    private final List<String> vips;
    private final List<String> fastVips;
    private final String stickyIp;
    /**
     * 0 when the answer had no route named "main", as query passes it.
     */
    private final long expireTime;

    VipServerResult(List<String> vips, List<String> fastVips, String stickyIp, long expireTime) {
        this.vips = vips;
        this.fastVips = fastVips;
        this.stickyIp = stickyIp;
        this.expireTime = expireTime;
    }

    List<String> getVips() {
        return vips;
    }

    List<String> getFastVips() {
        return fastVips;
    }

    String getStickyIp() {
        return stickyIp;
    }

    /** Absolute epoch ms. */
    long getExpireTime() {
        return expireTime;
    }
}
