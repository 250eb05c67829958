package com.alibaba.doraemon.impl.request;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class HttpHeaderParser {

    /**
     * The freshness the headers give a response (names matched ignoring case): Cache-Control
     * max-age counts from the Date header (or from now when there is none) and
     * stale-while-revalidate extends the hard limit past it; without max-age, Expires is the limit.
     * Without either the entry is already expired. Null when Cache-Control says no-cache or
     * no-store.
     */
    public static Cache.Entry parseCacheHeaders(Map<String, String> headers) {
        long now = System.currentTimeMillis();
        long date = parseDate(get(headers, "Date"));
        long maxAge = -1, stale = 0;
        String cacheControl = get(headers, "Cache-Control");
        if (cacheControl != null) {
            for (String token : cacheControl.split(",")) {
                token = token.trim().toLowerCase(Locale.US);
                if (token.equals("no-cache") || token.equals("no-store")) {
                    return null;
                } else if (token.startsWith("max-age=")) {
                    maxAge = parseLong(token.substring(8));
                } else if (token.startsWith("stale-while-revalidate=")) {
                    stale = parseLong(token.substring(23));
                }
            }
        }
        Cache.Entry entry = new Cache.Entry();
        if (maxAge >= 0) {
            entry.softTtl = (date > 0 ? date : now) + maxAge * 1000;
            entry.ttl = entry.softTtl + Math.max(stale, 0) * 1000;
        } else {
            entry.softTtl = entry.ttl = parseDate(get(headers, "Expires"));
        }
        return entry;
    }

    private static String get(Map<String, String> headers, String name) {
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                if (name.equalsIgnoreCase(e.getKey())) {
                    return e.getValue();
                }
            }
        }
        return null;
    }

    private static long parseLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** An RFC 1123 date as epoch milliseconds, 0 when absent or malformed. */
    private static long parseDate(String value) {
        if (value == null) {
            return 0;
        }
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return format.parse(value).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
