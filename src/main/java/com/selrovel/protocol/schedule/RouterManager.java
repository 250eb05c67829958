/*
 * Chooses the address (vip) to connect to from per-network route entries, an ordered history list
 * and a sticky address. getVip prefers stickyVip, then the entry for the current network name
 * through selectVip, and otherwise the head of vipHistory. Missing or expired entries call
 * loadFromServer, which runs AladdinClient.query on the io executor under routeLock and hands the
 * result to addNewRouters; that method stores an EdgeItem for the network and persists state
 * through saveEdgeItems. promoteVip and onVipFailed reorder the history and count failures per
 * URI. loadEdgeItems restores persisted state and belongs before the first getVip, since
 * edgeItemMap, vipHistory and stickyVip are shared between caller threads and executor tasks.
 */
package com.selrovel.protocol.schedule;

import android.os.SystemClock;

import com.selrovel.protocol.Config;
import com.selrovel.protocol.android.Extension;
import com.selrovel.protocol.log.LogScheduler;
import com.selrovel.protocol.log.Logger;
import com.selrovel.protocol.log.Logs;
import com.selrovel.protocol.network.NetworkStatus.NetworkState;
import com.selrovel.protocol.network.NetworkStatus.NetworkType;
import com.selrovel.protocol.thread.Executor;
import com.selrovel.protocol.util.ProtocolUtils;
import com.selrovel.protocol.util.StringUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

public class RouterManager {

    /**
     * Receives the server URI string each time a query is actually made, just before the query
     * runs.
     */
    public static interface RouteListener {
        public void onVipServerUrl(String url);
    }
    private Logger log = Logs.getLogger();

    /** vip地址history列表 */
    private LinkedList<VipAddress> vipHistory;
    private Executor ioExecutor;
    /** 各地址的失败次数 */
    private Map<URI, AtomicInteger> failureCounts;
    private Extension extension;
    private RouteListener listener;
    /**
     * While non-null, getVip returns this ahead of every other source; it is set from persisted or
     * server data and cleared by clear() or by a server result without a sticky IP.
     */
    private VipAddress stickyVip;

    /** 各网络名称对应的路由信息 */
    private Map<String, EdgeItem> edgeItemMap = new ConcurrentHashMap<>();
    /**
     * Serializes lookup tasks so two queued tasks never query the server at the same time.
     */
    private final ReentrantLock routeLock = new ReentrantLock();
    /**
     * elapsedRealtime of the last successful query; while it is 0, the measured interval is the
     * time since boot.
     */
    private AtomicLong lastAladdinTime = new AtomicLong(0);

    public RouterManager(Executor ioExecutor, Extension extension) {
        this.ioExecutor = ioExecutor;
        this.vipHistory = new LinkedList<VipAddress>();
        this.extension = extension;
        failureCounts = new ConcurrentHashMap<URI, AtomicInteger>();
    }

    /**
     * With nothing persisted, falls back to a newline-separated host list saved under "sc_h" with
     * expiry "sc_e". Otherwise the first saved item supplies the sticky address and history, fast
     * IPs before ip nodes, and every named item is loaded into edgeItemMap.
     */
    public void loadEdgeItems() throws IOException {
        EdgeItems edgeItems = ProtocolUtils.loadEdges();
        if (edgeItems == null) {
            String stickHost = ProtocolUtils.getString("sc_h");
            if (stickHost != null) {
                long expireTime = ProtocolUtils.getLong("sc_e");
                // Replaces the history wholesale; blank and repeated lines are dropped by
                // parseVipList.
                this.vipHistory = new LinkedList<>(parseVipList(new ByteArrayInputStream(stickHost.getBytes()), expireTime));
            }
        } else {
            List<EdgeItem> edgeItemList = edgeItems.items;
            if (edgeItemList != null && edgeItemList.size() > 0) {
                EdgeItem lastItem = edgeItemList.get(0);
                if (StringUtils.isNotEmpty(lastItem.stickyIp)) {
                    stickyVip = new VipAddress(URI.create(lastItem.stickyIp), lastItem.expireTime);
                    log.info("[RouterManager] init, sticky vip " + stickyVip);
                }
                LinkedList<VipAddress> localList = new LinkedList<>();
                if (lastItem.fastIps != null && lastItem.fastIps.size() > 0) {
                    for (String fastNode : lastItem.fastIps) {
                        VipAddress vip = new VipAddress(URI.create(fastNode), lastItem.expireTime);
                        localList.add(vip);
                        log.info("[RouterManager] init, fast node vip " + vip);
                    }
                }
                if (lastItem.ipNodes != null && lastItem.ipNodes.size() > 0) {
                    for (String ipNode : lastItem.ipNodes) {
                        VipAddress vip = new VipAddress(URI.create(ipNode), lastItem.expireTime);
                        localList.add(vip);
                        log.info("[RouterManager] init, ip node vip " + vip);
                    }
                }
                // History is replaced only when at least one address was found, so an item without
                // IPs keeps the current list.
                if (localList.size() > 0) {
                    vipHistory = localList;
                }

                for (EdgeItem item : edgeItemList)  {
                    if (item.name != null) {
                        edgeItemMap.put(item.name, item);
                        log.info("[RouterManager] init, init " + item.name + " done");
                    }
                }
            }
        }
    }


