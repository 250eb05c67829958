/*
 * Turns a JSON domain list into a Domains object of named routes, and reads the IP lists and
 * sticky IP of the route named DomainNames.MAIN. parseDomains builds one DomainRoute for each
 * entry that has a name, drops empty strings from the IP arrays, and turns the relative expire
 * seconds into an absolute time in milliseconds. It returns null when no route was parsed or when
 * any error is thrown. The list getters scan for the first MAIN route and return a new empty list
 * for any missing piece.
 */
package com.selrovel.protocol.schedule;

import com.selrovel.protocol.log.Logger;
import com.selrovel.protocol.log.Logs;
import com.selrovel.protocol.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DomainParser {
    private static Logger log = Logs.getLogger();

    /**
     * Returns the ipList of the first route named MAIN. A null argument, null routes, no MAIN
     * route or a MAIN route with a null ipList each give a fresh empty list.
     */
    public static List<String> getRouteIps(Domains domains) {
        if(domains == null || domains.getRoutes() == null) {
            return new ArrayList<>();
        }
        for (Domains.DomainRoute route : domains.getRoutes()) {
            if (DomainNames.MAIN.equals(route.getName())) {
                return route.getIpList() == null ?
                        new ArrayList<String>() : route.getIpList();
            }
        }
        return new ArrayList<>();
    }

    /**
     * Same lookup as getRouteIps, but reads fastIps.
     */
    public static List<String> getRouteFastIps(Domains domains) {
        if (domains == null || domains.getRoutes() == null) {
            return new ArrayList<>();
        }
        for (Domains.DomainRoute route : domains.getRoutes()) {
            if (DomainNames.MAIN.equals(route.getName())) {
                return route.getFastIps() == null ?
                        new ArrayList<String>() : route.getFastIps();
            }
        }
        return new ArrayList<>();
    }

    /**
     * Returns null unless the first MAIN route has a non-empty sticky IP. The break stops at that
     * route even when its sticky IP is empty, so later MAIN routes are never consulted.
     */
    public static String getStickyIp(Domains domains) {
        String stickyIp = null;
        if(domains == null || domains.getRoutes() == null) {
            return stickyIp;
        }
        for (Domains.DomainRoute route : domains.getRoutes()) {
            if (DomainNames.MAIN.equals(route.getName())) {
                if (!StringUtils.isEmpty(route.getStickyIp())) {
                    stickyIp = route.getStickyIp();
                }
                break;
            }
        }
        return stickyIp;
    }

    /**
     * Catching Throwable means a null or malformed json string, or a non-object array element, is
     * logged along with the raw json and yields null.
     */
    public static Domains parseDomains(String json) {
        try {
            List<Domains.DomainRoute> routers = new ArrayList<Domains.DomainRoute>();
            JSONObject jObj = new JSONObject(json);
            if(!jObj.isNull("domainList")) {
                JSONArray domainList = jObj.getJSONArray("domainList");
                for(int i = 0; i < domainList.length(); i++) {
                    JSONObject item = domainList.getJSONObject(i);
                    // Entries whose name is missing or JSON null are skipped entirely, along with
                    // their IPs.
                    if(!item.isNull("name")) {
                        Domains.DomainRoute route = new Domains.DomainRoute();
                        route.setName(item.getString("name"));
                        if(!item.isNull("ipList")){
                            route.setIpList(parseStringArray(item.getJSONArray("ipList")));
                        }
                        if(!item.isNull("fastIps")) {
                            route.setFastIps(parseStringArray(item.getJSONArray("fastIps")));
                        }
                        if (!item.isNull("stickyIp")) {
                            String stickyIp = item.getString("stickyIp");
                            if (StringUtils.isNotEmpty(stickyIp)) {
                                route.setStickyIp(stickyIp);
                            }
                        }
                        if (!item.isNull("expire")) {
                            long expire = item.getLong("expire");
                            // expire is in seconds and is made absolute; for example, expire 300
                            // read when the clock is 1,000,000 ms gives an expire time of
                            // 1,300,000.
                            route.setExpireTime(System.currentTimeMillis() + (expire * 1000));
                        }
                        routers.add(route);
                    }
                }
            }
            // A document with no named entries returns null rather than an empty Domains, so
            // callers must check for null.
            if(routers.size() > 0) {
                Domains domains = new Domains();
                domains.setRoutes(routers);
                return domains;
            }
        } catch (Throwable e) {
            log.warn("[Aladdin] parse domain json error: " + json);
            log.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Keeps array order and duplicates, and drops only empty strings.
     */
    private static List<String> parseStringArray(JSONArray jsonArray) throws JSONException {
        List<String> results = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            String item = jsonArray.getString(i);
            if (StringUtils.isNotEmpty(item)) {
                results.add(item);
            }
        }
        return results;
    }
}
