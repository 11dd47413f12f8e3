package com.bytedancehttpdns.httpdns;

import android.content.Context;

/**
 * What the service needs from its host app: a context, the account and its key for signing
 * requests, and the domains to resolve as soon as it starts.
 */
public interface IHttpDnsDepend {
    Context getContext();

    String getAppId();

    String getHttpdnsAccountID();

    String getHttpdnsSecretKey();

    boolean isTemporaryAuthentication();

    long getHttpdnsTemporaryKeyTimeStamp();

    String[] getPreloadDomains();
}
