/*
 * Round-trips messages through Codec. encode produces a frame whose first four bytes hold the
 * length of the rest, and it records header and body sizes on the original message. decode takes
 * the bytes after that prefix and rebuilds a Request or Response with its id, headers, payload and
 * the same size attributes. Malformed bodies make decode throw IOException.
 */
package com.selrovel.protocol.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.selrovel.protocol.attribute.Attributes;
import com.selrovel.protocol.core.Message;
import com.selrovel.protocol.core.MessageID;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;

public class CodecTest {

    /**
     * Checks that the four-byte length prefix, read big-endian by readInt, equals the remaining
     * byte count, then returns the bytes after it.
     */
    private static byte[] body(byte[] frame) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(frame));
        assertEquals(frame.length - 4, in.readInt());
        return Arrays.copyOfRange(frame, 4, frame.length);
    }

    @Test
    public void requestRoundTripsWithHeadersPayloadAndSizes() throws Exception {
        Request req = Request.request("/echo", new MessageID("m1", 0), 1000);
        req.header("token", "t");
        req.payload("步".getBytes(StandardCharsets.UTF_8));
        // the request's own header wins over the cache header of the same name
        byte[] frame = Codec.encode(req, Collections.singletonMap("token", "cached"));
        // The one character encodes to three UTF-8 bytes, so the body size is 3; the header size
        // counts every other frame byte, the length prefix included.
        assertEquals(3, (int) req.attr(Attributes.SIZE_OF_BODY).get());
        assertEquals(frame.length - 3, (int) req.attr(Attributes.SIZE_OF_HEADER).get());

        Message back = Codec.decode(body(frame));
        assertEquals("/echo", back.startLine());
        assertEquals("m1", back.getId());
        // Only the request's own header comes back, so the cached value for the same key was not
        // sent alongside it.
        assertEquals(Collections.singletonMap("token", "t"), back.headers());
        assertArrayEquals(req.payload(), back.payload());
        assertEquals(frame.length - 3, back.intAttr(Attributes.SIZE_OF_HEADER));
        assertEquals(3, back.intAttr(Attributes.SIZE_OF_BODY));
    }

    @Test
    public void responseCarriesItsRequestsIdAndCode() throws Exception {
        Request req = Request.newRequest("/x");
        Response res = Response.response(req, com.selrovel.protocol.core.Constants.Status.UNAUTHORIZED).build();
        // Encoding accepts a null cache header map.
        Response back = (Response) Codec.decode(body(Codec.encode(res, null)));
        assertEquals(req.getId(), back.getId());
        assertEquals(401, back.code());
        // A response built without a payload decodes with a null payload and a body size of 0.
        assertNull(back.payload());
        assertEquals(0, back.intAttr(Attributes.SIZE_OF_BODY));
    }

    @Test
    public void badFramesAreRefused() {
        // These arrays go to decode as bodies, with no length prefix stripped first.
        for (byte[] frame : new byte[][] {{3, 0, 1, 'x'}, {2, 0, 0, 0, 0, 0, -56, 0, 0, 0, 0, 0, 0, 0, 9}}) {
            try {
                Codec.decode(frame);
                fail();
            } catch (IOException expected) {
                // bad kind; payload longer than the frame
            }
        }
    }
}
