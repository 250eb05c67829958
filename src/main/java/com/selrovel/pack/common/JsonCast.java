/*
 * Converts between UTF-8 JSON bytes and Java objects with fastjson. A byte array decodes either to
 * one object of a given Type or, against an array of Types, to an array with one element per Type.
 * An object encodes through a SerializeWriter set up by getJSONResponseWriter. Null input gives
 * null when decoding and an empty byte array when encoding.
 */
package com.selrovel.pack.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.SerializeWriter;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

public class JsonCast implements Cast {

    protected JsonCast() {
        super();
    }

    /**
     * Each call makes a new writer that escapes slashes and tabs, skips circular-reference
     * detection so repeated references are written out in full, and does not sort fields.
     */
    static SerializeWriter getJSONResponseWriter() {
        SerializeWriter sw = new SerializeWriter();
        sw.config(SerializerFeature.WriteSlashAsSpecial, true);
        sw.config(SerializerFeature.WriteTabAsSpecial, true);
        sw.config(SerializerFeature.DisableCircularReferenceDetect, true);
        sw.config(SerializerFeature.SortField, false);

        return sw;
    }

    @Override
    public Object cast(byte[] bytes, Type type) throws IOException, Exception {
        if (null == bytes) {
            return null;
        }

        return JSON.parseObject(bytes, type);
    }

    @Override
    public Object[] cast(byte[] bytes, Type[] types) throws IOException, Exception {
        if (null == bytes) {
            return null;
        }

        // The bytes are decoded as UTF-8, and the elements of the JSON array are matched to types
        // by position.
        List<Object> list = JSON.parseArray(new String(bytes, "UTF8"), types);

        return list.toArray(new Object[list.size()]);
    }

    @Override
    public byte[] cast(Object object, boolean isArray) throws IOException, Exception {
        if (null == object) {
            return new byte[0];
        }

        SerializeWriter sw = null;

        try {
            sw = getJSONResponseWriter();
            new JSONSerializer(sw).write(object);

            return sw.toBytes("UTF-8");
        } finally {
            if (null != sw) {
                try {
                    sw.close();
                } catch (Exception e) {
                    // do nothing.
                }
            }
        }
    }
}
