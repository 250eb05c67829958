/*
 * The route server's answer is fetched over HTTP and reduced to the main route's addresses. query
 * sends a GET with the given connect and read timeout, the user agent and an optional vhost
 * header, and rejects any status but 200. It then parses the UTF-8 body with DomainParser and
 * takes the expiry from the route named "main". The connection is disconnected on every path.
 */
package com.selrovel.protocol.schedule;

import com.selrovel.protocol.android.Extension;
import com.selrovel.protocol.util.IOUtils;
import com.selrovel.protocol.util.ProtocolUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Asks the route (vip) server for the connection servers: an HTTP GET whose JSON DomainParser reads. */
class AladdinClient {

    static VipServerResult query(URI vipServer, long timeout, Extension extension) throws IOException {
        HttpURLConnection http = (HttpURLConnection) vipServer.toURL().openConnection();
        try {
            // The long timeout is cast to int for both limits; 0 means no limit to
            // HttpURLConnection.
            http.setConnectTimeout((int) timeout);
            http.setReadTimeout((int) timeout);
            http.setRequestProperty("User-Agent", ProtocolUtils.getUserAgent());
            if (extension != null && extension.vhost() != null) {
                http.setRequestProperty("vhost", extension.vhost());
            }
            // getResponseCode makes the request; any status but 200 fails the query with an
            // IOException, as a null parse does below.
            if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("route server answered " + http.getResponseCode());
            }
            String json;
            try (InputStream in = http.getInputStream()) {
                json = new String(IOUtils.toByteArray(in), StandardCharsets.UTF_8);
            }
            Domains domains = DomainParser.parseDomains(json);
            if (domains == null) {
                throw new IOException("bad route answer: " + json);
            }
            // Stays 0 when no route is named "main"; only the first route with that name counts.
            long expireTime = 0;
            for (Domains.DomainRoute route : domains.getRoutes()) {
                if (DomainNames.MAIN.equals(route.getName())) {
                    expireTime = route.getExpireTime();
                    break;
                }
            }
            return new VipServerResult(DomainParser.getRouteIps(domains), DomainParser.getRouteFastIps(domains),
                    DomainParser.getStickyIp(domains), expireTime);
        } finally {
            http.disconnect();
        }
    }

    /** Null gives an empty list. */
    static List<VipAddress> toVipList(List<String> uris, long expireAt) {
        List<VipAddress> vips = new ArrayList<>();
        if (uris != null) {
            for (String uri : uris) {
                // URI.create throws IllegalArgumentException on a malformed string, so one bad
                // address fails the whole list.
                vips.add(new VipAddress(URI.create(uri), expireAt));
            }
        }
        return vips;
    }
}
