package com.bytedancehttpdns.httpdns;

import java.util.List;

/**
 * The addresses of one host, as the service resolved them; a list is null when there are none.
 */
public class DnsResult {
    public List<String> ipv4List;
    public List<String> ipv6List;

    @Override
    public String toString() {
        return "DnsResult{ipv4List=" + ipv4List + ", ipv6List=" + ipv6List + "}";
    }
}
