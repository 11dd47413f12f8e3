package app.httpdns.doh;

import java.util.ArrayList;
import java.util.List;

public class DnsResponse {
    public String json = null;
    public int ttl = 0;
    /**
     * Used in place of ttl when ttl is zero or negative.
     */
    public int defaultTtl = 0;
    public List<DnsResolver.DnsAnswer> records = new ArrayList<>();
}
