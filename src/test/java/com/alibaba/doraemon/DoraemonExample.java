/*
 * Walks once through the image cache and the cache dispatcher under Robolectric, printing what it
 * finds instead of asserting it. It times the whole run under the "show" statistic. It stores six
 * bytes with a max-age=60 header and reads them back both as a Response and as raw bytes. It then
 * gives CacheDispatcher.deliveryFromCache a request whose parser builds its result from those
 * cached bytes, and prints whether delivery reported finished.
 */
package com.alibaba.doraemon;

import com.alibaba.doraemon.impl.image.ImageCache;
import com.alibaba.doraemon.impl.request.*;
import com.alibaba.doraemon.request.*;
import com.alibaba.wukong.analytics.StatisticsTools;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DoraemonExample {
    @Test
    public void run() {
        // Sends Robolectric's log to standard out, so the statistics line shows in the run.
        ShadowLog.stream = System.out;
        // Runs before register and before the cache is built; StatisticsToolsTest shows that
        // records made without init are dropped.
        Doraemon.init(RuntimeEnvironment.getApplication());
        StatisticsTools.register("show", StatisticsTools.MEASURE_TOTAL_TIME);
        StatisticsTools.TimingStatistics timing = StatisticsTools.getTimingStatistics("show");
        timing.start();

        String url = "http://example.com/a.png";
        Request request = () -> url;
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10};
        ImageCache cache = new ImageCache();
        cache.onSaveData(request, new ByteArrayInputStream(png), png.length, "{\"cache-control\":\"max-age=60\"}".getBytes());
        Response read = cache.onReadData(request);
        System.out.println("read " + read.dataLength() + " bytes " + read.getResponseHeaders() + ", " + Arrays.toString(cache.getCache(url).toBytes()));

        VolleyRequest<byte[]> volley = new VolleyRequest<byte[]>(request) {
            // Ignores the not-modified argument and builds the result from the cache entry under
            // url.
            protected VolleyResponse<byte[]> parseNetworkResponse(NetworkResponse notModified) {
                return new VolleyResponse<>(cache.getCache(url).toBytes(), null);
            }
        };
        // The null argument is passed straight through; the poster lambda only prints the
        // delivered length.
        boolean done = CacheDispatcher.deliveryFromCache(volley, null,
                (r, res) -> System.out.println("delivered " + ((byte[]) res.result).length + " bytes"));
        System.out.println("finished: " + done);
        timing.end();
    }
}
