package com.alibaba.doraemon.impl.request;

import java.util.Map;

/**
 * A raw response.
 */
public class NetworkResponse {

    public final int statusCode;
    /** True when the body is the one in the cache (data is then null). */
    public final boolean notModified;
    public final byte[] data;
    public final long networkTimeMs;
    public final Map<String, String> headers;

    public NetworkResponse(int statusCode, boolean notModified, byte[] data, long networkTimeMs,
            Map<String, String> headers) {
        this.statusCode = statusCode;
        this.notModified = notModified;
        this.data = data;
        this.networkTimeMs = networkTimeMs;
        this.headers = headers;
    }
}
