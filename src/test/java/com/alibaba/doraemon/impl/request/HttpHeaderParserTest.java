/*
 * Checks HttpHeaderParser.parseCacheHeaders through state(). That helper builds a header map and
 * shows the entry as "isExpired refreshNeeded", or null when caching is refused.
 */
package com.alibaba.doraemon.impl.request;

import static org.junit.Assert.*;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

public class HttpHeaderParserTest {

    static String ago(long millis) {
        Instant at = Instant.ofEpochMilli(System.currentTimeMillis() - millis);
        // Gives an HTTP date in RFC 1123 form in UTC; a negative millis gives a date in the
        // future.
        return DateTimeFormatter.RFC_1123_DATE_TIME.format(at.atOffset(ZoneOffset.UTC));
    }

    private static String state(String... nameValues) {
        Map<String, String> headers = new HashMap<>();
        // Arguments go in name, value pairs, so the count must be even.
        for (int i = 0; i < nameValues.length; i += 2) headers.put(nameValues[i], nameValues[i + 1]);
        Cache.Entry e = HttpHeaderParser.parseCacheHeaders(headers);
        return e == null ? null : e.isExpired() + " " + e.refreshNeeded();
    }

    @Test
    public void freshnessComesFromMaxAgeOrElseFromExpires() {
        // max-age=60 keeps the entry fresh even though Expires is a second in the past.
        assertEquals("false false", state("Cache-Control", "max-age=60", "Expires", ago(1000)));
        assertEquals("false false", state("Expires", ago(-3600_000)));
        // With no headers at all, the entry is both expired and in need of refresh.
        assertEquals("true true", state());
    }

    @Test
    public void noCacheOrNoStoreForbidsCaching() {
        assertNull(state("Cache-Control", "no-cache"));
        // A lowercase header name and NO-STORE in capitals, among other directives, still refuse
        // caching despite a future Expires.
        assertNull(state("cache-control", "private, NO-STORE", "Expires", ago(-3600_000)));
    }
}
