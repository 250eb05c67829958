package com.selrovel.protocol.schedule;

import com.selrovel.protocol.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/** The routing of one network (by name), saved as JSON through ProtocolUtils.saveEdges. */
public class EdgeItem implements Comparable<EdgeItem> {

    public String name;
    public List<String> ipNodes;
    public List<String> fastIps;
    public String stickyIp;
    /** Absolute epoch ms. */
    public Long expireTime;
    public Long loginTime;
    /** Addresses that failed too often; kept in memory only. */
    private final List<String> failedIps = new ArrayList<>();

    /** The address to use now: the sticky ip, else the first fast ip, then ip node, that has not failed; null when none. */
    synchronized String getVipString() {
        if (StringUtils.isNotEmpty(stickyIp) && !failedIps.contains(stickyIp)) {
            return stickyIp;
        }
        List<String> all = new ArrayList<>();
        if (fastIps != null) {
            all.addAll(fastIps);
        }
        if (ipNodes != null) {
            all.addAll(ipNodes);
        }
        for (String ip : all) {
            if (StringUtils.isNotEmpty(ip) && !failedIps.contains(ip)) {
                return ip;
            }
        }
        return null;
    }

    void setStickyIp(String ip) {
        stickyIp = ip;
    }

    synchronized void addFailedIp(String ip) {
        if (!failedIps.contains(ip)) {
            failedIps.add(ip);
        }
    }

    boolean isExpired() {
        return expireTime == null || expireTime <= System.currentTimeMillis();
    }

    /** Newest login first. */
    @Override
    public int compareTo(EdgeItem o) {
        long a = loginTime == null ? 0 : loginTime;
        long b = o.loginTime == null ? 0 : o.loginTime;
        return Long.compare(b, a);
    }
}
