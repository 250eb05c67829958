/*
 * Runs the client end to end under Robolectric against the route and token given as system
 * properties. It initializes ProtocolManager with an Extension, waits for the connection to ask
 * for a token, and then authenticates with the token. It then sends one /echo request and waits
 * for the reply. The echo request is queued right after the auth call, without waiting for it, so
 * the queue holds the request until authentication goes through.
 */
package com.selrovel.protocol;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.app.Application;
import android.content.Context;
import com.selrovel.protocol.android.Extension;
import com.selrovel.protocol.android.agent.TransmissionAgentImpl;
import com.selrovel.protocol.core.Request;
import java.net.URI;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's protocol client example, run under Robolectric against the servers the README starts:
 * mvn -q test -Dtest=ProtocolExample -Dsurefire.failIfNoSpecifiedTests=false -Droute=http://127.0.0.1:PORT -Dtoken=TOKEN
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolExample {
    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Context context = application;
        String route = System.getProperty("route"), token = System.getProperty("token");
        // tokenAsked is released by the Extension's tokenRequired callback and answered by the
        // echo reply, so the test thread can block on each with a timeout.
        CountDownLatch tokenAsked = new CountDownLatch(1), answered = new CountDownLatch(1);

        Extension extension = new Extension() {
            public String authUri() { return "/reg/auth"; }
            public URI vipServerUri() { return URI.create(route); }
            public void tokenRequired() { System.out.println("connected, token required"); tokenAsked.countDown(); }
            public void tokenAuthResult(AuthResult result) { System.out.println("auth " + result); }
        };
        ProtocolManager.getInstance().init(application, context, extension);
        // The agent wraps the transmission that ProtocolManager built during init, so init must
        // come first.
        TransmissionAgentImpl agent = new TransmissionAgentImpl(ProtocolManager.getInstance().getTransmission());

        // The await result is ignored: if no token request comes within ten seconds, the test
        // carries on, and the echo await below is what fails.
        tokenAsked.await(10, TimeUnit.SECONDS);
        agent.authMaster(token, response -> System.out.println("authMaster answered " + response.code()));
        Request request = Request.newRequest("/echo");
        request.payload("hello".getBytes(UTF_8));
        request.setReply(response -> {
            System.out.println("/echo answered " + response.code() + " " + new String(response.payload(), UTF_8));
            answered.countDown();
        });
        agent.send(request); // waits in the queue until the auth is through
        if (!answered.await(10, TimeUnit.SECONDS)) throw new AssertionError("no answer: are the servers up?");
        agent.destroy();
    }
}
