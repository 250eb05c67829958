package com.selrovel.protocol;

import com.selrovel.protocol.connection.Connection;
import com.selrovel.protocol.util.RateLimiter;

/** The protocol client's settings; times in ms. */
public class Config {

    public static String SDK_VERSION = "1.0.0";
    static String vhost;
    static String appKey;
    static String userAgent;
    /** The server's id of the user, from the master auth's "reg-uid". */
    static String uid;
    public static String _UID;

    /** Engine of every new connection. */
    public static Connection.IoType ioType = Connection.IoType.NIO;
    /** Cap of a request's timeout while offline, unless the request is RETRY. */
    public static int offlineTimeout = 5000;
    /** A RETRY request unanswered after backupDelay probes the master and may open a backup. */
    public static boolean backupEnabled = true;
    public static int backupDelay = 3000;
    /** Requests per second let out of each queue; the auth response's proto config may change them. */
    public static int masterLimit = 50;
    public static int slaverLimit = 50;
    public static final RateLimiter masterFlowControl = RateLimiter.create(masterLimit);
    public static final RateLimiter slaverFlowControl = RateLimiter.create(slaverLimit);
    static long slaverPingInterval = 5000;
    static long slaverIdleTimeout = 60000;
    public static long pingTimeout = 10000;
    /** Period of a connection's own transport ping while it is online. */
    public static long pingInterval = 4 * 60 * 1000;
    /** 1: the heartbeat interval is learned per network; else a fixed 5 minutes. */
    public static int defaultHeartbeatMode = 1;
    /** Least time between two route queries that nothing forces. */
    public static long ALADDIN_INTERVAL = 60000;
    public static long ALADDIN_TIMEOUT = 10000;
}
