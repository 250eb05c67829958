package com.selrovel.protocol.connection;

import com.selrovel.protocol.attribute.Attributes;
import com.selrovel.protocol.core.Message;
import com.selrovel.protocol.core.MessageID;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The wire format: a TCP stream of frames, each written with DataOutputStream
 * (big-endian):
 * <pre>
 *   int32   length of what follows, in bytes
 *   byte    kind: 1 = request, 2 = response
 *   UTF     message id            (DataOutput.writeUTF; Message.getId())
 *   kind 1: UTF   uri             (Request.startLine(), e.g. "/reg/init", "/!", "/push/lwp")
 *   kind 2: int32 status code     (200, 401, 408, 500 ...)
 *   int32   header count, then each header as UTF name, UTF value
 *   int32   payload length (0 = no payload), then that many bytes
 * </pre>
 * Either side may send requests; a response carries the id of its request. The client acks a push
 * with a response to the push's id. A connection's first request also carries its cache headers
 * (ua, did, vhost, net-type and the app's), unless it has headers of those names.
 * Encoding and decoding record SIZE_OF_HEADER (the frame less its payload) and SIZE_OF_BODY (the
 * payload) on the message.
 */
class Codec {

    static final int REQUEST = 1;
    static final int RESPONSE = 2;
    /** Frames longer than this are taken for a broken stream. */
    static final int MAX_FRAME = 16 * 1024 * 1024;

    static byte[] encode(Message m, Map<String, String> extraHeaders) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0);
        boolean request = m instanceof Request;
        out.writeByte(request ? REQUEST : RESPONSE);
        out.writeUTF(m.getId() == null ? "" : m.getId());
        if (request) {
            out.writeUTF(m.startLine());
        } else {
            out.writeInt(((Response) m).code());
        }
        Map<String, String> headers = new LinkedHashMap<>();
        if (extraHeaders != null) {
            headers.putAll(extraHeaders);
        }
        headers.putAll(m.headers());
        headers.entrySet().removeIf(h -> h.getKey() == null || h.getValue() == null);
        out.writeInt(headers.size());
        for (Map.Entry<String, String> h : headers.entrySet()) {
            out.writeUTF(h.getKey());
            out.writeUTF(h.getValue());
        }
        byte[] payload = m.payload() == null ? new byte[0] : m.payload();
        out.writeInt(payload.length);
        out.write(payload);
        byte[] frame = bytes.toByteArray();
        int length = frame.length - 4;
        frame[0] = (byte) (length >>> 24);
        frame[1] = (byte) (length >>> 16);
        frame[2] = (byte) (length >>> 8);
        frame[3] = (byte) length;
        sizes(m, frame.length, payload.length);
        return frame;
    }

    /** Decodes one frame without its length prefix. */
    static Message decode(byte[] frame) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(frame));
        int kind = in.readByte();
        String id = in.readUTF();
        Message m;
        if (kind == REQUEST) {
            m = Request.request(in.readUTF(), new MessageID(id, 0), Request.DEFAULT_TIMEOUT);
        } else if (kind == RESPONSE) {
            m = new Response(in.readInt());
            m.setMessageID(new MessageID(id, 0));
        } else {
            throw new IOException("bad frame kind " + kind);
        }
        for (int n = in.readInt(); n > 0; n--) {
            m.header(in.readUTF(), in.readUTF());
        }
        int length = in.readInt();
        if (length < 0 || length > in.available()) {
            throw new IOException("bad payload length " + length);
        }
        byte[] payload = new byte[length];
        in.readFully(payload);
        if (length > 0) {
            m.payload(payload);
        }
        sizes(m, frame.length + 4, length);
        return m;
    }

    private static void sizes(Message m, int frameSize, int payloadSize) {
        m.attr(Attributes.SIZE_OF_HEADER).set(frameSize - payloadSize);
        m.attr(Attributes.SIZE_OF_BODY).set(payloadSize);
    }
}
