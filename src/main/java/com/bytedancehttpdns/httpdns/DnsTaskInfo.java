package com.bytedancehttpdns.httpdns;

/**
 * What a resolve task reports about its queries.
 */
public class DnsTaskInfo {
    /**
     * One query: its address family, its HTTP status or error code and its duration in
     * milliseconds.
     */
    public static class QueryInfo {
        public Family family;
        public int code;
        public long durationMillis;

        public enum Family {
            IPV4, IPV6
        }
    }
}
