package com.selrovel.protocol.push;

import com.selrovel.protocol.core.Request;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Hands each push to the handler subscribed to its uri. */
public class PushDispatch {

    /** Handles pushes on a uri. */
    public interface Handler {
        /** False when it does not take the push; it then goes to the remote consumer. */
        boolean onPush(Request push);
    }

    private static final Map<String, Handler> handlers = new ConcurrentHashMap<>();

    public static void register(String uri, Handler handler) {
        handlers.put(uri, handler);
    }

    /** False when no handler took the push. */
    public static boolean dispatch(Request push) {
        Handler h = handlers.get(push.startLine());
        return h != null && h.onPush(push);
    }
}
