/*
 * Tests every job of the protocol client end to end through ProtocolManager and
 * TransmissionAgentImpl, against a live ConnectionServer and RouteServer from stubserver. Each
 * test starts fresh servers on ephemeral ports and points the client's route lookup at
 * RouteServer, which hands back ConnectionServer's tcp address. The client's callbacks go into
 * blocking queues: ext collects extension events as strings, drops collects disconnect causes, and
 * routeAsks collects http request URIs. The tests poll these queues and the server's received
 * frames, with waits of up to 30 s. Heartbeat and reconnect timing is driven by firing alarms
 * through ShadowAlarmManager and idling the main looper. After each test the singleton is
 * destroyed and the static Config and LWP fields the tests change are reset.
 */
package com.selrovel.protocol;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import com.selrovel.protocol.ProtocolConnectionManager.ConnectState;
import com.selrovel.protocol.android.Extension;
import com.selrovel.protocol.android.LWP;
import com.selrovel.protocol.android.LWPService;
import com.selrovel.protocol.android.NetworkListener;
import com.selrovel.protocol.android.Reply;
import com.selrovel.protocol.android.agent.TransmissionAgentImpl;
import com.selrovel.protocol.attribute.Attributes;
import com.selrovel.protocol.connection.Connection;
import com.selrovel.protocol.core.*;
import com.selrovel.protocol.schedule.EdgeItems;
import com.selrovel.protocol.util.ProtocolUtils;
import java.io.File;
import java.net.URI;
import java.util.Map;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import stubserver.ConnectionServer;
import stubserver.ConnectionServer.Frame;
import stubserver.RouteServer;

