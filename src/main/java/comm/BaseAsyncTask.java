package comm;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Sends its params to url off the main thread, by GET query or POST form, and hands the answer's
 * body to handler on the main thread; null when there is no answer (no connection, or a status
 * other than 2xx). A null param value is sent as an empty string.
 */
public abstract class BaseAsyncTask extends AsyncTask<String, Void, String> {
    private final String url;
    private final Map<String, ?> params;
    private final HttpType type;

    /** tip is unused: every caller passes "". */
    public BaseAsyncTask(String url, Map<String, ?> params, HttpType type, String tip, Context context) {
        this.url = url;
        this.params = params;
        this.type = type;
    }

    public abstract void handler(String result);

    /**
     * Opens url; when the system property api.server is set (e.g. http://127.0.0.1:8080) it takes
     * the place of the url's scheme, host and port.
     */
    public static HttpURLConnection open(String url) throws IOException {
        String server = System.getProperty("api.server", "");
        if (!server.isEmpty()) {
            url = server.replaceAll("/+$", "") + new URL(url).getFile();
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        return conn;
    }

    /** The whole body of a 2xx answer, else null. */
    public static byte[] read(HttpURLConnection conn) throws IOException {
        if (conn.getResponseCode() / 100 != 2) {
            return null;
        }
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    @Override
    protected String doInBackground(String... ignored) {
        try {
            StringBuilder query = new StringBuilder();
            for (Map.Entry<String, ?> e : params.entrySet()) {
                Object value = e.getValue();
                query.append(query.length() > 0 ? "&" : "").append(URLEncoder.encode(e.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(value == null ? "" : value.toString(), "UTF-8"));
            }
            HttpURLConnection conn;
            if (type == HttpType.Get) {
                conn = open(query.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + query);
            } else {
                conn = open(url);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(query.toString().getBytes("UTF-8"));
                }
            }
            byte[] body = read(conn);
            return body == null ? null : new String(body, "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        handler(result);
    }
}
