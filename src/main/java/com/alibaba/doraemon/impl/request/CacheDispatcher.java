/*
 * Decides whether a request can be answered from the stored response of the default cache client.
 * deliveryFromCache checks the stored length and the parsed cache headers, and adds markers to the
 * request along the way. It returns true only when the request is finished here: either it was
 * canceled, or a fresh and successful cached result was posted.
 */
package com.alibaba.doraemon.impl.request;

import com.alibaba.doraemon.request.Response;

/**
 * 从Cache中取出请求，根据情况决定是否使用Cache中的结果
 * 
 */
public class CacheDispatcher {
    
    /**
     * A false result covers four cases: a miss, a length mismatch, an expired entry, or a hit that
     * needs refreshing; in the last case a response has already been posted.
     */
    public static boolean deliveryFromCache(final VolleyRequest<?> request, final Cache cache,
                                            final ResponseDelivery delivery) {
        boolean isFinished = false;
        request.addMarker("cache-queue-take");

        // Attempt to retrieve this item from cache.
        if (request.isCanceled()) {
            request.finish("cache-discard-canceled");
            isFinished = true;
        } else {
            Response response = CacheClientManager.getInstance().getDefaultCacheClient()
                    .onReadData(request.getRequest());
            if (response != null) {
                long bodyLength = response.getResponseBody().length();
                long dataLength = response.dataLength();
                // Only trust cached data whose stored length matches the body
                if (dataLength == -1 || dataLength != bodyLength) {
                    return false;
                }
                Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(response
                        .getResponseHeaders());
                if (entry == null) {
                    request.addMarker("cache-miss");
                } else if (entry.isExpired()) {
                    request.addMarker("cache-hit-expired");
                    // The expired entry is removed from the cache client, and the method still
                    // returns false.
                    CacheClientManager.getInstance().getDefaultCacheClient()
                            .onRemoveData(request.getRequest());
                } else {
                    request.addMarker("cache-hit");
                    NetworkResponse netResponse = new NetworkResponse(200, true, null, 0, null);
                    VolleyResponse<?> volleyReponse = request.parseNetworkResponse(netResponse);
                    request.addMarker("cache-hit-parsed");
                    // A null or unsuccessful parse goes to the refresh branch even when the entry
                    // is fresh.
                    if (!entry.refreshNeeded() && volleyReponse != null && volleyReponse.isSuccess()) {
                        delivery.postResponse(request, volleyReponse);
                        isFinished = true;
                    } else {
                        request.addMarker("cache-hit-refresh-needed");
                        if (volleyReponse != null) {
                            // The flag is set before posting, and isFinished stays false, so the
                            // caller gets false after this post.
                            volleyReponse.intermediate = true;
                        }
                        delivery.postResponse(request, volleyReponse);
                    }
                }
            }
        }
        return isFinished;
    }
}
