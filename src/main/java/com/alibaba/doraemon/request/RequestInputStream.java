package com.alibaba.doraemon.request;

import java.io.InputStream;

/**
 * A response body of known length.
 */
public abstract class RequestInputStream extends InputStream {

    /** Total body length in bytes. */
    public abstract int length();

    /** The whole body, or null when it is not held in memory. */
    public abstract byte[] toBytes();
}
