/*
 * Opens each screen with the extras its callers pass and checks the labels it shows. The rendered
 * texts prove that the extras were read. Before each test the api.server property is pointed at a
 * loopback port where no server listens, and it is cleared afterwards so later tests in the same
 * JVM do not inherit it. The Demo test advances the main looper's clock to check that animations
 * have moved views and that button clicks raise the expected toast.
 */
package com.example.renrenstep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import bean.Customer;

import com.example.renrenstep.wxapi.WXEntryActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Each screen opens with the extras its callers pass. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void noServer() {
        System.setProperty("api.server", "http://127.0.0.1:1"); // nothing listens: the screens' calls get no answer
    }

    @After
    public void clear() {
        // Clearing the property keeps the unreachable server address from leaking into other test
        // classes run in the same JVM.
        System.clearProperty("api.server");
    }

    private static <T extends Activity> T open(Class<T> cls, Intent extras) {
        // setClass writes the component into the caller's Intent, so callers pass only extras.
        // setup() runs the activity through create, start and resume.
        return Robolectric.buildActivity(cls, extras.setClass(RuntimeEnvironment.getApplication(), cls)).setup().get();
    }

    private static String text(Activity a, int id) {
        // An id of 0 means the screen's root view, the first child of android.R.id.content, which
        // these screens set to a TextView. Any non-TextView root throws ClassCastException here.
        TextView view = (TextView) (id == 0 ? ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0) : a.findViewById(id));
        return view.getText().toString();
    }

    @Test
    public void eachScreenOpensWithItsExtras() {
        BindActivity bind = open(BindActivity.class, new Intent().putExtra("from", "qq").putExtra("app_id", "a1")
                .putExtra("open_id", "o1").putExtra("access_token", "t1")
                .putExtra("avatar", "http://assets.service.example/mem/a.png").putExtra("username", "Ann"));
        assertEquals("Ann", text(bind, R.id.tv_username));
        VisitingCardActivity card = open(VisitingCardActivity.class, new Intent().putExtra("visitcard_mid", 7L)
                .putExtra("visitcard_nc", "Bob").putExtra("visitcard_pic", "b.png"));
        assertEquals("Bob", text(card, R.id.tv_username));
        assertEquals("Add friend", text(card, R.id.btn_add));
        assertEquals("Game result", text(open(ShareViewActivity.class, new Intent()), 0));
        // WXEntryActivity finishes itself during startup when it is given an empty Intent.
        assertTrue(open(WXEntryActivity.class, new Intent()).isFinishing());
        assertEquals("Honor hall of member 7", text(open(HonorHallActivity.class, new Intent().putExtra("mid", 7L)), 0));
        TalkingActivity talk = open(TalkingActivity.class, new Intent().putExtra("title", "Bob").putExtra("converid", "5:7"));
        // TalkingActivity takes its window title from the title extra and shows the converid extra
        // in its root text.
        assertEquals("Bob", talk.getTitle().toString());
        assertEquals("Conversation 5:7", text(talk, 0));
        Customer friend = new Customer();
        friend.setId(7);
        // NewFriendApplyActivity reads a Customer from the key extra and builds its text from the
        // id, here 7.
        assertEquals("Send a friend application to member 7",
                text(open(NewFriendApplyActivity.class, new Intent().putExtra("key", friend)), R.id.tv_apply));
        // mController is static, so it is reset first. The non-null check then proves that this
        // launch of MainActivity set it.
        MainActivity.mController = null;
        open(MainActivity.class, new Intent());
        assertNotNull(MainActivity.mController);
    }

    @Test
    public void demoAnimatesAndAnswersItsButtons() {
        Demo demo = open(Demo.class, new Intent());
        // Advancing the paused main looper by 1 s runs the animation frames that rotate btn2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals(0f, demo.findViewById(R.id.btn2).getRotation(), 0f);
        demo.findViewById(R.id.btn1).performClick();
        assertEquals("123", ShadowToast.getTextOfLatestToast());
        demo.findViewById(R.id.btn5).performClick();
        // The btn5 click starts an animation. 250 ms of looper time is enough for image1's
        // rotationX to move off 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertNotEquals(0f, demo.findViewById(R.id.image1).getRotationX(), 0f);
        // demo1 slides from its laid-out x towards 0
        assertTrue(demo.findViewById(R.id.demo1).getX() > 0);
    }
}
