/*
 * Static helpers that keep their state in class fields. init stores the Context, opens the private
 * preference file "lwp" and creates an "lwp" directory beside the app's files directory; most
 * other methods depend on that. Until init runs, preference reads return null or their defaults
 * and writes do nothing. The EdgeItems cache is one file in that directory, converted to and from
 * bytes by CastFactory's "p" cast. Device id, user agent and app version come from Build,
 * PackageManager and stored preferences, network state from the system connectivity, telephony and
 * Wi-Fi services, alongside small byte and hex converters.
 */
package com.selrovel.protocol.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.selrovel.pack.common.CastFactory;
import com.selrovel.protocol.Config;
import com.selrovel.protocol.log.Logger;
import com.selrovel.protocol.log.Logs;
import com.selrovel.protocol.network.NetworkStatus;
import com.selrovel.protocol.schedule.EdgeItems;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

@TargetApi(Build.VERSION_CODES.FROYO)
public class ProtocolUtils {

    private static Logger log = Logs.getLogger();

    /**
     * Set once when the class loads; getDeviceId uses it as the Random seed, so every Random built
     * from it in one process yields the same sequence.
     */
    private static final long startTime = System.currentTimeMillis();

    private static Context context;
    private static SharedPreferences prefs;
    /**
     * In-memory copy of the id saved under "d_i", filled on the first getDeviceId call.
     */
    private static String deviceId = null;
    private static String cacheDir;

    private static String userAgent = null;

    /**
     * Package-visible so it can be replaced; returned whenever the real versionName cannot be
     * read.
     */
    static String defaultVersionName="0.0.0";

    /**
     * Must run before the preference and cache helpers do real work. A failure to create the
     * directory is only logged, so later file access may fail and be caught there.
     */
    public static void init(Context context) {
        ProtocolUtils.context = context;
        ProtocolUtils.prefs = ProtocolUtils.context.getSharedPreferences("lwp", Context.MODE_PRIVATE);

        try {
            // getFilesDir().getParent() is the app's data directory, so the cache sits beside
            // "files", not inside it.
            ProtocolUtils.cacheDir = ProtocolUtils.context.getFilesDir().getParent() + "/lwp";
            new File(cacheDir).mkdir();
        } catch (Throwable t) {
            log.warn("Failed to create lwp directory!");
        }
    }

    /**
     * Built once, then cached for the life of the process. The shape is "android <version>
     * (<model>;<release>;<locale>;<sdk>)", with the model URL-encoded so spaces and separators
     * cannot break the format.
     */
    public static String getUserAgent() {
        if (userAgent == null) {
            StringBuilder builder = new StringBuilder();
            builder.append("android ");
            builder.append(getAppVersion())
                    .append(" (");
            try {
                // If encoding throws, the model and its trailing ';' are both omitted, and the
                // rest of the string is still built.
                builder.append(URLEncoder.encode(Build.MODEL, "UTF-8")).append(";");
            } catch (Exception e) {
            }
            builder.append(Build.VERSION.RELEASE).append(";");
            builder.append(Locale.getDefault().toString()).append(";");
            builder.append(Config.SDK_VERSION);
            builder.append(")");
            userAgent = builder.toString();
        }
        return userAgent;
    }

    /**
     * Wraps a single pair for saveValues and swallows any failure, so callers get no feedback. An
     * empty or null value removes the key.
     */
    public static void putValue(final String key, final String val) {

        Map<String, String> kv = new HashMap<String, String>();
        kv.put(key, val);

        try {
            saveValues(kv);
        } catch (Throwable t) {
        }
    }

