/*
 * Pairs a host's callback with the service time it was created and a cacheable flag. compareTo
 * orders by creation time, newest first.
 */
package app.httpdns.doh;

import com.bytedancehttpdns.httpdns.HttpDns;
import com.bytedancehttpdns.httpdns.IHttpDnsCallback;

import java.io.Serializable;

public class TimedCallback implements Serializable, Comparable {
    public final String host;
    public IHttpDnsCallback callback;
    public final long createdAt;
    public final boolean cacheable;

    public TimedCallback(String host, IHttpDnsCallback callback, boolean cacheable) {
        this.host = host;
        this.callback = callback;
        this.createdAt = HttpDns.getService().currentTimeMillis();
        this.cacheable = cacheable;
    }

    @Override
    public int compareTo(Object o) {
        long seq = ((TimedCallback)o).createdAt;
        // Example: with this at 200 and o at 100 it returns -1, so this sorts before o; equal
        // times return 0.
        return seq == this.createdAt ? 0 : (seq < this.createdAt ? -1 : 1);
    }
}
