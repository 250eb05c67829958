/*
 * Fills an array borrowed from ByteArrayPool with exactly the requested number of stream bytes and
 * wraps it in a PooledByteBuffer. If the read fails or the stream ends early, the array goes back
 * to the pool before the exception is thrown.
 */
package com.alibaba.doraemon.image.memory;

import com.alibaba.doraemon.utils.ByteArrayPool;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads streams into arrays of the ByteArrayPool.
 */
public class PooledByteBufferFactory {

    /** Reads exactly length bytes of in; EOFException when it ends sooner. */
    public PooledByteBuffer newByteBuffer(InputStream in, int length) throws IOException {
        byte[] buf = ByteArrayPool.getBuf(length);
        int filled = 0;
        try {
            // A single read may return fewer bytes than asked, so the loop repeats until length
            // bytes are in or read returns -1; for example, length 100 may arrive as 60 and then
            // 40.
            for (int n; filled < length && (n = in.read(buf, filled, length - filled)) != -1; ) {
                filled += n;
            }
        } catch (IOException e) {
            ByteArrayPool.returnBuf(buf);
            throw e;
        }
        if (filled < length) {
            ByteArrayPool.returnBuf(buf);
            throw new EOFException("stream ended after " + filled + " of " + length + " bytes");
        }
        return new PooledByteBuffer(buf, length);
    }
}
