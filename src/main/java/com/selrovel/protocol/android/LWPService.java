package com.selrovel.protocol.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.selrovel.protocol.ProtocolConnectionManager;
import com.selrovel.protocol.ProtocolManager;

/**
 * Started by the repeating keep-alive alarm with ProtocolManager.keepAliveAction: reconnects the
 * protocol client when it is disconnected. The app declares it (or a subclass) in its manifest.
 */
public class LWPService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ProtocolConnectionManager transmission = ProtocolManager.getInstance().getTransmission();
        if (intent != null && ProtocolManager.keepAliveAction.equals(intent.getAction()) && transmission != null
                && transmission.getState() == ProtocolConnectionManager.ConnectState.DISCONNECTED) {
            transmission.start();
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
