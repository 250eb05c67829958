package com.selrovel.pack.common;

import java.lang.reflect.Type;

/** Turns objects into bytes and back; CastFactory hands out the implementations. */
public interface Cast {

    Object cast(byte[] bytes, Type type) throws Exception;

    Object[] cast(byte[] bytes, Type[] types) throws Exception;

    byte[] cast(Object object, boolean isArray) throws Exception;
}
