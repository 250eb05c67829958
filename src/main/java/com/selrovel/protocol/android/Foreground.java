/*
 * Counts activities between onActivityStarted and onActivityStopped and logs when the count leaves
 * or returns to zero; the other callbacks do nothing. init registers one shared instance, and
 * later calls are ignored.
 */
package com.selrovel.protocol.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.selrovel.protocol.log.Logs;

/** Tracks whether the app has a started activity, and logs each switch to and from the foreground. */
public class Foreground implements Application.ActivityLifecycleCallbacks {

    private static Foreground instance;
    private int started;

    public static synchronized void init(Application app) {
        if (instance == null) {
            instance = new Foreground();
            app.registerActivityLifecycleCallbacks(instance);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Post-increment compares the old count, so only the start that moves it from 0 to 1 logs.
        if (started++ == 0) {
            Logs.getLogger().info("[Foreground] app in foreground");
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The started > 0 guard keeps an unmatched stop from pushing the count to -1, which would
        // suppress the next foreground log.
        if (started > 0 && --started == 0) {
            Logs.getLogger().info("[Foreground] app in background");
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle state) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle state) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
