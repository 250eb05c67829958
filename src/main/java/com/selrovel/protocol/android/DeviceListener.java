package com.selrovel.protocol.android;

/** Told about the device token auth ("/reg/init") of the master connection. */
public interface DeviceListener {

    enum DeviceAuthResult { OK, SERVER_ERROR }

    /** The client has no device token: the app should call authDevice. */
    void deviceTokenRequired();

    /** The server refused the device token. */
    void deviceTokenInvalid();

    void deviceAuthResult(DeviceAuthResult result);
}
