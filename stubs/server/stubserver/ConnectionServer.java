// Replacement of the protocol client's connection server, which can't be had here; a plain JDK
// program for the tests and the README example. TCP on 127.0.0.1, frames in the client's wire
// format (com.selrovel.protocol.connection.Codec: int32 length; byte kind 1 = request,
// 2 = response; UTF id; UTF uri or int32 status; headers; payload). It answers:
//   a request carrying header "token" (the auth, whatever uri extension.authUri() names): 200 with
//     "reg-uid" = "uid-" + TOKEN and "real-ip" for the token given at start, else 401;
//   "/reg/init": 200 for a non-empty "dtoken" header, else 401;  "/!" (ping): 200;
//   any other request: 200 with its payload echoed; a uri given to silence() gets no answer.
// It pushes requests to its clients on push() or a console line, and logs every frame it receives
// (responses to pushes included) in received(). stop() and restart() drop the clients.
// Run: java stubs/server/stubserver/ConnectionServer.java PORT TOKEN   (PORT 0 picks a free port)
// Console lines: push URI [NAME=VALUE ...] [PAYLOAD TEXT] | silence URI | stop | restart
package stubserver;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

public final class ConnectionServer {
    /** A received frame: a request has a uri (status 0), a response a status (uri null). */
    public record Frame(String id, String uri, int status, Map<String, String> headers, byte[] payload) {
        public String toString() {
            return (uri != null ? "request " + uri : "response " + status) + " id=" + id + " " + headers
                    + " " + new String(payload, StandardCharsets.UTF_8);
        }
    }

    private final String token;
    private final List<Frame> received = new CopyOnWriteArrayList<>();
    private final Set<String> silenced = ConcurrentHashMap.newKeySet();
    private final Map<Socket, DataOutputStream> clients = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    private volatile ServerSocket server;
    private Thread acceptor;
    private boolean verbose;

    private ConnectionServer(String token) {
        this.token = token;
    }

    public static ConnectionServer start(int port, String token) throws IOException {
        ConnectionServer s = new ConnectionServer(token);
        s.listen(port);
        return s;
    }

    public int port() {
        return server.getLocalPort();
    }

    public List<Frame> received() {
        return received;
    }

    public void silence(String uri) {
        silenced.add(uri);
    }

    /** Sends the request to every connected client and returns its id (the id of its ack). */
    public String push(String uri, Map<String, String> headers, byte[] payload) throws IOException {
        String id = "push-" + ids.incrementAndGet();
        byte[] f = frame(1, id, uri, 0, headers, payload);
        for (DataOutputStream out : clients.values()) {
            send(out, f);
        }
        return id;
    }

    public synchronized void stop() throws IOException, InterruptedException {
        server.close();
        acceptor.join(); // the listening socket is released only once accept() has returned
        for (Socket s : clients.keySet()) {
            s.close();
        }
        clients.clear();
    }

    public synchronized void restart() throws IOException, InterruptedException {
        int port = port();
        stop();
        listen(port);
    }

    private void listen(int port) throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        server = ss;
        acceptor = daemon(() -> {
            try {
                while (true) {
                    Socket s = ss.accept();
                    clients.put(s, new DataOutputStream(new BufferedOutputStream(s.getOutputStream())));
                    daemon(() -> serve(s));
                }
            } catch (IOException closed) {
                // stop() closed the socket
            }
        });
    }

    private void serve(Socket s) {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()))) {
            while (true) {
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                DataInputStream d = new DataInputStream(new ByteArrayInputStream(b));
                boolean request = d.readByte() == 1;
                String id = d.readUTF();
                String uri = request ? d.readUTF() : null;
                int status = request ? 0 : d.readInt();
                Map<String, String> h = new LinkedHashMap<>();
                for (int n = d.readInt(); n > 0; n--) {
                    h.put(d.readUTF(), d.readUTF());
                }
                byte[] payload = new byte[d.readInt()];
                d.readFully(payload);
                Frame f = new Frame(id, uri, status, h, payload);
                received.add(f);
                if (verbose) {
                    System.out.println("< " + f);
                }
                if (request && !silenced.contains(uri)) {
                    answer(s, f);
                }
            }
        } catch (IOException gone) {
            clients.remove(s);
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void answer(Socket s, Frame f) throws IOException {
        Map<String, String> h = new LinkedHashMap<>();
        byte[] payload = null;
        int status = 200;
        if ("/reg/init".equals(f.uri())) {
            String dtoken = f.headers().get("dtoken");
            status = dtoken == null || dtoken.isEmpty() ? 401 : 200;
        } else if (f.headers().containsKey("token")) {
            if (token.equals(f.headers().get("token"))) {
                h.put("reg-uid", "uid-" + token);
                h.put("real-ip", s.getInetAddress().getHostAddress());
            } else {
                status = 401;
            }
        } else if (!"/!".equals(f.uri())) {
            payload = f.payload();
        }
        DataOutputStream out = clients.get(s);
        if (out != null) {
            send(out, frame(2, f.id(), null, status, h, payload));
        }
    }

    private static byte[] frame(int kind, String id, String uri, int status, Map<String, String> h, byte[] payload)
            throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeByte(kind);
        o.writeUTF(id);
        if (kind == 1) {
            o.writeUTF(uri);
        } else {
            o.writeInt(status);
        }
        o.writeInt(h.size());
        for (Map.Entry<String, String> e : h.entrySet()) {
            o.writeUTF(e.getKey());
            o.writeUTF(e.getValue());
        }
        o.writeInt(payload == null ? 0 : payload.length);
        if (payload != null) {
            o.write(payload);
        }
        return b.toByteArray();
    }

    private static void send(DataOutputStream out, byte[] f) throws IOException {
        synchronized (out) {
            out.writeInt(f.length);
            out.write(f);
            out.flush();
        }
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "connection-server");
        t.setDaemon(true);
        t.start();
        return t;
    }

    public static void main(String[] args) throws Exception {
        ConnectionServer s = start(Integer.parseInt(args[0]), args[1]);
        s.verbose = true;
        System.out.println("ConnectionServer on 127.0.0.1:" + s.port());
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+");
            if (w[0].equals("push") && w.length > 1) {
                Map<String, String> h = new LinkedHashMap<>();
                int i = 2;
                for (; i < w.length && w[i].contains("="); i++) {
                    h.put(w[i].substring(0, w[i].indexOf('=')), w[i].substring(w[i].indexOf('=') + 1));
                }
                String text = String.join(" ", Arrays.asList(w).subList(i, w.length));
                System.out.println("> push " + s.push(w[1], h, text.getBytes(StandardCharsets.UTF_8)));
            } else if (w[0].equals("silence") && w.length > 1) {
                s.silence(w[1]);
            } else if (w[0].equals("stop")) {
                s.stop();
            } else if (w[0].equals("restart")) {
                s.restart();
            }
        }
        Thread.currentThread().join(); // stdin closed (started in the background): keep serving
    }
}
