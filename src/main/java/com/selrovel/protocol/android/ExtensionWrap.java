/*
 * Wraps the app's Extension so every callback passes through one guard: each method hands its
 * delegate call to call() or run(), which log any Throwable and return a fallback instead of
 * letting it reach the protocol code. The fallbacks match the interface defaults for the uri sets,
 * pubkeys, heartbeat mode and deviceIsOpen, while authUri, vipServerUri, vhost and both header
 * maps fall back to null.
 */
package com.selrovel.protocol.android;

import com.selrovel.protocol.Config;
import com.selrovel.protocol.log.Logs;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Delegates to the app's extension; an app method that throws is logged and answers its default,
 * so app faults do not break the connection code.
 */
public class ExtensionWrap implements Extension {

    private final Extension raw;

    public ExtensionWrap(Extension raw) {
        this.raw = raw;
    }

    /**
     * Catches Throwable, not just Exception, so an Error thrown in app code is also logged and
     * replaced by def; the caller never sees the failure.
     */
    private static <T> T call(Callable<T> c, T def) {
        try {
            return c.call();
        } catch (Throwable t) {
            Logs.getLogger().error("[Extension] call failed", t);
            return def;
        }
    }

    /**
     * Adapts a void callback to call(): the lambda returns null, so the same catch-and-log path
     * covers it and the null fallback is simply discarded.
     */
    private static void run(Runnable r) {
        call(() -> {
            r.run();
            return null;
        }, null);
    }

    @Override
    public String authUri() {
        return call(raw::authUri, null);
    }

    @Override
    public URI vipServerUri() {
        return call(raw::vipServerUri, null);
    }

    @Override
    public String vhost() {
        return call(raw::vhost, null);
    }

    @Override
    public void onHeartBeat() {
        run(raw::onHeartBeat);
    }

    @Override
    public int heartbeatMode() {
        // The fallback is Config.defaultHeartbeatMode read at call time, so a failing app method
        // yields the currently configured mode.
        return call(raw::heartbeatMode, Config.defaultHeartbeatMode);
    }

    @Override
    public Set<String> noAuthUris() {
        return call(raw::noAuthUris, Collections.<String>emptySet());
    }

    @Override
    public List<String> pubkeys() {
        return call(raw::pubkeys, Collections.<String>emptyList());
    }

    @Override
    public Map<String, String> cacheHeaders() {
        return call(raw::cacheHeaders, null);
    }

    @Override
    public Set<String> noAckPushUri() {
        return call(raw::noAckPushUri, Collections.<String>emptySet());
    }

    @Override
    public Set<String> noAckRpcUri() {
        return call(raw::noAckRpcUri, Collections.<String>emptySet());
    }

    @Override
    public boolean deviceIsOpen() {
        return call(raw::deviceIsOpen, false);
    }

    @Override
    public Map<String, String> authHeaders() {
        return call(raw::authHeaders, null);
    }

    @Override
    public void tokenRequired() {
        run(raw::tokenRequired);
    }

    @Override
    public void tokenInvalid() {
        run(raw::tokenInvalid);
    }

    @Override
    public void tokenAuthResult(AuthResult result) {
        run(() -> raw.tokenAuthResult(result));
    }

    @Override
    public void deviceTokenRequired() {
        run(raw::deviceTokenRequired);
    }

    @Override
    public void deviceTokenInvalid() {
        run(raw::deviceTokenInvalid);
    }

    @Override
    public void deviceAuthResult(DeviceAuthResult result) {
        run(() -> raw.deviceAuthResult(result));
    }
}
