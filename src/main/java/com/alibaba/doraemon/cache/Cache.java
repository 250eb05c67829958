package com.alibaba.doraemon.cache;

import java.io.InputStream;

/**
 * A key-value store of bodies, each with an optional description.
 */
public interface Cache {

    /** Picks the sub-folder the entries are kept in. */
    void setCacheDir(String dir);

    /** Stores the whole array as the complete entry for key. */
    boolean write(String key, byte[] data, byte[] description);

    /** Stores the first length bytes of data as the complete entry for key. */
    boolean write(String key, byte[] data, int length, byte[] description);

    /**
     * Streams in to its end, appending to a partial entry (one whose earlier write broke off);
     * an entry that breaks off again stays partial.
     */
    boolean appendHuge(String key, InputStream in, byte[] description);

    /** Streams in to its end as the new entry for key. */
    boolean wirteHuge(String key, InputStream in, byte[] description);

    /** The entry for key, partial ones included, or null. */
    CacheEntity read(String key);

    boolean remove(String key);

    boolean has(String key);
}
