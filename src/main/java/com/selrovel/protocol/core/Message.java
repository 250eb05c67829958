/*
 * Holds a message's id, its ordered headers and an optional payload, along with the attributes
 * inherited from AttributeMap. Header access is synchronized on the message, and headers returns a
 * copy, so callers can iterate it while others add headers.
 */
package com.selrovel.protocol.core;

import com.selrovel.protocol.attribute.AttributeMap;

import java.util.LinkedHashMap;
import java.util.Map;

/** A request or a response: an id, headers and an optional payload. */
public abstract class Message extends AttributeMap {

    private volatile MessageID mid;
    /**
     * Insertion order is kept, and a repeated name replaces its value in place.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    private byte[] payload;

    public String getId() {
        MessageID m = mid;
        // A message with no MessageID set yields a null id.
        return m == null ? null : m.id;
    }

    public MessageID getMessageID() {
        return mid;
    }

    public void setMessageID(MessageID mid) {
        this.mid = mid;
    }

    /** The request's uri, or the response's status code. */
    public abstract String startLine();

    public synchronized Message header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public synchronized String header(String name) {
        return headers.get(name);
    }

    public synchronized boolean contains(String name) {
        return headers.containsKey(name);
    }

    public synchronized Map<String, String> headers() {
        return new LinkedHashMap<>(headers);
    }

    public byte[] payload() {
        return payload;
    }

    public Message payload(byte[] payload) {
        this.payload = payload;
        return this;
    }
}