    public void setListener(RouteListener listener) {
        this.listener = listener;
    }

    /**
     * May block for up to Config.ALADDIN_TIMEOUT ms when selectVip triggers a synchronous refresh,
     * and can return null when no source has an address.
     */
    public VipAddress getVip() {
        // 获得当前网络状态
        NetworkState state = ProtocolUtils.getNetworkState(null);
        String netName = state.name;
        VipAddress vip = null;

        if (stickyVip != null) {
            vip = stickyVip;
        } else {
            if (!StringUtils.isEmpty(netName) && state.type != NetworkType.NONE) {
                vip = selectVip(netName);
            } else { // 0、如果当前网络名称为空或没有网络, 使用历史地址
                vip = takeHistoryVip();
            }
        }

        return vip;
    }

    /**
     * With no entry for the network, the history head is returned and the refresh is async; only
     * an empty history forces a sync refresh and a re-read of the map. With an entry, its address
     * is used and a refresh starts when that address is missing or expired, synchronously only
     * when the address is null.
     */
    private VipAddress selectVip(String netName) {
        VipAddress vip = null;
        EdgeItem edgeItem;
        // 1、如果当前网络名称存在, 用网络名称到routes去获取vip
        edgeItem = edgeItemMap.get(netName);
        if (edgeItem == null) {
            vip = takeHistoryVip();
            loadFromServer(vip == null);
            if (vip == null) {
                edgeItem = edgeItemMap.get(netName);
                if (edgeItem != null) {
                    vip = toVip(edgeItem);
                    // An expired entry is still returned once but is removed, so the next call
                    // finds no entry and refreshes again.
                    if ((edgeItem.expireTime - System.currentTimeMillis()) <= 0) {
                        edgeItemMap.remove(netName);
                    }
                }
            }
        } else { // 2、如果根据网络名称查到到routes中存在
            vip = toVip(edgeItem);
            Long expireTime = edgeItem.expireTime;
            // 3、但是取不到vip或者这个网络的过期时间已过
            if (vip == null || expireTime == null || ((expireTime - System.currentTimeMillis()) <= 0)) {
                loadFromServer(vip == null);
                log.info("[RouterManager] reverseGetVip vip " + vip + " expired");
            }
        }
        return vip;
    }

    /**
     * An empty vip string gives null; a malformed one makes URI.create throw
     * IllegalArgumentException.
     */
    private VipAddress toVip(EdgeItem edgeItem) {
        String vipString = edgeItem.getVipString();
        return StringUtils.isNotEmpty(vipString) ? new VipAddress(URI.create(vipString), edgeItem.expireTime) : null;
    }

    /**
     * 从历史入口列表中取头部的记录，并根据情况决定是否从历史入口列表中删除
     *
     * @return 历史入口地址，列表为空时为null
     */
    private synchronized VipAddress takeHistoryVip() {
        // An expired head is still returned, and it is dropped only when another address remains,
        // so the last address is never removed. For example, [A(expired), B] returns A and leaves
        // [B].
        VipAddress vip = null;
        if (!vipHistory.isEmpty()) {
            vip = vipHistory.get(0);
            if (vip.isExpired()) {
                if (vipHistory.size() > 1) {
                    vipHistory.remove(0);
                }
            }
        }
        return vip;
    }

