package com.alibaba.doraemon.request;

import java.io.InputStream;

/**
 * A response body of known length.
 */
public abstract class RequestInputStream extends InputStream {

    /** Total body length in bytes. */
    public abstract int length();

    /** The whole body as an array, or null when it is too large to be copied (or empty). */
    public abstract byte[] toBytes();
}
