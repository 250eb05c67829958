package com.alibaba.doraemon.cache;

import java.io.InputStream;

/**
 * One stored entry.
 */
public interface CacheEntity {

    /** The description stored with the entry, or null. */
    byte[] getCacheDescription();

    /** A new stream over the body (it supports mark/reset), or null if it cannot be opened. */
    InputStream getCacheData();

    /** Number of body bytes stored. */
    long length();

    /** False while the entry is partial. */
    boolean isIntegrity();
}
