package com.bytedancehttpdns.httpdns;

/**
 * Marks a receiver of a host's resolve result.
 */
public interface IHttpDnsCallback {
}
