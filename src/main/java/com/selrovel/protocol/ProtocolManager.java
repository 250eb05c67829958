/*
 * Holds the process-wide protocol stack as a lazily created singleton. init builds an IoExecutor,
 * a ScheduleEngine, a ProtocolConnectionManager, a KeepAliveManager and a LogManager around one
 * Extension, starts the keep-alive loop and binds push commands to their handlers. An
 * AtomicBoolean lets only one init proceed; when no extension can be found, the flag is cleared so
 * a later call can retry. getTransmission returns null until init has got that far. destroy
 * disconnects, stops keep-alive and drops the singleton, so the next getInstance yields a fresh,
 * uninitialized manager.
 */
package com.selrovel.protocol;

import android.annotation.TargetApi;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.selrovel.protocol.android.Extension;
import com.selrovel.protocol.android.Foreground;
import com.selrovel.protocol.android.LWP;
import com.selrovel.protocol.android.LWPService;
import com.selrovel.protocol.android.keepalive.KeepAliveManager;
import com.selrovel.protocol.config.ConfigHandler;
import com.selrovel.protocol.log.FileLogSink;
import com.selrovel.protocol.log.LogManager;
import com.selrovel.protocol.log.LogScheduler;
import com.selrovel.protocol.log.Logger;
import com.selrovel.protocol.log.Logs;
import com.selrovel.protocol.log.PerfLogger;
import com.selrovel.protocol.push.CommandHandler;
import com.selrovel.protocol.schedule.ScheduleEngine;
import com.selrovel.protocol.thread.Executor;
import com.selrovel.protocol.thread.IoExecutor;
import com.selrovel.protocol.util.ProtocolUtils;

import java.lang.reflect.Constructor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 协议的全局Manager，
 * 1. 提供入口类以获取 {@link ProtocolConnectionManager}.
 * 2. 持有所有的发送相关的后台组件.
 */
@TargetApi(Build.VERSION_CODES.FROYO)
public class ProtocolManager {

    /**
     * Set by getInstance and cleared by destroy; it is not volatile, so reads outside getInstance
     * rely on getInstance's lock.
     */
    private static ProtocolManager instance;
    //keep alive action open to app
    public static String keepAliveAction = "app_keep_alive";
    private ProtocolConnectionManager transmission;
    /**
     * compareAndSet on this flag lets exactly one of several concurrent init calls go past the
     * guard.
     */
    private volatile AtomicBoolean initialized = new AtomicBoolean(false);
    private Logger logger = Logs.getLogger();
    private LogManager logManager;
    private Application application;
    private Extension extension;
    private Context context;
    private Class<? extends LWPService> serviceClass;
    private KeepAliveManager keepAliveManager;

    private ProtocolManager() {
    }

    public static synchronized ProtocolManager getInstance() {
        if (instance == null) {
            instance = new ProtocolManager();
        }
        return instance;
    }

    public void init(Application application, Context ctx, Class<? extends LWPService> serviceClass) {
        this.init(application, ctx, serviceClass, null);
    }

    public void init(Application application, Context ctx, Extension extension) {
        this.init(application, ctx, null, extension);
    }

