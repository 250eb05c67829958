package com.alibaba.doraemon.request;

/**
 * A request, as far as a cache sees it.
 */
public interface Request {

    /** The key its response is cached under. */
    String getCacheKey();
}
