package com.selrovel.protocol.android;

/** Told about the master connection and the traffic of requests. */
public interface NetworkListener {

    /** The master connection is authed. */
    void onConnected();

    void onDisconnected(Exception cause);

    /** The master failed to connect on a fast network (4G or Wi-Fi). */
    void onNetworkUnavailable();

    void onConnectFailed(Exception cause);

    /** The master's transport is up (told to adapters only). */
    void onNetworkConnected();

    /** Bytes up and down of a request to uri; the route server's url comes as (0, 0, url). */
    void onRequest(long up, long down, String uri);

    class NetworkListenerAdapter implements NetworkListener {

        @Override
        public void onConnected() {
        }

        @Override
        public void onDisconnected(Exception cause) {
        }

        @Override
        public void onNetworkUnavailable() {
        }

        @Override
        public void onConnectFailed(Exception cause) {
        }

        @Override
        public void onNetworkConnected() {
        }

        @Override
        public void onRequest(long up, long down, String uri) {
        }
    }
}
