/*
 * Parsed routes of a route server answer are held as plain mutable beans. Domains lists
 * DomainRoute entries, each with a name, regular and fast address lists, a sticky ip and an
 * expiry; AladdinClient reads the expiry of the route named "main".
 */
package com.selrovel.protocol.schedule;

import java.util.List;

/** The routes of a route server answer (DomainParser.parseDomains). */
class Domains {

    /**
     * Null until setRoutes runs; AladdinClient iterates it directly, so it must be set before
     * query reads it.
     */
    private List<DomainRoute> routes;

    List<DomainRoute> getRoutes() {
        return routes;
    }

    void setRoutes(List<DomainRoute> routes) {
        this.routes = routes;
    }

    static class DomainRoute {
        private String name;
        private List<String> ipList;
        private List<String> fastIps;
        private String stickyIp;
        /** Absolute epoch ms; 0 when the answer gave none. */
        private long expireTime;

        String getName() {
            return name;
        }

        void setName(String name) {
            this.name = name;
        }

        List<String> getIpList() {
            return ipList;
        }

        void setIpList(List<String> ipList) {
            this.ipList = ipList;
        }

        List<String> getFastIps() {
            return fastIps;
        }

        void setFastIps(List<String> fastIps) {
            this.fastIps = fastIps;
        }

        String getStickyIp() {
            return stickyIp;
        }

        void setStickyIp(String stickyIp) {
            this.stickyIp = stickyIp;
        }

        long getExpireTime() {
            return expireTime;
        }

        void setExpireTime(long expireTime) {
            this.expireTime = expireTime;
        }
    }
}
