/*
 * Drives CacheDispatcher.deliveryFromCache over entries saved with ImageCache, recording each
 * request's markers and every response posted. A canceled request returns true and posts nothing.
 * A fresh entry is posted as final and returns true. An expired entry is removed and returns
 * false. A stale entry still inside stale-while-revalidate is posted as intermediate and returns
 * false. An entry whose content-length doesn't match its body posts nothing and leaves only the
 * take marker.
 */
package com.alibaba.doraemon.impl.request;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.impl.image.ImageCache;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheDispatcherTest {
    /**
     * Opens the headers' JSON without its closing quote, since saved() adds the quote and brace.
     * So any headers passed in must end inside this value, as the stale case's ",
     * stale-while-revalidate=600" does.
     */
    private static final String MAX_AGE = "\"cache-control\":\"max-age=60";
    private final List<VolleyResponse<?>> posted = new ArrayList<>();

    static class TextRequest extends VolleyRequest<String> {
        final List<String> markers = new ArrayList<>();

        TextRequest(String url) {
            // The body text is also the URL, so each entry's key equals its body:
            // hasCache("expired") finds the expired one.
            super(() -> url);
        }

        @Override
        public void addMarker(String tag) {
            markers.add(tag);
        }

        @Override
        protected VolleyResponse<String> parseNetworkResponse(NetworkResponse notModified) {
            // Returns the bytes cached under the request's key, so a posted result equals the
            // saved body.
            return new VolleyResponse<>(new String(new ImageCache().getCache(getRequest().getCacheKey()).toBytes()), null);
        }
    }

    private TextRequest saved(String body, String headers) {
        Doraemon.init(RuntimeEnvironment.getApplication());
        TextRequest request = new TextRequest(body);
        // body.length() counts chars, which equals the byte count only because these bodies are
        // ASCII.
        new ImageCache().onSaveData(request.getRequest(), new ByteArrayInputStream(body.getBytes()), body.length(), ("{" + headers + "\"}").getBytes());
        return request;
    }

    private boolean deliver(TextRequest request) {
        // Passes null through, and the poster only records each response in posted.
        return CacheDispatcher.deliveryFromCache(request, null, (r, response) -> posted.add(response));
    }

    @Test
    public void canceledFinishesAndFreshIsDeliveredAsFinal() {
        TextRequest canceled = saved("canceled", MAX_AGE);
        canceled.cancel();
        assertTrue(deliver(canceled));
        assertEquals(asList("cache-queue-take", "cache-discard-canceled"), canceled.markers);
        assertTrue(posted.isEmpty());

        assertTrue(deliver(saved("fresh", MAX_AGE)));
        assertEquals("fresh", posted.get(0).result);
        assertFalse(posted.get(0).intermediate);
    }

    @Test
    public void expiredIsRemovedStaleIsIntermediateAndBadLengthIsRefused() {
        // Dated two hours back, which is far past max-age=60.
        TextRequest expired = saved("expired", "\"date\":\"" + HttpHeaderParserTest.ago(7200_000) + "\"," + MAX_AGE);
        assertFalse(deliver(expired));
        assertTrue(expired.markers.contains("cache-hit-expired"));
        assertFalse(new ImageCache().hasCache("expired"));

        // Dated two minutes back: older than the 60 seconds, but within 60 + 600.
        assertFalse(deliver(saved("stale", "\"date\":\"" + HttpHeaderParserTest.ago(120_000) + "\"," + MAX_AGE + ", stale-while-revalidate=600")));
        assertEquals("stale", posted.get(0).result);
        assertTrue(posted.get(0).intermediate);

        TextRequest bad = saved("bad length", "\"content-length\":\"100\"," + MAX_AGE);
        assertFalse(deliver(bad));
        assertEquals(asList("cache-queue-take"), bad.markers);
        // The bad entry posted nothing, so posted still holds only the stale response.
        assertEquals(1, posted.size());
    }
}
