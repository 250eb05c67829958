package com.alibaba.doraemon.impl.request;

import com.alibaba.doraemon.impl.image.ImageCache;
import com.alibaba.doraemon.request.CacheClient;

/**
 * Holds the cache client the dispatchers read from.
 */
public class CacheClientManager {

    private static final CacheClientManager sInstance = new CacheClientManager();

    private CacheClient mDefaultCacheClient;

    public static CacheClientManager getInstance() {
        return sInstance;
    }

    /** An ImageCache, made on first use (Doraemon.init must have run). */
    public synchronized CacheClient getDefaultCacheClient() {
        if (mDefaultCacheClient == null) {
            mDefaultCacheClient = new ImageCache();
        }
        return mDefaultCacheClient;
    }
}
