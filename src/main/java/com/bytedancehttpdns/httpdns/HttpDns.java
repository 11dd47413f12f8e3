package com.bytedancehttpdns.httpdns;

import android.content.Context;
import android.os.HandlerThread;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;

import app.httpdns.doh.DnsCache;
import app.httpdns.doh.DnsConfig;
import app.httpdns.doh.DnsResolveTask;
import app.httpdns.doh.HostRecord;
import app.httpdns.doh.LocalDnsTask;
import app.httpdns.doh.NetworkProbeTask;
import app.httpdns.doh.SvcMetaTask;
import app.httpdns.doh.support.Logger;
import app.httpdns.doh.support.ResolveHandler;

/**
 * The HTTP DNS service: resolves hosts through the HTTP DNS servers of DnsConfig, caches the
 * records for their TTL and falls back to the system resolver. Its timed work runs on its handler
 * thread, its requests on a worker pool.
 */
public class HttpDns {
    /** The service's handler on its handler thread (handlerThread()). */
    public static volatile ResolveHandler handler;
    private static volatile HttpDns service;

    public static HttpDns getService() {
        if (service == null) {
            synchronized (HttpDns.class) {
                if (service == null) {
                    service = new HttpDns();
                }
            }
        }
        return service;
    }

    public volatile IHttpDnsDepend depend;
    public volatile String appId;
    /** The TTL of local DNS records, in seconds. */
    public final AtomicInteger localDnsTtl = new AtomicInteger(60);
    /** Plain http instead of https for resolving. */
    public final AtomicBoolean plainHttp = new AtomicBoolean(false);
    /** The extended format: resolve with DNS over HTTPS. */
    public final AtomicBoolean extendedFormat = new AtomicBoolean(false);
    public final DnsCache cache = new DnsCache();

    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "veHttpDns-worker");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, CountDownLatch> waiters = new ConcurrentHashMap<>();
    private final AtomicBoolean started = new AtomicBoolean(false);
    private HandlerThread thread;

    private HttpDns() {
        handlerThread();
    }

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * The service's handler thread; started again (with a new handler) if it has ended.
     */
    public synchronized HandlerThread handlerThread() {
        if (thread == null || !thread.isAlive()) {
            thread = new HandlerThread("veHttpDns");
            thread.setDaemon(true);
            thread.start();
            handler = new ResolveHandler(thread.getLooper(), this);
        }
        return thread;
    }

    /**
     * Whether local DNS completions go unreported; this service reports every one.
     */
    public boolean suppressesLocalDnsCompletion() {
        return false;
    }

    public boolean isExtendedFormat() {
        return extendedFormat.get();
    }

    public void setHttpDnsDomainList(List<String> domains) {
        DnsConfig config = DnsConfig.getInstance();
        config.mainDomains.clear();
        config.mainDomains.addAll(domains);
        config.mainSource = DnsConfig.ConfigSource.USER;
    }

    public void setHttpDnsBackupDomainList(List<String> domains) {
        DnsConfig config = DnsConfig.getInstance();
        config.backupDomains.clear();
        config.backupDomains.addAll(domains);
        config.backupSource = DnsConfig.ConfigSource.USER;
    }

    /**
     * The first depend starts the background work: the persisted svc_meta is applied, then the
     * network probe, the svc_meta update and the preload of the depend's domains run.
     */
    public void setHttpDnsDepend(IHttpDnsDepend depend) {
        this.depend = depend;
        this.appId = depend.getAppId();
        if (!started.compareAndSet(false, true)) {
            return;
        }
        String saved = depend.getContext().getSharedPreferences("ss_vehttpdns_config", Context.MODE_PRIVATE)
                .getString("svc_meta", null);
        try {
            DnsConfig.getInstance().applyConfig(saved);
        } catch (JSONException e) {
            Logger.log("veHttpDns", "persisted svc_meta unreadable: " + e.getMessage());
        }
        submit(new NetworkProbeTask());
        submit(new SvcMetaTask());
        String[] preload = depend.getPreloadDomains();
        if (preload != null && preload.length > 0) {
            for (String host : preload) {
                cache.pendingHosts.add(host);
            }
            submit(new DnsResolveTask(TextUtils.join(",", preload), cache, handler));
        }
    }

    /**
     * Answers the host's record while within its TTL; else resolves it over HTTP DNS (when a depend
     * is set) and waits for that, then with the system resolver if HTTP DNS gave nothing.
     */
    public DnsResult getHttpDnsResultForHostSyncBlock(String host) {
        HostRecord record = validRecord(host);
        if (record == null && depend != null) {
            CountDownLatch latch = waiters.computeIfAbsent(host, h -> new CountDownLatch(1));
            if (cache.pendingHosts.add(host)) {
                submit(new DnsResolveTask(host, cache, handler));
            }
            try {
                latch.await(DnsConfig.getInstance().getTimeoutMillis(), TimeUnit.MILLISECONDS);
            } catch (InterruptedException ignored) {
            }
            record = validRecord(host);
        }
        if (record == null && cache.localPendingHosts.add(host)) {
            new LocalDnsTask(host, cache, handler).call();
            record = validRecord(host);
        }
        DnsResult result = new DnsResult();
        if (record != null) {
            result.ipv4List = record.ipv4Addresses;
            result.ipv6List = record.ipv6Addresses;
        }
        return result;
    }

    private HostRecord validRecord(String host) {
        HostRecord record = cache.getRecord(host);
        return record != null && currentTimeMillis() < record.createdAt + record.ttl * 1000L ? record : null;
    }

    /**
     * Wakes the callers waiting for the host (messages 1 and 3).
     */
    public void onResolved(String host) {
        CountDownLatch latch = waiters.remove(host);
        if (latch != null) {
            latch.countDown();
        }
    }

    public void submit(Callable<?> task) {
        executor.submit(task);
    }
}
