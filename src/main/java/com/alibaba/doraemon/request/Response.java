package com.alibaba.doraemon.request;

import java.util.Map;

/**
 * The response to a request.
 */
public interface Response {

    boolean isSuccess();

    String getErrorDescription();

    int getStatusCode();

    Map<String, String> getResponseHeaders();

    String getResponseHeader(String key);

    RequestInputStream getResponseBody();

    /** Expected body length, or -1 when unknown. */
    long dataLength();
}
