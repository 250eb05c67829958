/*
 * Forwards each agent call to the ProtocolConnectionManager it was built with, so callers reach
 * the protocol through the TransmissionAgent interface. Only destroy bypasses that manager and
 * tears down the ProtocolManager singleton.
 */
package com.selrovel.protocol.android.agent;

import com.selrovel.protocol.ProtocolConnectionManager;
import com.selrovel.protocol.ProtocolManager;
import com.selrovel.protocol.ResetListener;
import com.selrovel.protocol.android.NetworkListener;
import com.selrovel.protocol.android.Reply;
import com.selrovel.protocol.connection.Connection;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;

/**
 * 提供使用的代理协议的资源的agent类，用于 {@link com.selrovel.protocol.ProtocolManager}
 */
public class TransmissionAgentImpl implements TransmissionAgent {

    private ProtocolConnectionManager transmission;

    public TransmissionAgentImpl(ProtocolConnectionManager transmission){
        this.transmission = transmission;
    }

    /**
     * Queues the request on the connection manager; its Reply gets the response.
     */
    @Override
    public void send(Request request) {
        transmission.send(request);
    }

    @Override
    public void reconnect() {
        transmission.reconnect();
    }

    @Override
    public void addResetListener(ResetListener listener) {
        transmission.addResetListener(listener);
    }

    @Override
    public void close() {
        // Closing is reported to the manager as a disconnect carrying Connection.CLOSED; it does
        // not call disconnect.
        transmission.notifyDisconnected(Connection.CLOSED);
    }

    @Override
    public void authMaster(String token, Reply<Response> reply) {
        transmission.authMaster(token, reply);
    }

    @Override
    public void authDevice(String token, Reply<Response> reply) {
        transmission.authDevice(token, reply);
    }

    @Override
    public void destroy() {
        // Goes through the singleton, so it tears down whichever manager getInstance holds at that
        // moment. If the singleton was already cleared, a new, uninitialized one is created and
        // destroyed with no effect.
        ProtocolManager.getInstance().destroy();
    }

    @Override
    public void addNetworkListener(NetworkListener listener) {
        transmission.addNetworkListener(listener);
    }

    @Override
    public void flushMaster() {
        transmission.flushMaster();
    }

    @Override
    public void stopSchedule() {
        transmission.stopSchedule();
    }

}
