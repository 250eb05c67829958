package com.example.renrenstep;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import bean.Customer;

import com.sun.net.httpserver.HttpServer;

import helper.SPHelper;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The calls this issue adds, through BaseAsyncTask and the api.server setting, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {
    private HttpServer server;
    private volatile String answer;
    private volatile String request;

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String query = ex.getRequestURI().getRawQuery();
            request = ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " "
                    + (query != null ? query : new String(ex.getRequestBody().readAllBytes(), UTF_8));
            byte[] body = answer.getBytes(UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        System.setProperty("api.server", "http://127.0.0.1:" + server.getAddress().getPort());
        SPHelper.setBaseMsg(RuntimeEnvironment.getApplication(), "mid", "5");
        SPHelper.setBaseMsg(RuntimeEnvironment.getApplication(), "mtoken", "tk");
    }

    @After
    public void stop() {
        server.stop(0);
        System.clearProperty("api.server");
    }

    /** The last request was line (method and path) with at least these form or query pairs. */
    private void assertRequest(String line, String... pairs) {
        String[] parts = request.split(" ");
        assertEquals(line, parts[0] + " " + parts[1]);
        assertTrue(request, Arrays.asList(parts[2].split("&")).containsAll(Arrays.asList(pairs)));
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void friendApplicationShowsARefusalAndReturnsOkWhenSent() throws Exception {
        Customer friend = new Customer();
        friend.setId(7);
        NewFriendApplyActivity apply = Robolectric.buildActivity(NewFriendApplyActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NewFriendApplyActivity.class).putExtra("key", friend)).setup().get();
        answer = "{\"status\":1,\"description\":\"unknown member\"}";
        apply.findViewById(R.id.bt_send).performClick();
        await(() -> "unknown member".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(apply.isFinishing());
        assertRequest("POST /api/mem/apply_friend", "mid=5", "mtoken=tk", "fmid=7");
        answer = "{\"status\":0,\"description\":\"ok\"}";
        apply.findViewById(R.id.bt_send).performClick();
        await(apply::isFinishing);
        assertEquals(0, shadowOf(apply).getResultCode());
        assertEquals("ok", shadowOf(apply).getResultIntent().getStringExtra("key"));
    }

    public static class Login extends LoginActivity {
        String hook;

        protected void login_Success() {
            hook = "success";
        }

        protected void login_Fail() {
            hook = "fail";
        }

        protected void login_Exception() {
            hook = "exception";
        }
    }

    private String downMemMsg(Login login, String answer) throws Exception {
        this.answer = answer;
        login.hook = null;
        login.down_mem_msg();
        await(() -> login.hook != null);
        return login.hook;
    }

    @Test
    public void memberProfileIsSavedAndEachOutcomeReachesItsHook() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        assertEquals("success", downMemMsg(login, "{\"status\":0,\"description\":\"ok\",\"nc\":\"Ann\",\"gender\":\"F\","
                + "\"avatar\":\"a.png\",\"total\":1234,\"faststep\":88}"));
        assertRequest("GET /api/mem/get_mem_msg", "mid=5", "mtoken=tk");
        assertEquals("Ann F a.png 1234 88", String.join(" ", SPHelper.getDetailMsg(login, "nc", ""), SPHelper.getDetailMsg(login, "gender", ""),
                SPHelper.getDetailMsg(login, "avatar", ""), SPHelper.getDetailMsg(login, "total", ""), SPHelper.getDetailMsg(login, "faststep", "")));
        assertEquals("fail", downMemMsg(login, "{\"status\":1,\"description\":\"bad token\"}"));
        assertEquals("exception", downMemMsg(login, "not json"));
        server.stop(0); // no answer
        assertEquals("exception", downMemMsg(login, ""));
    }
}
