// Replacement of the protocol client's route (vip) server, which can't be had here; a plain JDK
// program for the tests and the README example. Any GET on 127.0.0.1:PORT answers the domainList
// JSON that DomainParser.parseDomains reads: one route "main" whose ipList names the connection
// server, with a fast ip and an expiry in seconds.
// Run: java stubs/server/stubserver/RouteServer.java PORT tcp://127.0.0.1:CONNPORT [FASTIP] [EXPIRE]
// (FASTIP defaults to the connection server's address, EXPIRE to 3600; PORT 0 picks a free port.)
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class RouteServer {
    private final HttpServer http;

    private RouteServer(HttpServer http) {
        this.http = http;
    }

    public static RouteServer start(int port, String connectionUri, String fastIp, long expireSeconds) throws IOException {
        byte[] json = ("{\"domainList\":[{\"name\":\"main\",\"ipList\":[\"" + connectionUri + "\"],\"fastIps\":[\""
                + fastIp + "\"],\"expire\":" + expireSeconds + "}]}").getBytes(StandardCharsets.UTF_8);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", ex -> {
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, json.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(json);
            }
        });
        http.start();
        return new RouteServer(http);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        String conn = args[1];
        RouteServer s = start(Integer.parseInt(args[0]), conn, args.length > 2 ? args[2] : conn,
                args.length > 3 ? Long.parseLong(args[3]) : 3600);
        System.out.println("RouteServer on 127.0.0.1:" + s.port() + " -> " + conn);
    }
}
