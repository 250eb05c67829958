/*
 * Keeps one process-wide PoolFactory, and through it one PooledByteBufferFactory, so every caller
 * of getInstance shares the same factory.
 */
package com.alibaba.doraemon.image.memory;

/**
 * Hands out the shared memory pools.
 */
public class PoolFactory {

    private static final PoolFactory sInstance = new PoolFactory();

    private final PooledByteBufferFactory mPooledByteBufferFactory = new PooledByteBufferFactory();

    public static PoolFactory getInstance() {
        return sInstance;
    }

    public PooledByteBufferFactory getPooledByteBufferFactory() {
        return mPooledByteBufferFactory;
    }
}
