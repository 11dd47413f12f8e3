/*
 * Resolves one host with the system resolver and caches the result as a HostRecord. A successful
 * lookup takes the record's TTL from the service's localDnsTtl, cancels the previous record's
 * message 11, and posts message 11 for the new record after that TTL. The task then may post
 * completion message 1, and finally drops the host from the cache's local pending set.
 */
package app.httpdns.doh;

import android.os.Bundle;
import android.os.Message;

import com.bytedancehttpdns.httpdns.HttpDns;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import app.httpdns.doh.support.Logger;
import app.httpdns.doh.support.ResolveHandler;

public class LocalDnsTask implements Callable {
    public final ResolveHandler handler;
    public final String host;
    public final DnsCache cache;

    public LocalDnsTask(String host, DnsCache cache, ResolveHandler handler) {
        this.host = host;
        this.cache = cache;
        this.handler = handler;
    }

    @Override
    public Object call() {
        Logger.log("veHttpDns", "Localdns resolve start for " + this.host);
        List<String> ipv4Addrs = new ArrayList<>();
        List<String> ipv6Addrs = new ArrayList<>();
        // These stay zero if the lookup fails, but only a successful lookup uses them.
        long startTs = 0L;
        long timeElapsed = 0L;

        try {
            startTs = HttpDns.getService().currentTimeMillis();
            InetAddress[] addresses = InetAddress.getAllByName(this.host);
            // Measures only the lookup, not the address sorting below.
            timeElapsed = HttpDns.getService().currentTimeMillis() - startTs;

            for (InetAddress address : addresses) {
                if (address instanceof Inet4Address) {
                    ipv4Addrs.add(address.getHostAddress());
                } else if (address instanceof Inet6Address) {
                    ipv6Addrs.add(address.getHostAddress());
                }
            }

            // Addresses of any other InetAddress subclass are ignored; an empty result stores
            // nothing and leaves the old record in place.
            if (ipv4Addrs.size() > 0 || ipv6Addrs.size() > 0) {
                HostRecord record = new HostRecord(this.host, HttpDns.getService().currentTimeMillis(), ipv4Addrs, ipv6Addrs,
                        HttpDns.getService().localDnsTtl.get(), timeElapsed, "");
                HostRecord oldRecord = this.cache.getRecord(this.host);
                if (oldRecord != null) {
                    // Only the old record's refresh is removed, so it cannot fire after the record
                    // has been replaced.
                    oldRecord.cancelRefresh();
                }

                Message msg = Message.obtain();
                msg.obj = record;
                msg.what = 11;
                record.attachHost(msg);
                // The delay is localDnsTtl seconds; for example, a TTL of 60 posts message 11
                // after 60000 ms.
                record.handler.sendMessageDelayed(msg, 1000L * HttpDns.getService().localDnsTtl.get());
                // Written straight into records, not through putRecord.
                this.cache.records.put(this.host, record);
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        Logger.log("veHttpDns", "Localdns resolve end for " + this.host);
        // The completion message 1 is posted unless local DNS completions are suppressed.
        if (!HttpDns.getService().suppressesLocalDnsCompletion()) {
            Message m = Message.obtain();
            m.obj = this;
            m.what = 1;
            Bundle b = new Bundle();
            b.putString("localdns_completed_host", this.host);
            m.setData(b);
            this.handler.sendMessage(m);
        }

        // Done last, so the host stays pending until the completion message has been sent.
        this.cache.localPendingHosts.remove(this.host);
        return null;
    }
}
