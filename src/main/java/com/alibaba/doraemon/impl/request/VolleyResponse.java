package com.alibaba.doraemon.impl.request;

/**
 * A parsed response: the result, or the error that kept it from being parsed.
 */
public class VolleyResponse<T> {

    public final T result;
    public final String error;
    /** True for a cached response that a network response will follow. */
    public boolean intermediate;

    public VolleyResponse(T result, String error) {
        this.result = result;
        this.error = error;
    }

    public boolean isSuccess() {
        return error == null;
    }
}
