package com.selrovel.protocol.android;

import com.selrovel.protocol.core.Message;
import com.selrovel.protocol.log.Logs;
import com.selrovel.protocol.push.PushDispatch;

import java.util.Map;

/** The app-facing static side of the protocol client. */
public class LWP {

    /** Headers the app adds to every connection's cache headers. */
    public static volatile Map<String, String> stickyCacheHeaders;

    /**
     * The remote consumer: gets the pushes no handler took, and the answers of REMOTE requests. A
     * push it gets still waits for its ack: the consumer answers through push.getReply().
     */
    public static volatile Reply<Message> remoteConsumer;

    /** Pushes on uri go to handler. */
    public static void subscribe(String uri, PushDispatch.Handler handler) {
        PushDispatch.register(uri, handler);
    }

    public static void onRemoteMessage(Message message) {
        Reply<Message> consumer = remoteConsumer;
        if (consumer == null) {
            Logs.getLogger().warn("[LWP] no remote consumer for " + message.startLine() + " " + message.getId());
        } else {
            consumer.on(message);
        }
    }
}
