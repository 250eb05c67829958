package com.alibaba.doraemon.impl.request;

/**
 * Hands responses to their requests' listeners.
 */
public interface ResponseDelivery {

    /**
     * Delivers response (which may be null); an intermediate one leaves the request open for
     * the final response.
     */
    void postResponse(VolleyRequest<?> request, VolleyResponse<?> response);
}
