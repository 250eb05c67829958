package com.selrovel.protocol.android;

import com.selrovel.protocol.Config;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the app hands the protocol client: its servers, headers and callbacks. Only authUri and
 * vipServerUri have no default. A class named in the manifest meta-data "lwp.extension" needs a
 * public (Context) constructor.
 */
public interface Extension extends TokenListener, DeviceListener {

    /** The uri of the user token auth request (header "token"). */
    String authUri();

    /** The route server, asked over HTTP for the connection server's addresses. */
    URI vipServerUri();

    default String vhost() {
        return null;
    }

    /** Called before every heartbeat ping. */
    default void onHeartBeat() {
    }

    /** 1 learns the heartbeat interval; any other value pings every 5 minutes. */
    default int heartbeatMode() {
        return Config.defaultHeartbeatMode;
    }

    /** Uris that may be sent before auth. */
    default Set<String> noAuthUris() {
        return Collections.emptySet();
    }

    default List<String> pubkeys() {
        return Collections.emptyList();
    }

    /** Headers the connection sends with its first request. */
    default Map<String, String> cacheHeaders() {
        return null;
    }

    /** Push uris the client does not ack. */
    default Set<String> noAckPushUri() {
        return Collections.emptySet();
    }

    /** Request uris the server does not answer; they count as answered once written. */
    default Set<String> noAckRpcUri() {
        return Collections.emptySet();
    }

    /** Whether the device token auth ("/reg/init") is open when there is no user token. */
    default boolean deviceIsOpen() {
        return false;
    }

    /** Headers added to every auth request. */
    default Map<String, String> authHeaders() {
        return null;
    }

    @Override
    default void tokenRequired() {
    }

    @Override
    default void tokenInvalid() {
    }

    @Override
    default void tokenAuthResult(AuthResult result) {
    }

    @Override
    default void deviceTokenRequired() {
    }

    @Override
    default void deviceTokenInvalid() {
    }

    @Override
    default void deviceAuthResult(DeviceAuthResult result) {
    }
}
