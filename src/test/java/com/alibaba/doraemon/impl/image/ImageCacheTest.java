/*
 * Checks ImageCache's save, read, remove and fill paths with bodies of 1000, 2000, 3000 and 600
 * KiB. Each body comes from bytes(n), a repeating pattern, so one shifted or missing byte fails
 * assertArrayEquals. Small bodies come back through getCache(...).toBytes(). The 600 KiB ones are
 * read through readAllBytes, and for those fillCache returns null. A stream that breaks part way
 * leaves a partial entry, and a later save on the same key adds to it.
 */
package com.alibaba.doraemon.impl.image;

import static org.junit.Assert.*;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.request.Request;
import com.alibaba.doraemon.request.Response;
import java.io.*;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {
    /**
     * JUnit builds a new instance for each test, so every test calls Doraemon.init before it
     * constructs its ImageCache.
     */
    private final ImageCache cache = init();

    private static ImageCache init() {
        Doraemon.init(RuntimeEnvironment.getApplication());
        return new ImageCache();
    }

    static byte[] bytes(int n) {
        byte[] b = new byte[n];
        // i * 7 wraps when cast to byte: for i = 40, 280 is stored as 24.
        for (int i = 0; i < n; i++) b[i] = (byte) (i * 7);
        return b;
    }

    static InputStream in(byte[] b, int from, int to) {
        // ByteArrayInputStream takes an offset and a length, hence to - from.
        return new ByteArrayInputStream(b, from, to - from);
    }

    @Test
    public void savesReadsAndRemovesSmallAndStreamedBodies() throws Exception {
        byte[] small = bytes(1000), big = bytes(600 * 1024);
        String url = "img/small";
        Request req = () -> url, bigReq = () -> "img/big";
        // The 1000 bytes arrive through two joined streams, so reads stop at 300 first and saving
        // has to loop.
        InputStream twoReads = new SequenceInputStream(in(small, 0, 300), in(small, 300, 1000));
        // Headers arrive as the bytes of a JSON object; the x header is read back below.
        assertTrue(cache.onSaveData(req, twoReads, 1000, "{\"content-length\":\"1000\",\"x\":\"y\"}".getBytes()));
        Response r = cache.onReadData(req);
        assertEquals("y", r.getResponseHeader("x"));
        assertEquals(1000, r.dataLength());
        assertArrayEquals(small, r.getResponseBody().readAllBytes());
        assertArrayEquals(small, cache.getCache(url).toBytes());

        assertTrue(cache.onSaveData(bigReq, in(big, 0, big.length), big.length, null));
        r = cache.onReadData(bigReq);
        // A save with null headers reads back with an empty header map.
        assertTrue(r.getResponseHeaders().isEmpty());
        assertEquals(big.length, r.dataLength());
        assertArrayEquals(big, r.getResponseBody().readAllBytes());

        assertTrue(cache.hasCache(url));
        assertTrue(cache.onRemoveData(req));
        assertFalse(cache.hasCache(url));
        assertNull(cache.onReadData(req));
    }

    @Test
    public void brokenStreamLeavesAPartialEntryThatAppendingCompletes() {
        byte[] all = bytes(3000);
        String url = "img/part";
        Request req = () -> url;
        // the unconnected pipe throws after 1000 bytes
        InputStream broken = new SequenceInputStream(in(all, 0, 1000), new PipedInputStream());
        // Length -1 means unknown. The save fails, getCache gives null, yet onReadData still
        // returns a Response whose length is -1.
        assertFalse(cache.onSaveData(req, broken, -1, null));
        assertNull(cache.getCache(url));
        assertEquals(-1, cache.onReadData(req).dataLength());

        // Saving the last 2000 bytes under the same key completes the entry with all 3000.
        assertTrue(cache.onSaveData(req, in(all, 1000, 3000), -1, null));
        assertArrayEquals(all, cache.getCache(url).toBytes());
    }

    @Test
    public void fillsFromBytesAndFromFiles() throws Exception {
        byte[] img = bytes(2000), big = bytes(600 * 1024);
        // For a small body given as bytes, fillCache returns that same array (assertSame).
        assertSame(img, cache.fillCache(null, img, img.length, "k/bytes"));
        assertArrayEquals(img, cache.getCache("k/bytes").toBytes());
        assertNull(cache.fillCache(null, big, big.length, "k/huge"));
        assertArrayEquals(big, cache.getCache("k/huge").readAllBytes());

        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File small = new File(dir, "small.png"), large = new File(dir, "big.png");
        Files.write(small.toPath(), img);
        Files.write(large.toPath(), big);
        // Given a path and null bytes, fillCache reads the file itself; the 0 length comes along
        // with them.
        assertArrayEquals(img, cache.fillCache(small.getPath(), null, 0, "k/small"));
        assertArrayEquals(img, cache.getCache("k/small").toBytes());
        assertNull(cache.fillCache(large.getPath(), null, 0, "k/big"));
        assertArrayEquals(big, cache.getCache("k/big").readAllBytes());
    }
}
