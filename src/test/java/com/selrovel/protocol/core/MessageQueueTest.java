/*
 * Checks the gate in MessageQueue. Before markAuthed, poll hands out responses and requests whose
 * URI is in the no-auth set, in the order they were put, and leaves other requests queued.
 * markAuthed releases the held requests and wakes a blocked poll, and markUnauthed closes the gate
 * again. put also stamps the queue's vhost onto requests.
 */
package com.selrovel.protocol.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import org.junit.Test;

public class MessageQueueTest {

    @Test
    public void untilAuthedOnlyResponsesAndNoAuthUrisPassInOrder() throws Exception {
        MessageQueue queue = new MessageQueue();
        queue.setNoAuthUris(Collections.singleton("/reg/init"));
        Request app = Request.newRequest("/app");
        Request init = Request.newRequest("/reg/init");
        Response ack = new Response(200);
        queue.put(app);
        queue.put(init);
        queue.put(ack);

        assertTrue(queue.needsAuth(app));
        assertSame(init, queue.poll(0));
        assertSame(ack, queue.poll(0));
        // Only the /app request is left and the gate is closed, so poll waits its 10 ms and
        // returns null while the queue is still not empty.
        assertNull(queue.poll(10));
        assertTrue(!queue.isEmpty());

        queue.markAuthed();
        assertSame(app, queue.poll(0));
        queue.markUnauthed();
        queue.put(app);
        // After markUnauthed, a request that is put again is held once more.
        assertNull(queue.poll(0));
    }

    @Test
    public void markAuthedWakesAWaitingPollerAndPutAddsTheVhost() throws Exception {
        final MessageQueue queue = new MessageQueue();
        queue.setVhost("v1");
        Request app = Request.newRequest("/app");
        queue.put(app);
        assertEquals("v1", app.header("vhost"));

        new Thread(() -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
                // test thread
            }
            queue.markAuthed();
        }).start();
        long start = System.currentTimeMillis();
        assertSame(app, queue.poll(5000));
        // Returning well before the 5000 ms timeout shows that markAuthed woke the waiting poll.
        assertTrue(System.currentTimeMillis() - start < 4000);
    }
}
