/*
 * Resolves a comma-separated host list through DnsResolver, writes each successful result into the
 * DnsCache as a HostRecord, and drops the hosts that got no addresses. pendingHosts starts with
 * every host and loses each one as it is stored, so whatever remains at the end is cleared from
 * the cache. allHosts keeps the full set for the expiry timers and for completion message 3. The
 * response is read either as per-family DnsAnswer records (extended format) or as JSON, depending
 * on the service setting captured when the task is created.
 */
package app.httpdns.doh;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.bytedancehttpdns.httpdns.DnsTaskInfo;
import com.bytedancehttpdns.httpdns.HttpDns;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.httpdns.doh.support.IpAddressUtils;
import app.httpdns.doh.support.Logger;
import app.httpdns.doh.support.ResolveHandler;
import org.minidns.record.Record;

public class DnsResolveTask implements Callable {
    public final ResolveHandler handler;
    public final String hostList;
    public final DnsCache cache;
    public final List<String> pendingHosts = new ArrayList<>();
    public final List<String> allHosts = new ArrayList<>();
    public boolean extendedFormat = false;

    public DnsResolveTask(String hostList, DnsCache cache, ResolveHandler handler) {
        this.hostList = hostList;
        this.cache = cache;
        this.handler = handler;
        // Read once here, so a later change to the service setting does not switch formats partway
        // through the task.
        this.extendedFormat = HttpDns.getService().isExtendedFormat();
    }