    /**
     * Swallows every Exception from askAladdinServer, including an interrupt during the
     * synchronous wait.
     */
    public void loadFromServer(boolean sync) {
        try {
            if (sync) {
                log.info("[RouterManager] loadFromServer post sync ask aladdin task");
            } else {
                log.info("[RouterManager] loadFromServer post async ask aladdin task");
            }

            askAladdinServer(sync);
        } catch (Exception e) {
            log.error("[RouteManager] loadFromServer failed to lookup lws uri", e);
        }
    }

    /**
     * With sync set, the caller waits at most ALADDIN_TIMEOUT ms on the latch and then returns
     * whether or not the task has finished.
     */
    public void askAladdinServer(final boolean sync) throws Exception {
        final CountDownLatch latch = new CountDownLatch(1);
        ioExecutor.execute(new Executor.Task("lookup", 0, true) {
            public void run() {
                try {
                    routeLock.lock();
                    long lastAladdinTs = lastAladdinTime.get();
                    long currentElapse = SystemClock.elapsedRealtime();
                    // For example, a last query at 10,000 ms and a current time of 70,000 ms give
                    // an interval of 60,000, which is then compared with Config.ALADDIN_INTERVAL.
                    long interval = currentElapse  - lastAladdinTs;
                    boolean hasRouting = hasRouting();
                    // The server is queried when the caller insists, when enough time has passed,
                    // or when the current network has no entry; otherwise the task does nothing.
                    if ((sync || interval >= Config.ALADDIN_INTERVAL || !hasRouting)) {
                        URI localVipServer = extension.vipServerUri();
                        if (listener != null) {
                            listener.onVipServerUrl(localVipServer.toString());
                        }
                        log.info("[RouterManager] askAladdinServer url " + localVipServer + ", sync " + sync + ", interval " + interval + ", hasRouting " + hasRouting);
                        VipServerResult result = AladdinClient.query(localVipServer, Config.ALADDIN_TIMEOUT, extension);
                        log.info("[RouterManager] askAladdinServer result vip " + result.getVips() + " fast vip " + result.getFastVips());
                        // Recorded only after a successful query, so a failed query leaves the
                        // next call free to retry at once.
                        lastAladdinTime.set(currentElapse);
                        addNewRouters(result);
                        latch.countDown();
                    } else {
                        log.info("[RouterManager] askAladdinServer interval %s(ms) less than %s(ms)",
                                interval, Config.ALADDIN_INTERVAL);
                        return;
                    }
                } catch (Throwable e) {
                    // Counting down on failure as well releases a sync caller without waiting for
                    // the full timeout.
                    latch.countDown();
                    log.error("[RouterManager] askAladdinServer load from server error", e);
                    NetworkState state = ProtocolUtils.getNetworkState(null);
                    // Failures are reported only while some network is present.
                    if (NetworkType.NONE != state.type) {
                        LogScheduler.report("route", null, e);
                    }
                } finally {
                    routeLock.unlock();
                }
            }
        });
        if (sync) {
            latch.await(Config.ALADDIN_TIMEOUT, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Looks up the entry for the current network name and logs every stored entry when it is
     * absent.
     */
    public boolean hasRouting() {
        String name = ProtocolUtils.getNetworkState(null).name;
        boolean hasRouting = edgeItemMap.get(name) != null;
        if (!hasRouting) {
            log.error("[RouterManager] %s hasRouting false, allEdges %s", name, edgeItemMap);
        }
        return hasRouting;
    }

    /**
     * Ignored when the result has no vips. The entry is stored under the current network even when
     * it is already expired. History is seeded only when it is empty and the result is unexpired,
     * and the sticky address is then set or cleared to match the result.
     */
    private synchronized void addNewRouters(VipServerResult result) {
        NetworkState state = ProtocolUtils.getNetworkState(null);
        long loginTime = System.currentTimeMillis();
        if (result.getVips() != null && !result.getVips().isEmpty()) {
            EdgeItem item = new EdgeItem();
            item.name = state.name;
            item.ipNodes = result.getVips();
            item.fastIps = result.getFastVips();
            item.stickyIp = result.getStickyIp();
            item.expireTime = result.getExpireTime();
            item.loginTime = loginTime;
            edgeItemMap.put(state.name, item);
            // The result counts as expired when its expire time is at or before loginTime.
            boolean isExpire = (result.getExpireTime() - loginTime <= 0);
            log.info("[RouterManager] addNewRouters %s, expire at %s, isExpire %s", state.name, result.getExpireTime(), isExpire);
            if (vipHistory.isEmpty() && !isExpire) {
                if (stickyVip == null && result.getStickyIp() != null) {
                    stickyVip = new VipAddress(URI.create(result.getStickyIp()), result.getExpireTime());
                } else if (stickyVip != null && result.getStickyIp() == null) {
                    stickyVip = null;
                }
                // Both calls override, so a non-empty fast list replaces the vips just merged; an
                // empty fast list makes the second call return early, leaving the vips as the
                // history.
                mergeHistory(AladdinClient.toVipList(result.getVips(), result.getExpireTime()), true, true);
                mergeHistory(AladdinClient.toVipList(result.getFastVips(), result.getExpireTime()), true, true);
            }
            if (isExpire) {
                log.info("[RouterManager] addNewRouters %s expired, clear all history ips", state.name);
                vipHistory.clear();
            } else {
                saveEdgeItems();
            }
        }
    }

    /**
     * Acts only when the current network has an entry. The URI moves to the front of the history
     * only if it is already in it, its failure count is reset, and state is persisted unless it
     * was already the head; matching relies on VipAddress.equals.
     */
    public void promoteVip(URI uri) {
        String name = ProtocolUtils.getNetworkState(null).name;
        if (edgeItemMap.containsKey(name)) {
            VipAddress vip = new VipAddress(uri, 0);
            boolean needCache = true;
            VipAddress firstVip = null;
            if (vipHistory != null && vipHistory.size() > 0) {
                firstVip = vipHistory.get(0);
            }
            if (firstVip != null && firstVip.equals(vip)) {
                needCache = false;
            }
            mergeHistory(Arrays.asList(vip), true, false);
            if (failureCounts.containsKey(uri)) {
                failureCounts.get(uri).set(0);
            }
            if (needCache) {
                saveEdgeItems();
            }
        }
    }

    /**
     * Does nothing without a network; otherwise counts the failure and moves the URI to the end of
     * the history if it is present.
     */
    public void onVipFailed(URI uri) {
        NetworkState state = ProtocolUtils.getNetworkState(null);
        if (!state.type.equals(NetworkType.NONE)) {
            recordFailure(uri);

            VipAddress vip = new VipAddress(uri, 0);
            if (vipHistory.indexOf(vip) >= 0) {
                mergeHistory(Arrays.asList(vip), false, false);
            }
        }
    }

    /**
     * Leaves failureCounts, lastAladdinTime and the persisted store untouched.
     */
    public void clear() {
        edgeItemMap.clear();
        stickyVip = null;
        vipHistory = new LinkedList<>();
    }

    /**
     * The addresses move to the front only when every one of them is already in the history;
     * otherwise the call is ignored.
     */
    public void addVips(List<VipAddress> vips) {
        mergeHistory(vips, true, false);
    }

    /**
     * Failures 1 and 2 for a URI set it as the network entry's sticky IP. From the third failure
     * on, it is recorded as failed, and the entry is dropped once isExpired reports true.
     */
    private void recordFailure(URI uri) {
        AtomicInteger counter = failureCounts.get(uri);
        if (counter == null) {
            counter = new AtomicInteger();
            failureCounts.put(uri, counter);
        }
        int count = counter.incrementAndGet();

        String netName = ProtocolUtils.getNetworkState(null).name;
        EdgeItem item = edgeItemMap.get(netName);
        if (item != null) {
            if (count < 3) {
                item.setStickyIp(uri.toString());
            } else {
                item.addFailedIp(uri.toString());
                if (item.isExpired()) {
                    edgeItemMap.remove(netName);
                }
            }
        }
    }


    /**
     * 按一定的策略合并历史入口列表。规则是：
     * 如果请求设置了override标记，则历史入口列表会被新入口列表覆盖
     * 否则新列表中的入口须都已在历史入口列表中，否则不合并；按first标记把这些入口移到历史入口列表的最前端，否则移到末尾
     * 返回的记录去重，且最多不超过4条。
     *
     * @param vips     要合并的入口列表
     * @param first    是否插到最前段
     * @param override 是否用新列表覆盖历史入口列表
     */
    private synchronized void mergeHistory(List<VipAddress> vips, boolean first, boolean override) {
        // Null or empty input leaves the history unchanged.
        if (vips == null || vips.isEmpty()) {
            return;
        }

        LinkedList<VipAddress> localHistory;
        // The override path copies vips as given, without removing duplicates or applying the
        // four-entry cap.
        if (override) {
            localHistory = new LinkedList<VipAddress>(vips);
        } else {
            localHistory = vipHistory;

            if (localHistory.containsAll(vips)) {
                LinkedList<VipAddress> copiedHisList = new LinkedList<>(localHistory);
                for (VipAddress vip : vips) {
                    int i = copiedHisList.indexOf(vip);
                    // Removes every copy of the address, not just the first, before reinserting it
                    // once.
                    while (i != -1) {
                        copiedHisList.remove(i);
                        i = copiedHisList.indexOf(vip);
                    }
                    // Each address is inserted in turn, so with first the last input ends up in
                    // front: merging [A, B] into [C, A, B] gives [B, A, C].
                    if (first) {
                        copiedHisList.addFirst(vip);
                    } else {
                        copiedHisList.addLast(vip);
                    }
                }

                // The cap keeps the four front entries and drops the tail.
                if (copiedHisList.size() > 4) {
                    copiedHisList = new LinkedList<VipAddress>(copiedHisList.subList(0, 4));
                }

                localHistory = copiedHisList;
            } else {
                return;
            }
        }

        // The history is never replaced by an empty list.
        if (!localHistory.isEmpty()) {
            vipHistory = localHistory;
        }
    }

    /**
     * Keeps trimmed, non-empty lines once each, in order of first appearance, and reads them with
     * the platform default charset.
     */
    private List<VipAddress> parseVipList(InputStream is, long expireTime) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        List<String> set = new ArrayList<>();
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (!StringUtils.isEmpty(line) && !set.contains(line)) {
                set.add(line);
            }
        }
        return AladdinClient.toVipList(new ArrayList<String>(set), expireTime);
    }

    /**
     * Does nothing when there are no entries. Entries are sorted by EdgeItem's natural order and
     * only the first 10 are kept, with the map rebuilt to match. The head is built from up to four
     * history addresses plus the sticky address, and falls back to the first sorted entry when the
     * history is empty.
     */
    public void saveEdgeItems() {
        if (edgeItemMap.size() > 0) {
            List<EdgeItem> itemList = new ArrayList<>(edgeItemMap.values());
            Collections.sort(itemList);
            if (itemList.size() > 10) {
                itemList = itemList.subList(0, 10);
                Map<String, EdgeItem> localEdgesMapping = new ConcurrentHashMap<>();
                for (EdgeItem item : itemList) {
                    localEdgesMapping.put(item.name, item);
                }
                edgeItemMap = localEdgesMapping;
            }

            EdgeItems edgeItems = new EdgeItems();
            if (vipHistory != null && vipHistory.size() > 0) {
                EdgeItem edgeItem = new EdgeItem();
                if (stickyVip != null) {
                    edgeItem.stickyIp = stickyVip.getUri().toString();
                }
                List<String> ipNodes = new ArrayList<>();
                for (int i = 0; i < vipHistory.size() && i <= 3; i++) {// 最多缓存四条
                    VipAddress vip = vipHistory.get(i);
                    ipNodes.add(vip.getUri().toString());
                    // Overwritten on each pass, so the head carries the expire time of the last
                    // address copied.
                    edgeItem.expireTime = vip.getExpireTime();
                    edgeItem.loginTime = 0L;
                }
                edgeItem.ipNodes = ipNodes;
                edgeItems.head = edgeItem;
            }
            if (edgeItems.head == null) {
                edgeItems.head = itemList.get(0);
            }
            edgeItems.items = itemList;
            ProtocolUtils.saveEdges(edgeItems);
        }
    }
}
