/*
 * Drives RouterManager against a local HTTP server that counts its queries and answers with a main
 * route of A then B and a settable expire. getVip queries the server only when it has no usable
 * route. It stays on a failing VIP until the third failure and then moves to the next one. Route
 * history is saved through ProtocolUtils to a file that setUp deletes, so each test starts with no
 * history. Offline, failures are not counted and the saved head is used without a query.
 */
package com.selrovel.protocol.schedule;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import com.selrovel.protocol.android.Extension;
import com.selrovel.protocol.thread.IoExecutor;
import com.selrovel.protocol.util.ProtocolUtils;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Robolectric's default network is a nameless mobile one, so routes are kept under "unknown". */
@RunWith(RobolectricTestRunner.class)
public class RouterManagerTest {

    private static final URI A = URI.create("tcp://127.0.0.1:1001");
    private static final URI B = URI.create("tcp://127.0.0.1:1002");
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Counts /route requests, so tests can tell a cached route from a fresh query.
     */
    private final AtomicInteger queries = new AtomicInteger();
    /**
     * Read on the server thread at each request, hence volatile; a test sets it before building
     * the router.
     */
    private volatile int expire = 600;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        ProtocolUtils.init(context);
        // Removes the saved route history that ProtocolUtils.loadEdges reads.
        new File(context.getFilesDir().getParent() + "/lwp/aladdin").delete();
        // Port 0 lets the system pick a free loopback port, which router() reads back from the
        // server address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/route", ex -> {
            queries.incrementAndGet();
            byte[] b = ("{\"domainList\":[{\"name\":\"main\",\"ipList\":[\"" + A + "\",\"" + B + "\"],\"expire\":" + expire + "}]}").getBytes();
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private RouterManager router() {
        final URI route = URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/route");
        // Each router gets its own IoExecutor and an Extension whose vipServerUri points at this
        // server's /route.
        return new RouterManager(new IoExecutor(), new Extension() {
            public String authUri() {
                return "/auth";
            }

            public URI vipServerUri() {
                return route;
            }
        });
    }

    @Test
    public void asksTheServerOnceThenKeepsAFailingVipStickyTwiceBeforeMovingOn() {
        RouterManager router = router();
        assertEquals(A, router.getVip().getUri());
        assertEquals(A, router.getVip().getUri());
        // The second getVip reuses the route from the first query.
        assertEquals(1, queries.get());

        router.onVipFailed(A);
        router.onVipFailed(A);
        // Two failures leave A in place; the third moves to B.
        assertEquals(A, router.getVip().getUri());
        router.onVipFailed(A);
        assertEquals(B, router.getVip().getUri());
    }

    @Test
    public void anExpiredRouteIsUsedOnceThenAskedAgain() {
        // An expire of 0 makes the route expire as soon as it is parsed. The first getVip still
        // returns A from it, and the next call queries again.
        expire = 0;
        RouterManager router = router();
        assertEquals(A, router.getVip().getUri());
        router.getVip();
        assertEquals(2, queries.get());
    }

    @Test
    public void historyMovesPromotedAndFailedVipsIsSavedAndServesOffline() throws Exception {
        RouterManager router = router();
        router.getVip();
        router.promoteVip(B);
        // Promoting B moves it to the front of the saved head's list.
        assertEquals(Arrays.asList(B.toString(), A.toString()), ProtocolUtils.loadEdges().head.ipNodes);
        // an address not in history is not merged in
        router.promoteVip(URI.create("tcp://127.0.0.1:1003"));
        assertEquals(Arrays.asList(B.toString(), A.toString()), ProtocolUtils.loadEdges().head.ipNodes);
        // Failing B while online moves it behind A again in the saved history, which is why the
        // head gives A below.
        router.onVipFailed(B);

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the router see the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        // offline failures do not count, and offline the history head is used without asking
        router.onVipFailed(A);
        assertEquals(A, router.getVip().getUri());
        // a restarted router takes its history from the first saved network item
        RouterManager restarted = router();
        restarted.loadEdgeItems();
        assertEquals(A, restarted.getVip().getUri());
        // The count stays at 1: neither the offline getVip nor the restarted router queried the
        // server.
        assertEquals(1, queries.get());
    }
}
