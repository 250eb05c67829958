/*
 * Declares what the app side needs from the protocol client: sending requests, master auth with a
 * user or device token answered through a Reply, reconnecting, closing, flushing, and reset and
 * network listeners.
 */
package com.selrovel.protocol.android.agent;

import com.selrovel.protocol.ResetListener;
import com.selrovel.protocol.android.NetworkListener;
import com.selrovel.protocol.android.Reply;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;

/** What the app uses of the protocol client. */
interface TransmissionAgent {

    void send(Request request);

    void reconnect();

    void addResetListener(ResetListener listener);

    void close();

    void authMaster(String token, Reply<Response> reply);

    void authDevice(String token, Reply<Response> reply);

    void destroy();

    void addNetworkListener(NetworkListener listener);

    void flushMaster();

    void stopSchedule();
}
