package com.alibaba.doraemon.image.memory;

import com.alibaba.doraemon.utils.ByteArrayPool;

import java.io.Closeable;

/**
 * Bytes held in a pooled array; close gives the array back to the pool.
 */
public class PooledByteBuffer implements Closeable {

    private byte[] mBuf;
    private final int mSize;

    PooledByteBuffer(byte[] buf, int size) {
        mBuf = buf;
        mSize = size;
    }

    /** Copies length bytes from offset into buffer at bufferOffset. */
    public synchronized void read(int offset, byte[] buffer, int bufferOffset, int length) {
        if (offset < 0 || length < 0 || offset + length > mSize) {
            throw new IndexOutOfBoundsException(offset + "+" + length + " past " + mSize);
        }
        System.arraycopy(mBuf, offset, buffer, bufferOffset, length);
    }

    @Override
    public synchronized void close() {
        if (mBuf != null) {
            ByteArrayPool.returnBuf(mBuf);
            mBuf = null;
        }
    }
}
