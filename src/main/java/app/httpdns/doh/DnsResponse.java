package app.httpdns.doh;

import java.util.ArrayList;
import java.util.List;

public class DnsResponse {
    public String json = null;
    public int statusCode = 0;
    /**
     * Used in place of statusCode when statusCode is zero or negative.
     */
    public int errorCode = 0;
    public List<DnsResolver.DnsAnswer> records = new ArrayList<>();
}