    /**
     * serviceClass may be null; then no keep-alive PendingIntent exists and only the heartbeat
     * broadcast alarm is used. A null extension is looked up from manifest meta-data; with none
     * there, init does nothing, so a later init can pass one.
     */
    public void init(Application application, Context ctx, Class<? extends LWPService> serviceClass, Extension extension) {
        // A second call returns here without touching the existing components, even if it passes a
        // different extension or serviceClass.
        if (!initialized.compareAndSet(false, true)) {
            logger.debug("[Init] LWP has initialized");
            return;
        }

        this.extension = extension;

        Logs.addSink(new FileLogSink());

        // getExternalFilesDir can fail or be unavailable; the error is only logged and init goes
        // on.
        try {
            Logs.setLogDir(ctx.getExternalFilesDir("logs"));
        } catch (Throwable throwable) {
            logger.debug("[Init] lwp logs getExternalFilesDir error " + throwable.getMessage());
        }

        ProtocolUtils.init(ctx);
        // context must be assigned before createExtension runs, because readMetaData reads the
        // package manager through this field.
        context = ctx;
        this.application = application;
        this.serviceClass = serviceClass;

        final Executor executor = new IoExecutor();

        // Fetched again now that the file sink and log directory are set.
        logger = Logs.getLogger();

        if (extension == null) {
            extension = createExtension(ctx);
        }
        // Nothing else can be built without an extension, so the flag is reset and init stops
        // before any connection work.
        if (extension == null) {
            logger.error("[Init] no extension given or named by lwp.extension meta-data");
            initialized.set(false);
            return;
        }
        // Config.vhost is global, so the first successful init decides it for the process.
        Config.vhost = extension.vhost();

        ScheduleEngine scheduleEngine = new ScheduleEngine(executor, extension);
        transmission = new ProtocolConnectionManager(executor, extension, scheduleEngine);
        // The KeepAliveManager constructor already registers its network listener on transmission,
        // so connection events reach it from this point on.
        keepAliveManager = new KeepAliveManager(transmission, ctx);

        PendingIntent pendingIntent = null;
        // A null serviceClass leaves pendingIntent null, and KeepAliveManager then sets only its
        // heartbeat broadcast alarm and no repeating keep-alive alarm.
        if (null != serviceClass) {
            final Intent intent = new Intent(ctx, serviceClass);
            intent.setAction(keepAliveAction);
            pendingIntent = PendingIntent.getService(ctx, 0, intent, 0);
        }

        // Collected logs are shipped through the same connection manager; both the console logger
        // and the file logger feed it.
        logManager = new LogManager(executor, transmission);
        logManager.addLogger(logger);
        logManager.addLogger(Logs.getFileLogger());

        // The listener is attached before keepAliveManager.start because start may ping at once,
        // and every ping first calls onBeforePing.
        keepAliveManager.setListener(new KeepAliveManager.HeartBeatListener() {
            @Override
            public void onBestInterval(int networkType, int time) {
                PerfLogger.logBestInterval(networkType, time);
            }

            @Override
            public void onBeforePing() {
                // Reads the field rather than the local variable, so an extension found through
                // meta-data is not the one notified here.
                if (ProtocolManager.this.extension != null) {
                    ProtocolManager.this.extension.onHeartBeat();
                }
                logManager.onHeartBeat();
            }
        });

        keepAliveManager.start(extension.heartbeatMode(), pendingIntent);

        LogScheduler.init(executor);

        //init command handler
        CommandHandler commandHandler = new CommandHandler(executor);
        // Pushes on /push/lwp go to commandHandler; the static register calls bind the names log,
        // aladdin and conf to their handlers.
        LWP.subscribe("/push/lwp", commandHandler);
        CommandHandler.register("log", logManager);
        CommandHandler.register("aladdin", scheduleEngine);
        CommandHandler.register("conf", new ConfigHandler(executor));

        // Foreground is set up only when an Application was given and the device runs API 14 or
        // later.
        if (application != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Foreground.init(application);
        }

        logger.debug("[Init] LWP initialized done");
    }

    @SuppressWarnings("unchecked")
    private Extension createExtension(Context ctx) {
        try {
            String extensionClassName = readMetaData("lwp.extension");
            if (extensionClassName != null) {
                Class clazz = Class.forName(extensionClassName);
                Constructor constructor = clazz.getConstructor(Context.class);
                return (Extension) constructor.newInstance(ctx);
            }
        } catch (Exception e) {
            if (logger != null) {
                logger.error("[Init] get extension error", e);
            }
        }
        return null;
    }

    /**
     * Returns null when the package is not found or the key is absent. A missing meta-data bundle
     * throws NullPointerException here, which the catch in createExtension then handles.
     */
    private String readMetaData(String key) {
        String value = null;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            value = ai.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return value;
    }

    /**
     * Safe to call before init, since each component is null-checked; initialized is not reset
     * because the whole instance is discarded.
     */
    public void destroy() {
        if (this.transmission != null) {
            this.transmission.disconnect();
        }
        if (keepAliveManager != null) {
            keepAliveManager.stop();
        }
        instance = null;
    }

    /**
     * Does nothing before init has created logManager.
     */
    public void deleteLogs() {
        if (logManager != null) {
            logger.info("[logs] delete all logs");
            logManager.deleteAll();
        }
    }

    public ProtocolConnectionManager getTransmission() {
        return transmission;
    }
}
