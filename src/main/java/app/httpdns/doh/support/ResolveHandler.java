package app.httpdns.doh.support;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bytedancehttpdns.httpdns.HttpDns;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import app.httpdns.doh.DnsConfig;
import app.httpdns.doh.ExpiryTimer;
import app.httpdns.doh.LocalDnsTask;

/**
 * The service's timed and completion messages: 1 and 3 (local and HTTP DNS resolution done) wake
 * the waiting callers; 11 refreshes a local record that is still current; 20 resets the main
 * servers' failure count; 21 drops a task's expired info; 30 runs the next svc_meta update.
 */
public class ResolveHandler extends Handler {
    private final HttpDns service;

    public ResolveHandler(Looper looper, HttpDns service) {
        super(looper);
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                service.onResolved(msg.getData().getString("localdns_completed_host"));
                break;
            case 3:
                ArrayList<String> hosts = msg.getData().getStringArrayList("httpdns_completed_hosts");
                for (String host : hosts) {
                    service.onResolved(host);
                }
                break;
            case 11:
                String host = msg.getData().getString("dnsrecord_host");
                if (service.cache.getRecord(host) == msg.obj && service.cache.localPendingHosts.add(host)) {
                    service.submit(new LocalDnsTask(host, service.cache, this));
                }
                break;
            case 20:
                ((DnsConfig) msg.obj).retryCount.set(0);
                break;
            case 21:
                ExpiryTimer timer = (ExpiryTimer) msg.obj;
                service.cache.expiryTimers.remove(timer.host, timer);
                break;
            case 30:
                service.submit((Callable<?>) msg.obj);
                break;
            default:
                break;
        }
    }
}
