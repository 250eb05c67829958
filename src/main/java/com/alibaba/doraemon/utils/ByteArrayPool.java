package com.alibaba.doraemon.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A pool of byte arrays, so that buffers are reused instead of allocated for each body.
 */
public class ByteArrayPool {

    /** Most bytes the pool keeps; the smallest arrays go first when it is full. */
    private static final int SIZE_LIMIT = 1024 * 1024;

    /** Pooled arrays, shortest first. */
    private static final List<byte[]> sBuffers = new ArrayList<byte[]>();
    private static int sSize;

    /** An array of at least len bytes. */
    public static synchronized byte[] getBuf(int len) {
        for (int i = 0; i < sBuffers.size(); i++) {
            if (sBuffers.get(i).length >= len) {
                byte[] buf = sBuffers.remove(i);
                sSize -= buf.length;
                return buf;
            }
        }
        return new byte[len];
    }

    /** Gives buf back; it must not be used afterwards. */
    public static synchronized void returnBuf(byte[] buf) {
        if (buf == null || buf.length > SIZE_LIMIT) {
            return;
        }
        int i = 0;
        while (i < sBuffers.size() && sBuffers.get(i).length < buf.length) {
            i++;
        }
        sBuffers.add(i, buf);
        sSize += buf.length;
        while (sSize > SIZE_LIMIT) {
            sSize -= sBuffers.remove(0).length;
        }
    }
}
