package com.selrovel.protocol.schedule;

import com.selrovel.protocol.android.Extension;
import com.selrovel.protocol.lang.Callback;
import com.selrovel.protocol.log.Logs;
import com.selrovel.protocol.push.CommandHandler;
import com.selrovel.protocol.thread.Executor;

import java.net.URI;

/**
 * Picks the server of each connection through a RouterManager, and tells it how each went. The
 * "aladdin" command drops the routes and asks the route server again.
 */
public class ScheduleEngine implements CommandHandler.Command {

    private final RouterManager router;
    private volatile boolean stopped;

    public ScheduleEngine(Executor executor, Extension extension) {
        router = new RouterManager(executor, extension);
        try {
            router.loadEdgeItems();
        } catch (Exception e) {
            Logs.getLogger().error("[Schedule] load saved routes failed", e);
        }
    }

    public void setRouteListener(RouterManager.RouteListener listener) {
        router.setListener(listener);
    }

    /** The server to connect to; null once stopped or when no route is known. */
    public URI nextUri() {
        VipAddress vip = stopped ? null : router.getVip();
        return vip == null ? null : vip.getUri();
    }

    public void onFailed(URI uri) {
        if (uri != null) {
            router.onVipFailed(uri);
        }
    }

    public void onConnected(URI uri) {
        if (uri != null) {
            router.promoteVip(uri);
        }
    }

    /** No more servers are handed out, so no new connection is opened. */
    public void stop() {
        stopped = true;
    }

    @Override
    public void doExecute(String task, Callback<String> callback) {
        router.clear();
        router.loadFromServer(false);
        callback.on(null);
    }
}