    @Override
    public Object call() {
        Logger.log("veHttpDns", "HttpDns resolve start for " + this.hostList);
        // "a.com,b.com" gives two entries in both lists, while the whole string is still sent as
        // one query.
        String[] hosts = this.hostList.split(",");
        for (String host : hosts) {
            this.pendingHosts.add(host);
            this.allHosts.add(host);
        }
        long startTime = System.currentTimeMillis();
        // A null response skips all parsing, which leaves every host pending, so each is cleared
        // below.
        DnsResponse response = DnsResolver.resolveWithFallback(DnsResolver.QueryType.RESOLVE, this.hostList, this.extendedFormat, HttpDns.getService().plainHttp.get());
        if (response != null) {
            long duration = System.currentTimeMillis() - startTime;
            try {
                if (this.extendedFormat) {
                    List<String> ipv4Addrs = new ArrayList<>();
                    List<String> ipv6Addrs = new ArrayList<>();
                    ArrayList<InetAddress> ips = new ArrayList<>();

                    // Addresses of both families from all answers are merged, then split again by
                    // their concrete class.
                    for (DnsResolver.DnsAnswer answer : response.records) {
                        ips.addAll(answer.addresses);
                    }

                    for (InetAddress ip : ips) {
                        if (ip instanceof Inet6Address) {
                            ipv6Addrs.add(ip.getHostAddress());
                        } else {
                            ipv4Addrs.add(ip.getHostAddress());
                        }
                    }

                    // In this format the record is keyed by the whole hostList, which is in
                    // pendingHosts only when it names a single host. For "a.com,b.com" nothing is
                    // stored here, and both hosts are cleared below.
                    if (this.pendingHosts.contains(this.hostList) && (ipv4Addrs.size() > 0 || ipv6Addrs.size() > 0)) {
                        long createdAt = HttpDns.getService().currentTimeMillis();
                        // The smallest TTL of all answers becomes the record's ttl
                        long minTtl = Long.MAX_VALUE;
                        for (DnsResolver.DnsAnswer answer : response.records) {
                            if (answer.minTtl != null && answer.minTtl < minTtl) {
                                minTtl = answer.minTtl;
                            }
                        }
                        // The record keeps only the smallest TTL over the answers; no client IP is
                        // known in this format.
                        HostRecord record = new HostRecord(this.hostList, createdAt, ipv4Addrs, ipv6Addrs, (int) minTtl, duration, "");
                        this.cache.putRecord(this.hostList, record);
                        this.cache.pendingHosts.remove(this.hostList);
                        this.pendingHosts.remove(this.hostList);
                    }
                } else if (!TextUtils.isEmpty(response.json)) {
                    JSONObject root = new JSONObject(response.json);
                    // With several hosts the JSON carries a "dns" array of per-host answers and
                    // one shared "cip"; with one host the root object itself is the answer.
                    if (this.pendingHosts.size() > 1) {
                        JSONArray answers = root.optJSONArray("dns");
                        if (answers != null) {
                            String cip = root.optString("cip");

                            for (int i = 0; i < answers.length(); ++i) {
                                this.handleAnswer(answers.optJSONObject(i), duration, cip);
                            }
                        }
                    } else {
                        this.handleAnswer(root, duration, "");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Hosts still pending got no usable addresses, so they lose their pending mark and any
        // cached entry.
        for (String host : this.pendingHosts) {
            this.cache.pendingHosts.remove(host);
            this.cache.clearHost(host);
        }
        // Per-family timing and status are collected only in extended format; otherwise this list
        // stays empty.
        ArrayList<DnsTaskInfo.QueryInfo> infos = new ArrayList<>();
        int statusCode = -1;
        if (response != null) {
            // Falls back to errorCode when statusCode <= 0. statusCode stays -1 when there was no
            // response.
            if ((statusCode = response.statusCode) <= 0) {
                statusCode = response.errorCode;
            }
            if (this.extendedFormat) {
                for (DnsResolver.DnsAnswer answer : response.records) {
                    DnsTaskInfo.QueryInfo dnsAddrInfo = new DnsTaskInfo.QueryInfo();
                    dnsAddrInfo.family = answer.queryType == Record.TYPE.A ? DnsTaskInfo.QueryInfo.Family.IPV4 : DnsTaskInfo.QueryInfo.Family.IPV6;
                    dnsAddrInfo.durationMillis = answer.durationMillis;
                    // As for the whole response, a non-positive statusCode gives way to errorCode.
                    dnsAddrInfo.code = answer.statusCode > 0 ? answer.statusCode : answer.errorCode;
                    infos.add(dnsAddrInfo);
                }
            }
        }

        // Runs for every host, resolved or not, so each gets a fresh timer carrying the same
        // status and query details.
        for (String host : this.allHosts) {
            // Replace any pending expiry timer of the host with a new one
            try {
                ExpiryTimer oldTimer = this.cache.getExpiryTimer(host);
                // The timer itself is the message object, so only the old timer's message 21 is
                // removed.
                if (oldTimer != null && oldTimer.handler.hasMessages(21, oldTimer)) {
                    oldTimer.handler.removeMessages(21, oldTimer);
                }
                ExpiryTimer timer = new ExpiryTimer(host, statusCode, infos);
                this.cache.expiryTimers.put(host, timer);
            } catch (Throwable ignored) {
            }
        }
        Logger.log("veHttpDns", "HttpDns resolve end for " + this.hostList);
        // The handler receives this task as obj and the full host list under
        // "httpdns_completed_hosts".
        Message msg = Message.obtain();
        msg.obj = this;
        msg.what = 3;
        Bundle b = new Bundle();
        b.putStringArrayList("httpdns_completed_hosts", (ArrayList<String>) this.allHosts);
        msg.setData(b);
        this.handler.sendMessage(msg);
        return null;
    }

    /**
     * Parses one per-host answer and drops any IP string that IpAddressUtils sees as neither IPv6
     * nor IPv4. An explicit clientIp wins over the answer's own "cip".
     */
    public final void handleAnswer(JSONObject answer, long timeElapsed, String clientIp) {
        if (answer != null) {
            String host = answer.optString("host");
            int ttl = answer.optInt("ttl");
            JSONArray ips = answer.optJSONArray("ips");
            List<String> ipv4Addrs = new ArrayList<>();
            List<String> ipv6Addrs = new ArrayList<>();
            if (ips != null) {
                for (int i = 0; i < ips.length(); ++i) {
                    String ip = ips.optString(i);
                    if (IpAddressUtils.isIpv6(ip)) {
                        ipv6Addrs.add(ip);
                    } else if (IpAddressUtils.isIpv4(ip)) {
                        ipv4Addrs.add(ip);
                    }
                }
            }
            if (TextUtils.isEmpty(clientIp)) {
                clientIp = answer.optString("cip");
            }
            // Only hosts still pending are stored, so if the same host appears twice, only its
            // first answer with addresses is kept. An answer with no addresses leaves the host
            // pending.
            if (this.pendingHosts.contains(host) && (ipv4Addrs.size() > 0 || ipv6Addrs.size() > 0)) {
                HostRecord record = new HostRecord(host, HttpDns.getService().currentTimeMillis(), ipv4Addrs, ipv6Addrs, ttl, timeElapsed, clientIp);
                this.cache.putRecord(host, record);
                this.cache.pendingHosts.remove(host);
                this.pendingHosts.remove(host);
            }
        }
    }
}
