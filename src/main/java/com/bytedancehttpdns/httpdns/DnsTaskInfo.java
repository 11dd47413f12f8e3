package com.bytedancehttpdns.httpdns;

/**
 * What a resolve task reports about its queries.
 */
public class DnsTaskInfo {
    /**
     * One query: its address family (a), its HTTP status or error code (b) and its duration in
     * milliseconds (c).
     */
    public static class bd_2 {
        public bd_3 a;
        public int b;
        public long c;

        public enum bd_3 {
            IPV4, IPV6
        }
    }
}
