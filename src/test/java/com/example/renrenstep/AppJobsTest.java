/*
 * Runs the app's server jobs end to end under Robolectric, against an AppServer loaded from
 * members.txt. Every test sets api.server to that server, so BaseAsyncTask.open sends each request
 * there, and the property is cleared afterwards. Background work is awaited by polling with await,
 * which also drains the main looper so that callbacks, toasts and activity starts take place.
 * Tests build BindActivity, LoginActivity, VisitingCardActivity and NewFriendApplyActivity from
 * intents. They then check saved preferences, started activities, toasts, dialogs and the friend
 * applications the server recorded.
 */
package com.example.renrenstep;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import helper.DBFriendHelper;
import helper.SPHelper;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.AppServer;

/** The jobs that talk to the server, end to end against the replacement AppServer (issue 4). */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private AppServer server;

    @Before
    public void start() throws Exception {
        // Port 0 is passed, and the port actually in use is read back through port().
        server = AppServer.start(0, new File("stubs/server/appserver/members.txt"));
        // BaseAsyncTask.open puts this in place of each URL's scheme, host and port, so the avatar
        // download from q.example reaches this server too.
        System.setProperty("api.server", "http://127.0.0.1:" + server.port());
    }

    @After
    public void stop() {
        server.stop();
        // Cleared so that later tests don't keep sending to a server that has stopped.
        System.clearProperty("api.server");
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 1500 rounds of 10 ms, about 15 seconds, before the final assert fails.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Runs queued main-thread work, where onPostExecute and the toasts and activity starts
            // it causes take place.
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void awaitToast(String text) throws InterruptedException {
        // Looks only at the latest toast, so an earlier toast with the same text can satisfy the
        // wait; ShadowToast.reset is used where that matters.
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private String prefs(String file, String... keys) {
        StringBuilder sb = new StringBuilder();
        for (String key : keys)
            sb.append(sb.length() > 0 ? " " : "").append(app.getSharedPreferences(file, 0).getString(key, "-"));
        return sb.toString();
    }

    private BindActivity bind(String openId) {
        // The extras carry a third-party identity: where it came from, app id, open id, token,
        // avatar URL and name.
        return Robolectric.buildActivity(BindActivity.class, new Intent(app, BindActivity.class).putExtra("from", "qq")
                .putExtra("app_id", "100424468").putExtra("open_id", openId).putExtra("access_token", "tk")
                .putExtra("avatar", "http://q.example/mem/a.png").putExtra("username", "Ann")).setup().get();
    }

    private void click(BindActivity b, String uid, String pwd) {
        ((EditText) b.findViewById(R.id.et_mid)).setText(uid);
        ((EditText) b.findViewById(R.id.et_pwd)).setText(pwd);
        b.findViewById(R.id.bt_bind).performClick();
    }

    private static void assertMainOpened(Activity a) {
        // getNextStartedActivity removes the intent it returns, so each start can be checked only
        // once.
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    /** Signs alice (1001) in as the app does: tv_next with her linked identity. */
    private void signIn() throws InterruptedException {
        // tv_next with an open id that is already linked signs in rather than registering;
        // finishing the activity marks the end.
        BindActivity b = bind("QQALICE");
        b.findViewById(R.id.tv_next).performClick();
        await(b::isFinishing);
    }

    private VisitingCardActivity card(long mid, String nc) {
        return Robolectric.buildActivity(VisitingCardActivity.class, new Intent(app, VisitingCardActivity.class)
                .putExtra("visitcard_mid", mid).putExtra("visitcard_nc", nc).putExtra("visitcard_pic", "a.png")).setup().get();
    }

    private static void awaitImage(Activity a) throws InterruptedException {
        ImageView avatar = a.findViewById(R.id.iv_avatar);
        await(() -> avatar.getDrawable() instanceof BitmapDrawable); // the layout's default is a shape
    }

    @Test
    public void bindShowsTheIdentityAndLinksItToTheAccount() throws Exception {
        BindActivity b = bind("QQNEW");
        assertEquals("Ann", text(b, R.id.tv_username));
        awaitImage(b);
        // The avatar download stored its file in the external storage folder stepic, named after
        // the URL's last segment.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "stepic/a.png").isFile());
        click(b, "bob", "bob123");
        await(b::isFinishing);
        // The identity's openid, app_id and from are kept and ischecked is true; nc, gender,
        // avatar, total and faststep come from Bob's profile.
        assertEquals("QQNEW 100424468 qq true Bob M a.png 1200 300",
                prefs("detail", "openid", "app_id", "from", "ischecked", "nc", "gender", "avatar", "total", "faststep"));
        // Bob's mid 1002 and loginway 1 go into the base file.
        assertEquals("1002 1", prefs("base", "mid", "loginway"));
        assertNotEquals("-", prefs("base", "mtoken")); // the server took it for the profile
        assertMainOpened(b);
    }

    @Test
    public void nextRegistersTheIdentityAsANewMember() throws Exception {
        BindActivity b = bind("QQNEW");
        b.findViewById(R.id.tv_next).performClick();
        await(b::isFinishing);
        // With no account given, the server made a new member 1004, and the saved nc is that same
        // number.
        assertEquals("QQNEW 100424468 qq true 1004 M", prefs("detail", "openid", "app_id", "from", "ischecked", "nc", "gender"));
        assertEquals("1004 1", prefs("base", "mid", "loginway"));
        assertMainOpened(b);
    }

    @Test
    public void refusalsShowTheirMessageAndSaveNothing() throws Exception {
        BindActivity b = bind("QQNEW");
        click(b, "bob", "");
        assertEquals(app.getString(R.string.userpwderror), ShadowToast.getTextOfLatestToast()); // before any background work
        // No loading dialog is left showing after the local refusal.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        click(b, "bob", "wrong");
        // The server's refusal text is shown as it is.
        awaitToast("wrong account or password");
        BindActivity noOpenId = bind("");
        noOpenId.findViewById(R.id.tv_next).performClick();
        // An empty open_id is refused with this text, and the activity stays open (checked below).
        awaitToast("open_id is empty");
        // With the server stopped, the task gets no answer, so the network error string is shown.
        server.stop();
        click(b, "bob", "bob123");
        awaitToast(app.getString(R.string.wangluoyic));
        // None of the refusals saved mid or mtoken.
        assertEquals("- -", prefs("base", "mid", "mtoken"));
        assertFalse(b.isFinishing() || noOpenId.isFinishing());
    }

    /**
     * Records which failure hook down_mem_msg reached, in place of the activity's own handling.
     */
    public static class Login extends LoginActivity {
        String hook;

        protected void login_Fail() {
            hook = "fail";
        }

        protected void login_Exception() {
            hook = "exception";
        }
    }

    @Test
    public void profileRefusalAndNoAnswerReachTheirHooks() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        SPHelper.setBaseMsg(app, "mid", "1001");
        // A token the server refuses, so the profile download ends in login_Fail.
        SPHelper.setBaseMsg(app, "mtoken", "stale");
        login.down_mem_msg();
        await(() -> "fail".equals(login.hook));
        server.stop();
        login.down_mem_msg();
        await(() -> "exception".equals(login.hook));
        // Neither outcome saved a gender into the detail file.
        assertEquals("-", prefs("detail", "gender"));
    }

    @Test
    public void cardShowsTheMemberAndSendsAFriendApplication() throws Exception {
        // Signing in first makes alice (1001) the sender of the friend application checked below.
        signIn();
        VisitingCardActivity card = card(1002, "Bob");
        // The distance text is filled only once the member's data has arrived, so this waits for
        // the load.
        await(() -> text(card, R.id.tv_distance).length() > 0);
        awaitImage(card);
        assertEquals("Bob 0.85 km 42 kcal Add friend", String.join(" ", text(card, R.id.tv_username),
                text(card, R.id.tv_distance), text(card, R.id.tv_calorie), text(card, R.id.btn_add)));
        card.findViewById(R.id.btn_add).performClick();
        Intent apply = shadowOf(card).getNextStartedActivityForResult().intent;
        NewFriendApplyActivity a = Robolectric.buildActivity(NewFriendApplyActivity.class, apply).setup().get();
        a.findViewById(R.id.bt_send).performClick();
        await(a::isFinishing);
        // The server recorded exactly one application, from 1001 to 1002.
        assertEquals(List.of(new AppServer.Application("1001", "1002")), server.applications());
        // Robolectric doesn't pass results between activities built this way, so the apply
        // activity's result is handed to the card directly.
        shadowOf(card).receiveResult(apply, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        // After the result comes back a dialog shows, and the card stays open until the delayed
        // step runs.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(card.isFinishing());
        // Moves the main looper on 3 seconds, which lets the delayed finish run.
        ShadowLooper.idleMainLooper(3, SECONDS);
        assertTrue(card.isFinishing());
    }

    @Test
    public void cardButtonFollowsFriendshipAndHonorHallTakesTheMid() throws Exception {
        // Signed in as 1002 with no server call; the friend row with idcd 1002 and mid 1001 makes
        // Alice a friend.
        SPHelper.setBaseMsg(app, "mid", "1002");
        DBFriendHelper db = new DBFriendHelper(app);
        db.getWritableDatabase().execSQL("insert into apm_sys_friend(idcd, typ, acvtor, nc, mid) values(?, ?, ?, ?, ?)",
                new Object[] {"1002", "old", "a.png", "Alice", 1001});
        db.close();
        VisitingCardActivity friend = card(1001, "Alice");
        await(() -> text(friend, R.id.tv_distance).length() > 0);
        // A friend's card shows Chat in place of Add friend.
        assertEquals("35.21 km 1760 kcal Chat", String.join(" ", text(friend, R.id.tv_distance),
                text(friend, R.id.tv_calorie), text(friend, R.id.btn_add)));
        friend.findViewById(R.id.btn_add).performClick();
        Intent talk = shadowOf(friend).getNextStartedActivity();
        // The conversation id is the friend's mid and the own mid joined by a colon: 1001:1002.
        assertEquals(TalkingActivity.class.getName() + " Alice 1001:1002", talk.getComponent().getClassName() + " "
                + talk.getStringExtra("title") + " " + talk.getStringExtra("converid"));
        friend.findViewById(R.id.honor_hall).performClick();
        Intent honor = shadowOf(friend).getNextStartedActivity();
        // The honor hall receives the card's mid as a long extra.
        assertEquals(HonorHallActivity.class.getName() + " 1001", honor.getComponent().getClassName() + " " + honor.getLongExtra("mid", 0));
        // On one's own card (mid 1002 while signed in as 1002), the add button is GONE.
        assertEquals(View.GONE, card(1002, "Bob").findViewById(R.id.btn_add).getVisibility());
    }

    @Test
    public void unknownMemberShowsTheServersDescription() throws Exception {
        signIn();
        VisitingCardActivity card = card(9999, "Nobody");
        // For mid 9999 the server's description of the error is what the toast shows.
        awaitToast("unknown member");
        card.findViewById(R.id.btn_add).performClick();
        NewFriendApplyActivity a = Robolectric.buildActivity(NewFriendApplyActivity.class,
                shadowOf(card).getNextStartedActivityForResult().intent).setup().get();
        // Clears the card's earlier toast with the same text, so the wait below can only be met by
        // the send.
        ShadowToast.reset();
        a.findViewById(R.id.bt_send).performClick();
        awaitToast("unknown member");
        assertFalse(a.isFinishing());
        // The refused application never reached the server's list.
        assertTrue(server.applications().isEmpty());
    }

    @Test
    public void cardColoursFollowTheSavedGender() {
        // Each gender builds a new card. BGHelper maps "F" to the female resources and everything
        // else, here "M", to the male ones.
        for (String gender : new String[] {"M", "F"}) {
            SPHelper.setDetailMsg(app, "gender", gender);
            VisitingCardActivity card = card(1002, "Bob");
            boolean f = gender.equals("F");
            // The calorie text takes the resolved text colour of the saved gender.
            assertEquals(app.getColor(f ? R.color.text_f : R.color.text_m), ((TextView) card.findViewById(R.id.tv_calorie)).getCurrentTextColor());
            assertEquals(app.getColor(f ? R.color.bar_f : R.color.bar_m),
                    ((ColorDrawable) card.findViewById(R.id.layout_actionbar).getBackground()).getColor());
        }
    }
}
