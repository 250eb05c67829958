/*
 * Covers values that ProtocolUtils stores or builds. The device id is generated once, saved under
 * the d_i preference, and afterwards read back from it. The user agent is matched against a fixed
 * pattern of device model and OS release. Route history round-trips through a file under the app's
 * data directory, and a file that cannot be parsed loads as null.
 */
package com.selrovel.protocol.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import com.selrovel.protocol.schedule.EdgeItem;
import com.selrovel.protocol.schedule.EdgeItems;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProtocolUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        ProtocolUtils.init(context);
        // ProtocolUtils keeps the id in a static field that outlives each test, so it is cleared
        // by reflection before each one.
        Field cached = ProtocolUtils.class.getDeclaredField("deviceId");
        cached.setAccessible(true);
        cached.set(null, null);
    }

    @Test
    public void deviceIdIsMadeOnceThenReadFromThePreference() throws Exception {
        String id = ProtocolUtils.getDeviceId();
        String plain = new String(Base64.decode(id, Base64.NO_WRAP));
        // The id is Base64 with no line wraps, of seven digits, the first six characters of
        // Build.MODEL, then two digits.
        assertTrue(plain, plain.matches("\\d{7}" + Build.MODEL.substring(0, 6) + "\\d{2}"));
        assertEquals(id, ProtocolUtils.getString("d_i"));

        Field cached = ProtocolUtils.class.getDeclaredField("deviceId");
        cached.setAccessible(true);
        cached.set(null, null);
        // With the field cleared, a value already stored under d_i is returned as is and no new id
        // is made.
        ProtocolUtils.putValue("d_i", "stored");
        assertEquals("stored", ProtocolUtils.getDeviceId());
    }

    @Test
    public void userAgentNamesVersionModelReleaseLocaleAndSdk() {
        assertTrue(ProtocolUtils.getUserAgent(),
                ProtocolUtils.getUserAgent().matches("android \\S+ \\(" + Build.MODEL + ";" + Build.VERSION.RELEASE + ";\\w+;1\\.0\\.0\\)"));
    }

    @Test
    public void edgesRoundTripAndABrokenCacheReadsAsNone() throws Exception {
        File file = new File(context.getFilesDir().getParent() + "/lwp/aladdin");
        file.delete();
        // With no file, loadEdges returns null.
        assertNull(ProtocolUtils.loadEdges());

        EdgeItem item = new EdgeItem();
        item.name = "wifi-1";
        item.ipNodes = Arrays.asList("tcp://a:1", "tcp://b:1");
        item.stickyIp = "tcp://s:1";
        item.expireTime = 42L;
        EdgeItems items = new EdgeItems();
        items.head = item;
        items.items = Arrays.asList(item);
        ProtocolUtils.saveEdges(items);

        EdgeItems back = ProtocolUtils.loadEdges();
        assertEquals("wifi-1", back.items.get(0).name);
        assertEquals(item.ipNodes, back.head.ipNodes);
        assertEquals("tcp://s:1", back.head.stickyIp);
        // expireTime is a boxed Long and comes back as 42.
        assertEquals(Long.valueOf(42), back.items.get(0).expireTime);

        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("{broken".getBytes());
        }
        // An unparsable file reads as no history instead of throwing.
        assertNull(ProtocolUtils.loadEdges());
    }
}
