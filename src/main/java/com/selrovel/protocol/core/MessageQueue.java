package com.selrovel.protocol.core;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

/**
 * The queue of messages waiting for a connection. Until markAuthed, poll hands out only messages
 * that need no auth (responses, and requests on a no-auth uri); the others keep their place.
 */
public class MessageQueue {

    private final LinkedList<Message> queue = new LinkedList<>();
    private volatile Set<String> noAuthUris = Collections.emptySet();
    private volatile String vhost;
    private boolean authed;

    public void setNoAuthUris(Set<String> uris) {
        noAuthUris = uris == null ? Collections.<String>emptySet() : uris;
    }

    /** Requests queued without a "vhost" header get this one. */
    public void setVhost(String vhost) {
        this.vhost = vhost;
    }

    public synchronized void put(Message m) {
        if (vhost != null && m instanceof Request && !m.contains("vhost")) {
            m.header("vhost", vhost);
        }
        queue.add(m);
        notifyAll();
    }

    /**
     * The first message the gate lets through; when there is none, waits up to timeout ms for a
     * put, markAuthed or wakeUp and looks once more. Null when still none.
     */
    public synchronized Message poll(long timeout) throws InterruptedException {
        Message m = take();
        if (m == null && timeout > 0) {
            wait(timeout);
            m = take();
        }
        return m;
    }

    private Message take() {
        for (Iterator<Message> it = queue.iterator(); it.hasNext(); ) {
            Message m = it.next();
            if (authed || !needsAuth(m)) {
                it.remove();
                return m;
            }
        }
        return null;
    }

    public synchronized boolean remove(Message m) {
        return queue.remove(m);
    }

    public synchronized boolean isEmpty() {
        return queue.isEmpty();
    }

    public synchronized void clear() {
        queue.clear();
    }

    /** Wakes the pollers; each returns null unless a message is there for it. */
    public synchronized void wakeUp() {
        notifyAll();
    }

    public synchronized void markAuthed() {
        authed = true;
        notifyAll();
    }

    public synchronized void markUnauthed() {
        authed = false;
    }

    /** False for responses and for requests on a no-auth uri. */
    public boolean needsAuth(Message m) {
        return m instanceof Request && !noAuthUris.contains(m.startLine());
    }
}
