/*
 * Handles the "conf" command off the caller's thread: doExecute queues a task that parses the JSON
 * text through CastFactory into a ProtoConfigModel and updates Config's limits and rate limiters.
 * The callback runs exactly once, with the version, or null when parsing fails.
 */
package com.selrovel.protocol.config;

import com.selrovel.pack.common.CastFactory;
import com.selrovel.protocol.Config;
import com.selrovel.protocol.lang.Callback;
import com.selrovel.protocol.log.Logs;
import com.selrovel.protocol.push.CommandHandler;
import com.selrovel.protocol.thread.Executor;

import java.nio.charset.StandardCharsets;

/**
 * The "conf" command: its task is a ProtoConfigModel as JSON, whose positive flow limits replace
 * the current ones. The result is the config's version.
 */
public class ConfigHandler implements CommandHandler.Command {

    private final Executor executor;

    public ConfigHandler(Executor executor) {
        this.executor = executor;
    }

    @Override
    public void doExecute(final String task, final Callback<String> callback) {
        executor.execute(new Executor.Task("conf") {
            @Override
            public void run() {
                String version = null;
                try {
                    ProtoConfigModel conf = (ProtoConfigModel) CastFactory.getCast("p")
                            .cast(task.getBytes(StandardCharsets.UTF_8), ProtoConfigModel.class);
                    if (conf != null) {
                        version = conf.version;
                        // A limit of zero or less, as an absent int field gives, keeps the current
                        // limit; e.g. masterLimit 80 sets both Config.masterLimit and the master
                        // limiter to 80 per second.
                        if (conf.masterLimit > 0) {
                            Config.masterLimit = conf.masterLimit;
                            Config.masterFlowControl.setRate(conf.masterLimit);
                        }
                        if (conf.slaverLimit > 0) {
                            Config.slaverLimit = conf.slaverLimit;
                            Config.slaverFlowControl.setRate(conf.slaverLimit);
                        }
                    }
                } catch (Exception e) {
                    Logs.getLogger().error("[conf] bad config " + task, e);
                }
                // Sits after the try so the command is always answered, even when the cast threw.
                callback.on(version);
            }
        });
    }
}
