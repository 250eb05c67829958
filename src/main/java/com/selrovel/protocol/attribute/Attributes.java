package com.selrovel.protocol.attribute;

import com.selrovel.protocol.connection.ConnectType;
import com.selrovel.protocol.connection.Connection;
import com.selrovel.protocol.thread.Executor;

/** The keys of the attributes kept on connections and messages. */
public interface Attributes {

    /** MASTER or SLAVER role of a connection. */
    Key<ConnectType> CONNECT_TYPE = new Key<>("connect-type");
    /** Pending connect-timeout task of a connection, or timeout/backup task of a request. */
    Key<Executor.Task> TIMEOUT_TASK = new Key<>("timeout-task");
    /** Connection that wrote a request. */
    Key<Connection> SEND_BY = new Key<>("send-by");
    /** A push that must not be acked. */
    Key<Boolean> NO_ACK = new Key<>("no-ack");
    /** A request that may be re-sent after a drop. */
    Key<Boolean> RETRY = new Key<>("retry");
    /** A message that belongs to the remote consumer (LWP.onRemoteMessage). */
    Key<Boolean> REMOTE = new Key<>("remote");
    Key<Boolean> HEART_BEAT = new Key<>("heart-beat");
    /** A message for the slaver queue and connections. */
    Key<Boolean> SLAVER = new Key<>("slaver");
    /** A master message that opens a slaver ahead of slaver traffic. */
    Key<Boolean> PRE_SLAVER = new Key<>("pre-slaver");
    /** A request dropped without reply when the master disconnects. */
    Key<Boolean> ABANDON_NETWORK_FAILED = new Key<>("abandon-network-failed");
    /** A request cancelled unless the network is Wi-Fi. */
    Key<Boolean> WIFI_ONLY = new Key<>("wifi-only");
    /** Encoded size of everything but the payload, set by the codec. */
    Key<Integer> SIZE_OF_HEADER = new Key<>("size-of-header");
    /** Encoded size of the payload, set by the codec. */
    Key<Integer> SIZE_OF_BODY = new Key<>("size-of-body");

    final class Key<T> {
        private final String name;

        Key(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