    /**
     * Returns null when the file is absent or empty, or when reading or decoding throws. The
     * stream is closed in every case.
     */
    public static EdgeItems loadEdges() {
        InputStream is = null;
        try {
            File aladdin = new File(cacheDir, "aladdin");
            if (aladdin.exists()) {
                is = new FileInputStream(aladdin);
                byte[] bytes = IOUtils.toByteArray(is);
                if (bytes != null && bytes.length > 0) {
                    EdgeItems edges = (EdgeItems) CastFactory.getCast("p").cast(bytes, EdgeItems.class);
                    log.info("[getEdges] load edges items, length " + bytes.length);
                    return edges;
                }
            }
        } catch (Throwable t) {
            log.error("[getEdges] load edges from cache failed", t);
        } finally {
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    /**
     * Overwrites the whole file. When the cast yields null or no bytes, the file is left
     * untouched, so an older cache survives.
     */
    public static void saveEdges(final EdgeItems items) {

        if (null == items) {
            return;
        }

        OutputStream os = null;
        try {
            File aladdin = new File(cacheDir, "aladdin");

            // The parent is normally the directory made in init; mkdirs returns false when it
            // already exists, which is only logged.
            if (!aladdin.exists()) {
                File parent = aladdin.getParentFile();
                boolean success = parent.mkdirs();
                log.info("[saveEdges] parent " + parent.getPath() + ", success " + success);
            }
            byte[] bytes = CastFactory.getCast("p").cast(items, true);
            if (bytes != null && bytes.length > 0) {
                os = new FileOutputStream(aladdin);
                os.write(bytes);

                os.flush();
                log.info("[saveEdges] save edges to cache success, length " + bytes.length);
            }
        } catch (Throwable t) {
            log.error("[saveEdges] save edges to cache failed", t);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Applies every entry in one editor and writes it with a synchronous commit. Does nothing
     * before init.
     */
    public static void saveValues(final Map<String, String> kv) {
        if (null != prefs) {
            SharedPreferences.Editor e = prefs.edit();
            for (Map.Entry<String, String> entry : kv.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // Empty or null values delete the key instead of storing "".
                if (TextUtils.isEmpty(value)) {
                    e.remove(key);
                } else {
                    e.putString(key, value);
                }
            }
            e.commit();
        }
    }

    public static String getString(final String key) {
        return getStringOrDefault(key, null);
    }

    /**
     * The stored value wins. Otherwise Config._UID is used and persisted, but only when non-empty,
     * so an empty default is never saved.
     */
    public static String getUid() {
        String uid = getString("l_u");
        if (StringUtils.isEmpty(uid)) {
            uid = Config._UID;
            if (StringUtils.isNotEmpty(uid)) {
                ProtocolUtils.putValue("l_u", uid);
            }
        }
        return uid;
    }

    /**
     * A missing key yields "0". A value that does not parse gives 0. Before init the lookup
     * returns null, parsing throws, and the result is also 0.
     */
    public static long getLong(final String key) {
        long val = 0;
        try {
            val = Long.valueOf(getStringOrDefault(key, "0"));
        } catch (Exception e) {
        }
        return val;
    }

    /**
     * Same rules as getLong, but any failure returns def; for example, a stored "abc" with def 5
     * gives 5.
     */
    public static int getInt(final String key, final int def) {
        int val = def;
        try {
            val = Integer.valueOf(getStringOrDefault(key, def + ""));
        } catch (Exception e) {
        }
        return val;
    }

    public static String getStringOrDefault(final String key, final String def) {
        // Returns null before init, even when a default is given.
        return (null == prefs) ? null : prefs.getString(key, def);
    }

    public static String getAppVersion() {
        String appVersion;

        if (context == null) {
            appVersion = defaultVersionName;
        } else {
            try {
                appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (Throwable t) {
                appVersion = defaultVersionName;
            }
        }
        return appVersion;
    }

    /**
     * Lookup order is memory, then preferences, then a newly built id, which is saved so later
     * runs reuse it.
     */
    public static String getDeviceId() {
        String deviceId;
        if (ProtocolUtils.deviceId != null) {
            deviceId = ProtocolUtils.deviceId;
        } else {
            ProtocolUtils.deviceId = getString("d_i");
            if (ProtocolUtils.deviceId != null) {
                deviceId = ProtocolUtils.deviceId;
            } else {
                // The raw id is always 15 characters long: 7 from time, 6 from model, 2 from
                // random.
                StringBuilder builder = new StringBuilder();
                String timeString = Long.toString(System.currentTimeMillis());
                // Last 7 digits of time.
                builder.append(timeString.substring(timeString.length() - 7));

                // Short models are padded on the right; for example, "AB" becomes "AB0000".
                String model = android.os.Build.MODEL.trim();
                while (model.length() < 6) {
                    model += "0";
                }

                // Six digits of model.
                builder.append(model.substring(0, 6));

                // Two digits of randomness.
                String random = Integer.toString(new Random(startTime).nextInt(100));
                // Padding goes after the digit, so a random value of 5 becomes "50", not "05".
                while (random.length() < 2) {
                    random += "0";
                }
                builder.append(random);

                // NO_WRAP keeps the Base64 text on one line, so 15 bytes encode to 20 characters.
                ProtocolUtils.deviceId = Base64.encodeToString( builder.toString().getBytes(), Base64.NO_WRAP);
                ProtocolUtils.putValue("d_i", ProtocolUtils.deviceId);

                deviceId = ProtocolUtils.deviceId;
            }
        }
        return deviceId;
    }

    /**
     * Starts as NONE/"none" and is filled in only if a Context is available and no call throws. An
     * exception part-way leaves whatever fields were already set.
     */
    public static NetworkStatus.NetworkState getNetworkState(Context context) {

        NetworkStatus.NetworkState networkState = new NetworkStatus.NetworkState(NetworkStatus.NetworkType.NONE, "none");

        //使用入参优先
        if(context == null) {
            // The argument is used first; the Context stored by init is the fallback.
            context = ProtocolUtils.context;
        }
        if (context != null) {
            try {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                // connected is set before the type is resolved, so a later failure can leave
                // connected true with type NONE.
                networkState.connected = (networkInfo != null);

                if (networkInfo != null) {
                    if (ConnectivityManager.TYPE_WIFI != networkInfo.getType()) {

                        // find out what kind of network we are on
                        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        int type = tm.getNetworkType();

                        // For mobile networks the name is the SIM operator code, not a display
                        // name.
                        networkState.name = tm.getSimOperator();

                        networkState.type = NetworkStatus.NetworkType.fromGeneration(getNetworkGeneration(type));
                    } else {
                        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                        if (wm != null) {
                            networkState.name = wm.getConnectionInfo().getSSID();
                        }
                        networkState.type = NetworkStatus.NetworkType.WIFI;
                    }
                }
            } catch (Throwable t) {
                //do nothing
            }

            // Any resolved type gets a non-empty name, because an empty SSID or operator code
            // becomes "unknown".
            if (networkState.type != NetworkStatus.NetworkType.NONE && StringUtils.isEmpty(networkState.name)) {
                networkState.name = "unknown";
            }
        }

        return networkState;
    }

    /**
     * Unlisted types, including newer ones, map to "xG_" plus the raw number; for example, 99
     * gives "xG_99".
     */
    public static String getNetworkGeneration(int networkType) {

        String generation;

        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT: /* ~ 50-100 kbps */
            case TelephonyManager.NETWORK_TYPE_CDMA: /* ~ 14 kbps */
            case TelephonyManager.NETWORK_TYPE_EDGE: /* ~ 50-100 kbps */
            case TelephonyManager.NETWORK_TYPE_GPRS: /* 2.5G Data - 114 kbps */
            case TelephonyManager.NETWORK_TYPE_IDEN: /* ~ 25 kbps*/
                generation = "2G";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA: // ~ 1-23 Mbps
            case TelephonyManager.NETWORK_TYPE_UMTS: // ~ 400-7000 kbps
            case TelephonyManager.NETWORK_TYPE_EVDO_0: // ~ 400-1000 kbps
            case TelephonyManager.NETWORK_TYPE_EVDO_A: // ~ 600-1400 kbps
            case TelephonyManager.NETWORK_TYPE_HSDPA:  // ~ 2-14 Mbps
            case TelephonyManager.NETWORK_TYPE_HSPA: // ~ 700-1700 kbps
            case TelephonyManager.NETWORK_TYPE_HSPAP: // ~ 10-20 Mbps
            case TelephonyManager.NETWORK_TYPE_EVDO_B: // ~ 5 Mbps
            case TelephonyManager.NETWORK_TYPE_EHRPD: // ~ 1-2 Mbps
                generation = "3G";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE: // ~ 10+ Mbps
                generation = "4G";
                break;
            default:
                generation = "xG_" + networkType;
        }
        return generation;
    }

    /**
     * Writes the low 16 bits in big-endian order and drops higher bits; for example, 0x1234 gives
     * {0x12, 0x34}, and 0x12345 gives {0x23, 0x45}.
     */
    public static final byte[] shortToBytes(int v) {
        byte[] writeBuffer = new byte[2];
        writeBuffer[0] = (byte) (v >>> 8);
        writeBuffer[1] = (byte) (v >>> 0);
        return writeBuffer;
    }

    /**
     * Produces two lowercase hex characters per byte; for example, {-1, 10} gives "ff0a".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        int i = 0;
        for ( byte b : bytes) {
            // The mask after the shift removes sign extension, so negative bytes still index
            // 0..15.
            hexChars[i++] = hexDigits[b >> 4 & 0xf];
            hexChars[i++] = hexDigits[b & 0xf];
        }
        return new String(hexChars);
    }

    /**
     * Only the first sixteen entries are reachable from bytesToHex, because each index is masked
     * with 0xf.
     */
    final private static char[] hexDigits = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j',
            'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't',
            'u', 'v', 'w', 'x', 'y', 'z'
    };
}
