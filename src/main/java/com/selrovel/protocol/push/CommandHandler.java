/*
 * Registered commands live in one static map shared by all handler instances, so register works
 * whether or not a handler exists yet. PushDispatch calls onPush, which only looks up the command
 * and queues it. The command runs later as an executor task, and its callback turns the result
 * into a Response delivered through the push's Reply.
 */
package com.selrovel.protocol.push;

import com.selrovel.protocol.core.Constants;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import com.selrovel.protocol.lang.Callback;
import com.selrovel.protocol.log.Logs;
import com.selrovel.protocol.thread.Executor;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handles the command pushes ("/push/lwp"): header "key" names the command, the payload (UTF-8) is
 * its task. The command runs on the executor; its result (UTF-8, empty for null) is the payload of
 * the 200 that acks the push, or a 500 acks it when the command throws.
 */
public class CommandHandler implements PushDispatch.Handler {

    public interface Command {
        void doExecute(String task, Callback<String> callback);
    }

    /**
     * Keyed by the push's "key" header; registering a key again replaces the earlier command.
     */
    private static final Map<String, Command> commands = new ConcurrentHashMap<>();
    private final Executor executor;

    public CommandHandler(Executor executor) {
        this.executor = executor;
    }

    public static void register(String key, Command command) {
        commands.put(key, command);
    }

    @Override
    public boolean onPush(final Request push) {
        final String key = push.header("key");
        // A push with no key, or with an unknown key, is declined, and PushDispatch then reports
        // it as not taken.
        final Command command = key == null ? null : commands.get(key);
        if (command == null) {
            return false;
        }
        final byte[] payload = push.payload();
        // A push with no payload runs its command with an empty task, which LogManager, for one,
        // reads as its default uri.
        final String task = payload == null ? "" : new String(payload, StandardCharsets.UTF_8);
        executor.execute(new Executor.Task("command-" + key) {
            @Override
            public void run() {
                try {
                    // The command may call back later or on another thread, and the ack goes out
                    // whenever it does. If the callback never fires, the push is never acked.
                    command.doExecute(task, new Callback<String>() {
                        @Override
                        public void on(String result) {
                            ack(push, Constants.Status.OK, result);
                        }
                    });
                } catch (Throwable t) {
                    Logs.getLogger().error("[Command] " + key + " failed", t);
                    // The 500's payload is the throwable's toString, for example
                    // "java.lang.IllegalStateException: msg".
                    ack(push, Constants.Status.INTERNAL_SERVER_ERROR, String.valueOf(t));
                }
            }
        });
        return true;
    }

    /**
     * The response carries the push's id through Response.response. If no Reply is set, it is
     * built and dropped.
     */
    private static void ack(Request push, Constants.Status status, String result) {
        Response res = Response.response(push, status)
                .payload(result == null ? new byte[0] : result.getBytes(StandardCharsets.UTF_8)).build();
        if (push.getReply() != null) {
            push.getReply().on(res);
        }
    }
}
