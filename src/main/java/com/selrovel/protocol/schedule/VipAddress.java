/*
 * Pairs a server URI with its expiry in epoch ms. Because equals and hashCode use the uri only,
 * two entries for one server with different expiries match in sets and maps.
 */
package com.selrovel.protocol.schedule;

import java.net.URI;

/** A connection server address ("tcp://host:port") and when it expires; equal by uri alone. */
public class VipAddress {

    private final URI uri;
    private final long expireTime;

    VipAddress(URI uri, long expireTime) {
        this.uri = uri;
        this.expireTime = expireTime;
    }

    URI getUri() {
        return uri;
    }

    long getExpireTime() {
        return expireTime;
    }

    boolean isExpired() {
        // An expiry equal to now already counts as expired, and an expiry of 0 is expired at once.
        return expireTime <= System.currentTimeMillis();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VipAddress && uri.equals(((VipAddress) o).uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    @Override
    public String toString() {
        return String.valueOf(uri);
    }
}
