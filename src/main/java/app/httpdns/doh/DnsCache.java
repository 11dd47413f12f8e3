package app.httpdns.doh;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The service's records by host, the hosts whose HTTP DNS or local resolution is under way, and
 * the info timers of the last resolve of each host.
 */
public class DnsCache {
    public final Map<String, HostRecord> records = new ConcurrentHashMap<>();
    public final Set<String> pendingHosts = ConcurrentHashMap.newKeySet();
    public final Set<String> localPendingHosts = ConcurrentHashMap.newKeySet();
    public final Map<String, ExpiryTimer> expiryTimers = new ConcurrentHashMap<>();

    /**
     * A replaced record's timers are cancelled with it.
     */
    public void putRecord(String host, HostRecord record) {
        cancel(records.put(host, record));
    }

    public HostRecord getRecord(String host) {
        return records.get(host);
    }

    public void clearHost(String host) {
        cancel(records.remove(host));
    }

    public ExpiryTimer getExpiryTimer(String host) {
        return expiryTimers.get(host);
    }

    private static void cancel(HostRecord old) {
        if (old != null) {
            old.cancelTimers();
            old.cancelRefresh();
        }
    }
}
