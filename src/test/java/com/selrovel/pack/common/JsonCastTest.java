/*
 * Checks the codec returned by CastFactory.getCast("p") in both directions. It encodes a map to
 * UTF-8 JSON bytes and decodes them back, and decodes a JSON array into an array of given element
 * types. It also checks that null input gives an empty byte array when encoding and null when
 * decoding.
 */
package com.selrovel.pack.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Test;

public class JsonCastTest {

    @Test
    public void encodesToUtf8JsonAndDecodesBack() throws Exception {
        Cast cast = CastFactory.getCast("p");
        Map<String, Object> object = new LinkedHashMap<>();
        object.put("name", "步/a");
        object.put("steps", Arrays.asList(1, 2));

        byte[] bytes = cast.cast(object, false);
        assertEquals("{\"name\":\"步\\/a\",\"steps\":[1,2]}", new String(bytes, StandardCharsets.UTF_8));
        assertEquals(object, cast.cast(bytes, Map.class));
        // Each array element is converted to the Type at the same position, here "x" to String and
        // 3 to Integer.
        Object[] both = cast.cast("[\"x\",3]".getBytes(StandardCharsets.UTF_8), new java.lang.reflect.Type[] {String.class, Integer.class});
        assertArrayEquals(new Object[] {"x", 3}, both);
    }

    @Test
    public void nullGivesAnEmptyArrayAndNull() throws Exception {
        Cast cast = CastFactory.getCast("p");
        assertArrayEquals(new byte[0], cast.cast(null, true));
        assertNull(cast.cast((byte[]) null, Map.class));
    }
}
