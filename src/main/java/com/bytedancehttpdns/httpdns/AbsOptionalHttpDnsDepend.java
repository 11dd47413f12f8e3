package com.bytedancehttpdns.httpdns;

import java.util.List;
import java.util.Map;

/**
 * A depend that may also add headers and query parameters to resolve requests; null adds none.
 */
public abstract class AbsOptionalHttpDnsDepend implements IHttpDnsDepend {
    public Map<String, List<String>> getExtraHeaders() {
        return null;
    }

    public Map<String, List<String>> getExtraQueryParams() {
        return null;
    }
}
