/*
 * Runs one Activity under Robolectric from a plain main method and reports what it shows. main
 * turns its arguments into system properties, because JUnitCore takes a test class rather than
 * arguments. It then runs the nested Screen test so that RobolectricTestRunner builds the Android
 * environment. Screen reads those properties back, starts the activity with extras built from
 * extra.* properties, and waits through settle before each dump of the view tree. It can click a
 * view by its id name and then saves the decor view as a PNG.
 */
package com.example.renrenstep;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ThreadPoolExecutor;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts one Activity under Robolectric outside the test suite:
 *   args: [ActivitySimpleName] [viewIdToClick]; system properties extra.NAME=VALUE become the
 *   Intent's extras (a value of digits ending in L is a long).
 * Prints the view tree, optionally clicks a view (then prints the latest toast and the activity it
 * started), and writes target/screens/NAME.png. It waits for the screen's background work first.
 */
public final class RunActivity {
  public static void main(String[] args) {
    // The activity name falls back to LauncherActivity. The click property is set only for a
    // non-empty second argument, so an empty string means no click.
    System.setProperty("demo.activity", args.length > 0 ? args[0] : "LauncherActivity");
    if (args.length > 1 && args[1] != null && !args[1].isEmpty()) System.setProperty("demo.click", args[1]);
    // Screen reads demo.activity and demo.click inside the test, so both properties must be set
    // before this call.
    Result r = new JUnitCore().run(Screen.class);
    for (Failure f : r.getFailures()) System.err.println(f.getTrace());
    System.out.println(r.wasSuccessful() ? "RunActivity: OK" : "RunActivity: FAILED");
    System.exit(r.wasSuccessful() ? 0 : 1); // Robolectric leaves non-daemon threads behind
  }

  @RunWith(RobolectricTestRunner.class)
  @GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels for the screenshot
  public static class Screen {
    @Test
    public void show() throws Exception {
      String name = System.getProperty("demo.activity", "LauncherActivity");
      // The simple name is resolved only inside com.example.renrenstep. asSubclass throws
      // ClassCastException if the class found is not an Activity.
      Class<? extends Activity> cls =
          Class.forName("com.example.renrenstep." + name).asSubclass(Activity.class);
      Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
      for (String key : System.getProperties().stringPropertyNames()) {
        String v = System.getProperty(key);
        // substring(6) strips the six characters of "extra.". For example, -Dextra.mid=7L becomes
        // the long extra mid=7, while -Dextra.mid=7 or -Dextra.nc=Bob stay String extras.
        if (key.startsWith("extra.") && v.matches("\\d+L")) intent.putExtra(key.substring(6), Long.parseLong(v.replace("L", "")));
        else if (key.startsWith("extra.")) intent.putExtra(key.substring(6), v);
      }
      // setup() drives the activity through create, start, resume and becoming visible, so the
      // decor view is laid out with a size before it is dumped and drawn.
      Activity a = Robolectric.buildActivity(cls, intent).setup().get();
      settle();
      System.out.println("== " + name + " started");
      dump(a.getWindow().getDecorView(), "");
      String click = System.getProperty("demo.click");
      if (click != null) {
        // getIdentifier looks the name up as an id resource in the app's own package, so the
        // argument must be a bare id name such as bt_enter.
        int id = a.getResources().getIdentifier(click, "id", a.getPackageName());
        a.findViewById(id).performClick();
        settle();
        System.out.println("== after click on " + click + ", toast: " + ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity returns null when the click started nothing, and then "null" is
        // printed.
        android.content.Intent next = Shadows.shadowOf(a).getNextStartedActivity();
        System.out.println("== started next: " + next);
        dump(a.getWindow().getDecorView(), "");
      }
      View root = a.getWindow().getDecorView();
      // The bitmap takes the decor view's laid-out size, and createBitmap rejects a zero width or
      // height.
      Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
      root.draw(new Canvas(bmp));
      File out = new File("target/screens/" + name + ".png");
      out.getParentFile().mkdirs();
      try (FileOutputStream fos = new FileOutputStream(out)) {
        bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
      }
      System.out.println("== screenshot " + out.getAbsolutePath() + " " + bmp.getWidth() + "x" + bmp.getHeight());
    }

    /** Idles the main looper until no AsyncTask runs or waits and no message is due (at most 10 s). */
    private static void settle() throws InterruptedException {
      ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
      // The loop runs at most 200 rounds of 50 ms, about 10 s. If the work is still busy after
      // that, it returns without any error.
      for (int i = 0; i < 200; i++) {
        ShadowLooper.idleMainLooper();
        // All three checks must hold together: no AsyncTask running, none queued, and the main
        // looper idle. Finished background work may post results to the main looper, which is
        // idled again on the next round.
        if (pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && Shadows.shadowOf(Looper.getMainLooper()).isIdle()) return;
        Thread.sleep(50);
      }
    }

    private static void dump(View v, String indent) {
      // getId() > 0 excludes NO_ID. A top byte of 0x7f marks the app's own resource ids, so
      // framework ids such as android:id/content print without a name.
      String id = v.getId() > 0 && (v.getId() >>> 24) == 0x7f
          ? " id/" + v.getResources().getResourceEntryName(v.getId()) : "";
      String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
      // A view is printed only if it has an app id or is a TextView, or if it is the root or its
      // direct child (indent "" or "  "). Deeper anonymous containers are skipped, but their
      // children are still visited.
      if (!id.isEmpty() || !text.isEmpty() || indent.length() < 4) {
        System.out.println(indent + v.getClass().getSimpleName() + id + text);
      }
      if (v instanceof ViewGroup) {
        ViewGroup g = (ViewGroup) v;
        for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
      }
    }
  }
}
