/*
 * Walks the start of the app: the launcher's enter button, then HintActivity or AppActivity
 * depending on the storage permission, then MainActivity. Each step is checked through the Intent
 * the activity started and through isFinishing. The enter helper also checks the "base"
 * preferences the click writes. Permissions are granted on the Robolectric application, and a
 * grant stays in effect for the rest of that test.
 */
package com.example.renrenstep;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The start: launcher -> LeaderFragment2's enter button -> HintActivity or AppActivity -> MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static String next(Activity a) {
        // getNextStartedActivity removes the Intent it returns from the shadow's queue, so each
        // call sees the next launch. It throws a NullPointerException if nothing was started.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    private static String enter() {
        // A fresh launcher is built on each call, so the second enter() in a test sees whatever
        // permission state was granted after the first.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        launcher.findViewById(R.id.bt_enter).performClick();
        // Mode 0 is MODE_PRIVATE. The -1 defaults make the asserts fail if the click did not write
        // login and ischecked as 0.
        SharedPreferences base = launcher.getSharedPreferences("base", 0);
        assertEquals(0, base.getInt("login", -1));
        assertEquals(0, base.getInt("ischecked", -1));
        assertTrue(launcher.isFinishing());
        return next(launcher);
    }

    @Test
    public void enterOpensHintWithoutThePermissionsAndAppWithThem() {
        assertEquals(HintActivity.class.getName(), enter());
        // The grant applies to the whole application, so the second launcher's click takes the
        // AppActivity branch.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        assertEquals(AppActivity.class.getName(), enter());
    }

    @Test
    public void appOpensMain() {
        AppActivity app = Robolectric.buildActivity(AppActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), next(app));
        assertTrue(app.isFinishing());
    }

    @Test
    public void hintAsksForTheMissingPermissionsAndGoesOnOnceGranted() {
        HintActivity hint = Robolectric.buildActivity(HintActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(hint).getLastRequestedPermission();
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        // A denied result leaves HintActivity open and launches nothing.
        hint.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(hint.isFinishing());
        // The permission is granted on the application before the GRANTED result is delivered, so
        // the callback and the real permission state agree.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        hint.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(AppActivity.class.getName(), next(hint));
        assertTrue(hint.isFinishing());
    }
}