/** Every job of the protocol client through ProtocolManager and TransmissionAgentImpl, against the stubserver servers. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolE2eTest {
    static final String TOKEN = "tok";
    final Application app = RuntimeEnvironment.getApplication();
    final BlockingQueue<String> ext = new LinkedBlockingQueue<>();
    final BlockingQueue<Exception> drops = new LinkedBlockingQueue<>();
    final BlockingQueue<String> routeAsks = new LinkedBlockingQueue<>();
    ShadowAlarmManager alarms;
    ConnectionServer conn;
    RouteServer route;
    TransmissionAgentImpl agent;
    /**
     * This field is read by the extension on the client's own threads, so volatile makes the
     * test's write visible there.
     */
    volatile boolean deviceOpen;

    @Before
    public void servers() throws Exception {
        // Port 0 picks a free port. The server accepts TOKEN as the valid master token.
        conn = ConnectionServer.start(0, TOKEN);
        String uri = "tcp://127.0.0.1:" + conn.port();
        route = RouteServer.start(0, uri, uri, 600);
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
    }

    @After
    public void stop() throws Exception {
        ProtocolManager.getInstance().destroy();
        conn.stop();
        route.stop();
        LWP.remoteConsumer = null;
        // These values match what the tests assume at the start of each test: pingTimeout 10000,
        // slaverLimit 50, NIO engine, and no remote consumer.
        Config.pingTimeout = 10000;
        Config.slaverLimit = 50;
        Config.ioType = Connection.IoType.NIO;
    }

    void init() {
        // Each extension hook writes a fixed string into ext. Tests then assert the exact order of
        // events, such as "required" followed by "auth OK".
        ProtocolManager.getInstance().init(app, app, new Extension() {
            public String authUri() { return "/reg/auth"; }
            public URI vipServerUri() { return URI.create("http://127.0.0.1:" + route.port() + "/route"); }
            public boolean deviceIsOpen() { return deviceOpen; }
            public void tokenRequired() { ext.add("required"); }
            public void tokenInvalid() { ext.add("invalid"); }
            public void tokenAuthResult(AuthResult r) { ext.add("auth " + r); }
            public void deviceTokenRequired() { ext.add("device required"); }
            public void deviceAuthResult(DeviceAuthResult r) { ext.add("device " + r); }
        });
        agent = new TransmissionAgentImpl(ProtocolManager.getInstance().getTransmission());
        agent.addNetworkListener(new NetworkListener.NetworkListenerAdapter() {
            public void onDisconnected(Exception cause) { drops.add(cause); }
            // Only http URIs are recorded, so routeAsks holds route lookups and not traffic on the
            // tcp connection.
            public void onRequest(long up, long down, String uri) { if (uri.startsWith("http:")) routeAsks.add(uri); }
        });
    }

    /** init, then the caller's auth once the client asks for the token. */
    void connect() throws Exception {
        init();
        // The client asks for the master token only after it has connected. The auth call must
        // therefore come after "required", or it would race the connection.
        assertEquals("required", next(ext));
        assertEquals(200, call(r -> agent.authMaster(TOKEN, r)).code());
        assertEquals("auth OK", next(ext));
    }

    static <T> T next(BlockingQueue<T> q) throws InterruptedException {
        // A 30 s poll keeps a missing event from hanging the test, and the null check turns it
        // into a failure.
        T t = q.poll(30, TimeUnit.SECONDS);
        assertNotNull("nothing came", t);
        return t;
    }

    static void await(String what, BooleanSupplier done) throws InterruptedException {
        // The loop re-checks done every 20 ms, with the sleep as its update step, and fails once
        // 30 s have passed.
        for (long end = System.nanoTime() + 30_000_000_000L; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out: " + what, System.nanoTime() < end);
        }
    }

    static Response call(Consumer<Reply<Response>> c) throws InterruptedException {
        BlockingQueue<Response> q = new LinkedBlockingQueue<>();
        // q::add serves as the Reply, so the asynchronous answer becomes a blocking return through
        // next.
        c.accept(q::add);
        return next(q);
    }

    Request request(String uri, int timeout, Attributes.Key<Boolean> flag, Reply<Response> reply) {
        Request r = Request.newRequest(uri);
        // The payload is the URI's bytes, so /echo answers with "/echo" and tests can check the
        // body.
        r.payload(uri.getBytes(UTF_8));
        r.setTimeout(timeout);
        if (flag != null) r.attr(flag).set(true);
        r.setReply(reply);
        agent.send(r);
        return r;
    }

    List<Frame> frames(String uri) {
        return conn.received().stream().filter(f -> uri.equals(f.uri())).collect(Collectors.toList());
    }

    Frame ack(String id) throws InterruptedException {
        // Frames with a null URI are the client's replies. They are matched to the push by the id
        // that push returned.
        await("ack of " + id, () -> conn.received().stream().anyMatch(f -> f.uri() == null && f.id().equals(id)));
        return conn.received().stream().filter(f -> f.uri() == null && f.id().equals(id)).findFirst().get();
    }

    String push(String key, String task) throws Exception {
        // The key header selects which command the client runs for the push. The task bytes are
        // its argument.
        return conn.push("/push/lwp", Map.of("key", key), task.getBytes(UTF_8));
    }

    ConnectState state() {
        return ProtocolManager.getInstance().getTransmission().getState();
    }

    @Test
    public void initSavesTheRouteAndAuthsDeviceAndUser() throws Exception {
        deviceOpen = true;
        // no extension passed or named in the manifest: nothing starts, and the next init goes on
        ProtocolManager.getInstance().init(app, app, LWPService.class);
        init();
        assertEquals("device required", next(ext));
        assertEquals(ConnectState.CONNECTED, state());
        // Saving the route happens asynchronously, so the test polls the stored edges until the
        // first item lists the connection address.
        await("route saved", () -> saved("tcp://127.0.0.1:" + conn.port()));

        assertEquals(200, call(r -> agent.authDevice("dev1", r)).code());
        assertEquals("device OK", next(ext));
        // The device token reaches the server as the dtoken header on the /reg/init frame.
        assertEquals("dev1", frames("/reg/init").get(0).headers().get("dtoken"));
        assertEquals(401, call(r -> agent.authMaster("wrong", r)).code());
        assertEquals("invalid", next(ext));
        assertEquals(200, call(r -> agent.authMaster(TOKEN, r)).code());
        assertEquals("auth OK", next(ext));
        assertEquals(ConnectState.AUTHED, state());
        // The expected user id is "uid-" plus the token, here "uid-tok", taken from the server's
        // auth answer.
        assertEquals("uid-" + TOKEN, Config._UID);
        // the session lost its auth while the master still counts as authed: a new token auths again
        ProtocolManager.getInstance().getTransmission().authState.setAuthed(false);
        assertEquals(401, call(r -> agent.authMaster("other", r)).code());
    }

    static boolean saved(String uri) {
        // loadEdges returns null until a route has been stored, and saved then reports false.
        EdgeItems e = ProtocolUtils.loadEdges();
        return e != null && e.items.get(0).ipNodes.contains(uri);
    }

    @Test
    public void sendEchoesTimesOutAndCancelsWifiOnlyOffWifi() throws Exception {
        connect();
        Response echo = call(r -> request("/echo", 5000, null, r));
        assertEquals(200, echo.code());
        assertEquals("/echo", new String(echo.payload(), UTF_8));
        conn.silence("/never");
        // The server never answers /never, so the 500 ms timeout completes the reply with status
        // 408.
        assertEquals(408, call(r -> request("/never", 500, null, r)).code());
        // The WIFI_ONLY request is answered here with status 601 and no echo.
        assertEquals(601, call(r -> request("/echo", 5000, Attributes.WIFI_ONLY, r)).code());
    }

    @Test
    public void blockingEngineConnectsAuthsAndSends() throws Exception {
        Config.ioType = Connection.IoType.BIO;
        connect();
        assertEquals("/echo", new String(call(r -> request("/echo", 5000, null, r)).payload(), UTF_8));
    }

    @Test
    public void pushesRunTheirCommandsAndAreAcked() throws Exception {
        connect();
        // The conf push applies its JSON to Config, raising slaverLimit from 50 to 60. The ack's
        // payload is the pushed version, "v9".
        assertEquals("v9", new String(ack(push("conf", "{\"slaverLimit\":60,\"version\":\"v9\"}")).payload(), UTF_8));
        assertEquals(60, Config.slaverLimit);
        routeAsks.clear();
        // The aladdin push makes the client query the route server again, which shows up in
        // routeAsks as the /route URL.
        assertEquals(200, ack(push("aladdin", "")).status());
        assertTrue(next(routeAsks).endsWith(":" + route.port() + "/route"));
        Frame log = ack(push("log", "/up/log"));
        await("log uploaded", () -> !frames("/up/log").isEmpty());
        // The log push uploads to the URI it names. Its ack carries the uploaded byte count as
        // decimal text, which must equal the /up/log frame's payload length.
        assertEquals(String.valueOf(frames("/up/log").get(0).payload().length), new String(log.payload(), UTF_8));

        BlockingQueue<Message> remote = new LinkedBlockingQueue<>();
        // An unknown key ("nope") is handed to remoteConsumer. Replying OK here produces the 200
        // ack.
        LWP.remoteConsumer = m -> {
            remote.add(m);
            ((Request) m).getReply().on(Response.response((Request) m, Constants.Status.OK).build());
        };
        String id = push("nope", "x");
        assertEquals(id, next(remote).getId());
        assertEquals(200, ack(id).status());
    }

    @Test
    public void heartbeatLearnsItsIntervalAndReportsTwoTimeouts() throws Exception {
        connect();
        await("first ping answered, next one set", () -> !frames("/!").isEmpty() && alarms.peekNextScheduledAlarm() != null);
        long first = alarms.peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
        // The first heartbeat alarm is set at least 60 s ahead.
        assertTrue(first >= 60000);
        long t = fireHeartbeat();
        await("second ping", () -> frames("/!").size() == 2);
        await("next ping set", () -> alarms.peekNextScheduledAlarm() != null);
        // After an answered ping the interval grows by 15 s, measured from the firing time t
        // within 1 s. If first was 60000 ms, the next alarm falls about 75000 ms after t.
        assertEquals(first + 15000, alarms.peekNextScheduledAlarm().triggerAtTime - t, 1000);

        Config.pingTimeout = 2000;
        conn.silence("/!");
        fireHeartbeat();
        assertTrue(next(drops) instanceof Connection.ResetException);
        // With pongs silenced and a 2 s timeout, two unanswered pings reset the connection. That
        // makes 2 answered plus 2 silent, or 4 "/!" frames.
        assertEquals(4, frames("/!").size());
    }

    /** Moves the clock past the one-minute ping throttle and fires the heartbeat alarm; returns the time it fired. */
    long fireHeartbeat() {
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        ShadowAlarmManager.ScheduledAlarm a = alarms.peekNextScheduledAlarm();
        // The time is taken just before firing, so the caller can measure the next alarm from the
        // moment of the ping.
        long now = System.currentTimeMillis();
        alarms.fireAlarm(a);
        // The alarm's work is posted to the main looper, so the looper has to be idled before the
        // ping goes out.
        ShadowLooper.idleMainLooper();
        return now;
    }

    @Test
    public void serverGoingAwayResendsRetryFailsOthersAndReconnects() throws Exception {
        connect();
        conn.silence("/slow");
        BlockingQueue<Response> broken = new LinkedBlockingQueue<>();
        Request retry = request("/slow", 60000, Attributes.RETRY, r -> { });
        request("/slow", 60000, null, broken::add);
        await("both sent", () -> frames("/slow").size() == 2);
        // Both /slow requests are in flight when the server restarts. The RETRY one is kept for
        // resending, and the other is failed with status 600.
        conn.restart();
        assertTrue(next(drops) instanceof Connection.RetryException);
        assertEquals(600, next(broken).code());
        await("reconnect alarm", () -> alarms.peekNextScheduledAlarm() != null);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        // The retried request is matched by id, and a second frame with that id shows it was
        // re-sent after reconnecting and re-authing.
        await("re-sent on the next connection", () -> frames("/slow").stream().filter(f -> f.id().equals(retry.getId())).count() == 2);
        assertEquals(ConnectState.AUTHED, state());
    }

    @Test
    public void closeDoesNotReconnectAndReconnectDropsTokenAndQueue() throws Exception {
        connect();
        await("heartbeat set", () -> alarms.peekNextScheduledAlarm() != null);
        agent.close();
        assertTrue(next(drops) instanceof Connection.ClosedException);
        // close cancels the heartbeat alarm without scheduling a reconnect. The state still reads
        // AUTHED afterwards.
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(ConnectState.AUTHED, state());

        agent.reconnect();
        // reconnect reports the RESET sentinel itself, which is checked with assertSame, and asks
        // for the token again.
        assertSame(Connection.RESET, next(drops));
        assertEquals("required", next(ext));
        Request lost = request("/echo", 30000, null, r -> { });
        agent.reconnect();
        assertEquals("required", next(ext));
        assertEquals(200, call(r -> agent.authMaster(TOKEN, r)).code());
        assertEquals("auth OK", next(ext));
        assertEquals(200, call(r -> request("/echo", 5000, null, r)).code());
        // The request queued before the second reconnect never reaches the server, because
        // reconnect drops the queue.
        assertTrue(conn.received().stream().noneMatch(f -> f.id().equals(lost.getId())));
    }

    @Test
    public void destroyDisconnectsAndANewInitStartsAgainThenLogsAreDeleted() throws Exception {
        connect();
        File log = new File(app.getExternalFilesDir("logs"), "lwp.log");
        await("log written and heartbeat set", () -> log.exists() && alarms.peekNextScheduledAlarm() != null);
        ProtocolConnectionManager old = ProtocolManager.getInstance().getTransmission();
        agent.destroy();
        assertTrue(next(drops) instanceof Connection.ClosedException);
        // The old manager is kept so the test can see it reach DISCONNECTED after ProtocolManager
        // has let go of it.
        assertEquals(ConnectState.DISCONNECTED, old.getState());
        assertNull(alarms.peekNextScheduledAlarm());
        assertNull(ProtocolManager.getInstance().getTransmission());
        // A connectivity change broadcast must not bring the destroyed client back.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals("a destroyed client stays down", ConnectState.DISCONNECTED, old.getState());

        connect();
        await("the new client's heartbeat set", () -> alarms.peekNextScheduledAlarm() != null);
        // Logs are deleted while a new client is connected, so deletion works while logging is
        // active.
        ProtocolManager.getInstance().deleteLogs();
        assertFalse(log.exists());
    }
}
