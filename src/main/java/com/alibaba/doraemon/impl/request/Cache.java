package com.alibaba.doraemon.impl.request;

/**
 * The request cache's view of a cached response.
 */
public interface Cache {

    /** Freshness of a cached response, as wall-clock milliseconds. */
    class Entry {
        /** Past this, the entry must not be used. */
        public long ttl;
        /** Past this, the entry may be used but must be refreshed. */
        public long softTtl;

        public boolean isExpired() {
            return ttl < System.currentTimeMillis();
        }

        public boolean refreshNeeded() {
            return softTtl < System.currentTimeMillis();
        }
    }
}
