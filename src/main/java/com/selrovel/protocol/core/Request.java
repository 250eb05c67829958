/*
 * A request message whose uri is its start line, carrying a timeout in ms, pend, send and end
 * timestamps and the Reply that takes its Response. Each mutable field is volatile, so a value set
 * on one thread is seen by a reader on another.
 */
package com.selrovel.protocol.core;

import com.selrovel.protocol.android.Reply;

public class Request extends Message {

    /** Timeout of a request made by newRequest, in ms. */
    public static final int DEFAULT_TIMEOUT = 10000;

    private final String uri;
    private volatile int timeout;
    private volatile long pendTime;
    private volatile long sendTime;
    private volatile long endTime;
    /**
     * When set, CommandHandler hands the Response that answers this push to it; while null, that
     * answer is built and dropped.
     */
    private volatile Reply<Response> reply;

    /**
     * Package-private, so code outside core builds requests through newRequest or request.
     */
    Request(String uri, MessageID mid, int timeout) {
        this.uri = uri;
        this.timeout = timeout;
        setMessageID(mid);
    }

    /** A request on uri with a new id and the default timeout. */
    public static Request newRequest(String uri) {
        return new Request(uri, MessageID.newMid(), DEFAULT_TIMEOUT);
    }

    public static Request request(String uri, MessageID mid, int timeout) {
        return new Request(uri, mid, timeout);
    }

    @Override
    public String startLine() {
        // The uri serves as the start line, and PushDispatch picks a push's handler by it.
        return uri;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public long getPendTime() {
        return pendTime;
    }

    public void setPendTime(long pendTime) {
        this.pendTime = pendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public Reply<Response> getReply() {
        return reply;
    }

    public void setReply(Reply<Response> reply) {
        this.reply = reply;
    }
}
