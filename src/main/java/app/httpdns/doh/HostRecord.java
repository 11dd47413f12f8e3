/*
 * Holds one resolved host: its IPv4 and IPv6 address lists, TTL, creation time, lookup time and
 * client IP. Each record has its own ResolveHandler on the service's handler thread, and timer
 * messages are posted with the record as obj, so the cancel methods remove only this record's
 * messages.
 */
package app.httpdns.doh;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.bytedancehttpdns.httpdns.HttpDns;

import java.util.List;

import app.httpdns.doh.support.ResolveHandler;

public class HostRecord {
    public final String host;
    public final long createdAt;
    public final List<String> ipv4Addresses;
    public final List<String> ipv6Addresses;
    public final long ttl;
    public final Handler handler;
    public final long resolveDuration;
    public final String clientIp;

    public HostRecord(
            String host, long createdAt, List<String> ipv4Addresses,
            List<String> ipv6Addresses, int ttl, long resolveDuration, String clientIp) {
        this.host = host;
        this.createdAt = createdAt;
        this.ipv4Addresses = ipv4Addresses;
        this.ipv6Addresses = ipv6Addresses;
        this.ttl = ttl;
        this.resolveDuration = resolveDuration;
        this.clientIp = clientIp;
        // A new handler per record, bound to the shared looper, so all of its messages run on that
        // one thread.
        this.handler = new ResolveHandler(HttpDns.getService().handlerThread().getLooper(), HttpDns.getService());
    }

    /**
     * Removes pending messages 10, 12 and 13; message 11 is left for cancelRefresh.
     */
    public void cancelTimers() {
        if (this.handler.hasMessages(10, this)) {
            this.handler.removeMessages(10, this);
        }

        if (this.handler.hasMessages(12, this)) {
            this.handler.removeMessages(12, this);
        }

        if (this.handler.hasMessages(13, this)) {
            this.handler.removeMessages(13, this);
        }
    }

    public void cancelRefresh() {
        this.handler.removeMessages(11, this);
    }

    /**
     * Stores the host under "dnsrecord_host" in a new Bundle, which replaces any data already set
     * on msg.
     */
    public final void attachHost(Message msg) {
        Bundle b = new Bundle();
        b.putString("dnsrecord_host", this.host);
        msg.setData(b);
    }
}
