/*
 * Tests the share panel that MainActivity opens from its share button. The panel shows the profile
 * saved through SPHelper, today's date, the cached avatar, and colours chosen by gender. Each
 * platform icon hands an image of the panel to the static share controller, posts it, shows a
 * toast and records a page visit. open saves the profile and places an avatar file in the image
 * cache before clicking share, because the panel reads them when it opens.
 */
package groupview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.renrenstep.MainActivity;
import com.example.renrenstep.R;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import helper.DBFriendHelper;
import helper.ImageCacheManger;
import helper.SPHelper;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** MainActivity's share button opens the share panel on the saved profile; its icons share a snapshot of it. */
@RunWith(RobolectricTestRunner.class)
public class HomeShareViewTest {
    private MainActivity main;
    private ViewGroup content;
    /**
     * The share panel, found as the second child of the activity's content view.
     */
    private View panel;

    @Before
    public void open() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[][] profile = {{"nc", "Ann"}, {"gender", "F"}, {"avatar", "a.png"}, {"total", "1234"}, {"faststep", "56"}};
        for (String[] saved : profile) {
            SPHelper.setDetailMsg(main, saved[0], saved[1]);
        }
        File avatar = new ImageCacheManger("stepic").file("a.png");
        avatar.getParentFile().mkdirs();
        // A real image file is copied in so the panel can decode a bitmap from it.
        Files.copy(new File("stubs/server/appserver/a.png").toPath(), avatar.toPath(), StandardCopyOption.REPLACE_EXISTING);
        main.findViewById(R.id.bt_share).performClick();
        // Runs what the click posted to the main looper, so the panel is attached before it is
        // looked up.
        ShadowLooper.idleMainLooper();
        content = main.findViewById(android.R.id.content);
        panel = content.getChildAt(1);
    }

    private String text(int id) {
        return ((TextView) panel.findViewById(id)).getText().toString();
    }

    private int color(int id) {
        return ((ColorDrawable) panel.findViewById(id).getBackground()).getColor();
    }

    /**
     * Gives the visibility of each view as + when visible and - otherwise, in order; seven visible
     * controls give "+++++++".
     */
    private String shown(int... ids) {
        String s = "";
        for (int id : ids) {
            s += panel.findViewById(id).getVisibility() == View.VISIBLE ? "+" : "-";
        }
        return s;
    }

    @Test
    public void panelShowsTheSavedProfileThemedByGender() {
        assertEquals("Ann", text(R.id.tv_name));
        assertEquals("1234", text(R.id.stotalstep));
        assertEquals("56", text(R.id.sfaststep));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), text(R.id.tv_time));
        assertTrue(((ImageView) panel.findViewById(R.id.icon)).getDrawable() instanceof BitmapDrawable);
        // Gender F selects the _f colours for the action bar and the body.
        assertEquals(main.getColor(R.color.bar_f), color(R.id.layout_actionbar));
        assertEquals(main.getColor(R.color.share_f), color(R.id.layout_body));
    }

    @Test
    public void eachIconSharesASnapshotToItsPlatformAndRecordsTheVisit() {
        // The first control is shown alone while the snapshot is taken; after the share the other
        // six are shown and it is hidden, as asserted below.
        int[] controls = {R.id.worldperson, R.id.ll_exit_share, R.id.tv_title, R.id.tv_share, R.id.iv_sina, R.id.iv_wechat, R.id.iv_wxcircle};
        List<String> calls = new ArrayList<>();
        UMSocialService sdk = MainActivity.mController;
        // Swaps the static controller for a proxy that logs calls with arguments and forwards each
        // one to the real service, so shares still run their normal path.
        MainActivity.mController = (UMSocialService) Proxy.newProxyInstance(UMSocialService.class.getClassLoader(),
                new Class<?>[] {UMSocialService.class}, (proxy, method, args) -> {
                    if (args != null) { // what the controller is handed, with the panel as it was snapshot; the platform posted to
                        // With two or more arguments the second is logged; with one, its class
                        // name plus the panel's visibility at that moment.
                        calls.add(method.getName() + " " + (args.length > 1 ? args[1] : args[0].getClass().getSimpleName() + " " + shown(controls)));
                    }
                    return method.invoke(sdk, args);
                });
        Object[][] shares = {{R.id.iv_sina, "setShareImage UMImage", SHARE_MEDIA.SINA, R.string.sharesuceess},
                {R.id.iv_wechat, "setShareMedia WeiXinShareContent", SHARE_MEDIA.WEIXIN, R.string.share_success},
                {R.id.iv_wxcircle, "setShareMedia CircleShareContent", SHARE_MEDIA.WEIXIN_CIRCLE, R.string.sharesuceess}};
        for (Object[] share : shares) {
            calls.clear();
            int toasts = ShadowToast.shownToastCount();
            panel.findViewById((Integer) share[0]).performClick();
            // Each icon makes exactly two logged calls: the content call, seen with only the first
            // control shown, then postShare with its platform.
            assertEquals(List.of(share[1] + " +------", "postShare " + share[2]), calls);
            assertEquals("-++++++", shown(controls));
            // Exactly one new toast per share, with that platform's success text.
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            assertEquals(main.getString((Integer) share[3]), ShadowToast.getTextOfLatestToast());
        }
        assertEquals(1, ShadowDialog.getShownDialogs().size()); // WeChat's loading dialog, dismissed on completion
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        List<String> pages = new ArrayList<>();
        // Reads the visits back from apm_sys_visit, one page name per share, in the order they
        // were written.
        try (DBFriendHelper db = new DBFriendHelper(main); Cursor c = db.getReadableDatabase().rawQuery("select page from apm_sys_visit", null)) {
            while (c.moveToNext()) {
                pages.add(c.getString(0));
            }
        }
        assertEquals(List.of("weibopg", "weixinpg", "friendpg"), pages);
    }

    @Test
    public void aFailedShareShowsNoToast() {
        // Calling postshare directly needs only a HomeShareView built with a null second argument
        // and a fresh service.
        new HomeShareView(main, null).postshare(UMServiceFactory.getUMSocialService("com.umeng.share"), SHARE_MEDIA.SINA); // no Sina handler set
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void exitClosesThePanel() {
        panel.findViewById(R.id.ll_exit_share).performClick();
        // Exit detaches the panel, which leaves only the activity's own content view child.
        assertNull(panel.getParent());
        assertEquals(1, content.getChildCount());
    }
}
