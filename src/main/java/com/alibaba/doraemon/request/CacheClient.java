package com.alibaba.doraemon.request;

import java.io.InputStream;

/**
 * Keeps the responses of requests, keyed by Request.getCacheKey().
 */
public interface CacheClient {

    /** Saves a body of contentLength bytes (zero or less: unknown) with its description. */
    boolean onSaveData(Request request, InputStream dataInputStream, long contentLength,
            byte[] cacheDescription);

    /** The saved response, or null. */
    Response onReadData(Request request);

    boolean onRemoveData(Request request);
}
