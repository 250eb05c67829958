package com.alibaba.doraemon.impl.request;

import android.os.SystemClock;
import android.util.Log;

import com.alibaba.doraemon.request.Request;

import java.util.ArrayList;
import java.util.List;

/**
 * A doraemon Request on its way through the dispatchers; T is the type of its parsed result.
 */
public abstract class VolleyRequest<T> {

    private static final String TAG = "VolleyRequest";

    private final Request mRequest;
    /** The event log: each marker with the uptime it was added at. */
    private final List<String> mMarkers = new ArrayList<String>();
    private volatile boolean mCanceled;

    public VolleyRequest(Request request) {
        mRequest = request;
    }

    public Request getRequest() {
        return mRequest;
    }

    public synchronized void addMarker(String tag) {
        mMarkers.add(tag + "@" + SystemClock.uptimeMillis());
    }

    public void cancel() {
        mCanceled = true;
    }

    public boolean isCanceled() {
        return mCanceled;
    }

    /** Marks the request done and writes its event log. */
    synchronized void finish(String tag) {
        addMarker(tag);
        Log.d(TAG, mRequest.getCacheKey() + " finished: " + mMarkers);
    }

    /** Turns a raw response into a typed one; notModified means the body is the cached one. */
    protected abstract VolleyResponse<T> parseNetworkResponse(NetworkResponse response);
}
