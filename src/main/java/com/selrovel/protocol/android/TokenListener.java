package com.selrovel.protocol.android;

/** Told about the user token auth of the master connection. */
public interface TokenListener {

    enum AuthResult { OK }

    /** The client has no user token (and device push is closed): the app should call authMaster. */
    void tokenRequired();

    /** The server refused the user token. */
    void tokenInvalid();

    void tokenAuthResult(AuthResult result);
}
