package com.selrovel.protocol.connection;

/** Whether the server session is authed; shared by the master and its backup. */
public class AuthState {

    private volatile boolean authed;

    public boolean isAuthed() {
        return authed;
    }

    public void setAuthed(boolean authed) {
        this.authed = authed;
    }

    public void reset() {
        authed = false;
    }
}
