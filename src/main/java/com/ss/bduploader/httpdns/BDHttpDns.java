/*
 * Configures the shared HttpDns service from cached upload cloud-control settings and answers its
 * IHttpDnsDepend callbacks. init must run first: it keeps the application context, requires a
 * cached cloud-control response with a non-empty server IP and backup domain, then registers both
 * lists and this object with the service. parseHost then resolves one host through the service and
 * returns a single address. The account and key callbacks re-read the cache on every call, so they
 * follow whatever response is cached at that moment.
 */
package com.ss.bduploader.httpdns;

import android.content.Context;
import android.os.SystemClock;

import com.bytedancehttpdns.httpdns.DnsResult;
import com.bytedancehttpdns.httpdns.HttpDns;
import com.bytedancehttpdns.httpdns.IHttpDnsDepend;
import com.ss.bduploader.BDUploadLog;
import com.ss.bduploader.BDUploadUtil;
import com.ss.bduploader.cloudcontrol.UploadCloudControlCache;
import com.ss.bduploader.cloudcontrol.UploadCloudControlResp;

import java.util.ArrayList;
import java.util.List;

public class BDHttpDns implements IHttpDnsDepend {
    /**
     * Cached settings are used only when the response message equals this case-insensitively, so
     * "ok" also passes.
     */
    private static final String OK = "OK";
    private static final String TAG = "BytedanceHttpDns";

    /**
     * Eagerly created singleton; the private constructor makes getInstance the only way to reach
     * it.
     */
    private static final BDHttpDns instance = new BDHttpDns();

    public static BDHttpDns getInstance() {
        return instance;
    }
    private BDHttpDns(){}
    private Context mContext;
    /**
     * Set only after every init check passes, so an init that bailed out on missing cache or
     * settings can be retried by calling init again.
     */
    private boolean mHasInit;
    public synchronized void init(Context context){
        // Only the first non-null context is kept, as its application context; later contexts are
        // ignored.
        if(mContext == null && context != null){
            mContext = context.getApplicationContext();
        }
        // Reached with a null mContext only when both the stored and the given context are null.
        if(mContext == null && context == null){
            return;
        }
        UploadCloudControlResp uploadCloudControlResp = UploadCloudControlCache.getUploadCloudControlResp();
        if(uploadCloudControlResp == null){
            BDUploadLog.d(TAG,"init, UploadCloudControlResp is null");
            return;
        }
        // Runs on every call that finds a cached response, including repeat calls after a
        // successful init, because it comes before the mHasInit guard.
        BDUploadUtil.initInternal(new StringBuffer());
        if(mHasInit){
            BDUploadLog.d(TAG,"has init");
            return;
        }

        // An empty string here means the response message was not OK or some link of the settings
        // chain was null.
        String httpDnsIp = getHttpDnsIpFromCache();
        if(httpDnsIp.isEmpty()){
            BDUploadLog.d(TAG,"init, httpDnsIp is empty");
            return;
        }
        String backupDomain = getBackupDomainFromCache();
        if(backupDomain.isEmpty()){
            BDUploadLog.d(TAG,"init, backupDomain is empty");
            return;
        }
        BDUploadLog.d(TAG,"init");
        // Each list passed to the service holds exactly one entry from the cache.
        List<String> ips = new ArrayList<>();
        ips.add(httpDnsIp);
        HttpDns.getService().setHttpDnsDomainList(ips);
        List<String> backupDomains = new ArrayList<>();
        backupDomains.add(backupDomain);
        HttpDns.getService().setHttpDnsBackupDomainList(backupDomains);
        // Registered last, after both domain lists are set.
        HttpDns.getService().setHttpDnsDepend(this);
        BDUploadLog.d(TAG,"init finish");
        mHasInit = true;
    }
    private String getBackupDomainFromCache(){
        UploadCloudControlResp uploadCloudControlResp = UploadCloudControlCache.getUploadCloudControlResp();
        // Walks the settings chain link by link and falls back to "" instead of null when any link
        // is missing.
        if (uploadCloudControlResp != null && OK.equalsIgnoreCase(uploadCloudControlResp.getMsg())
                && uploadCloudControlResp.getData() != null
                &&uploadCloudControlResp.getData().getCustomSettings() != null
                && uploadCloudControlResp.getData().getCustomSettings().getUploadHttpDnsSettings() != null
                && uploadCloudControlResp.getData().getCustomSettings().getUploadHttpDnsSettings().getHttpdnsBackupDomain() !=null ) {
            return  uploadCloudControlResp.getData().getCustomSettings().getUploadHttpDnsSettings().getHttpdnsBackupDomain();
        }
        return "";
    }
    private String getHttpDnsIpFromCache(){
        UploadCloudControlResp uploadCloudControlResp = UploadCloudControlCache.getUploadCloudControlResp();
        if (uploadCloudControlResp != null && OK.equalsIgnoreCase(uploadCloudControlResp.getMsg())
                && uploadCloudControlResp.getData() != null
                &&uploadCloudControlResp.getData().getCustomSettings() != null
                && uploadCloudControlResp.getData().getCustomSettings().getUploadHttpDnsSettings() != null
                && uploadCloudControlResp.getData().getCustomSettings().getUploadHttpDnsSettings().getHttpdnsIp() !=null ) {
            return  uploadCloudControlResp.getData().getCustomSettings().getUploadHttpDnsSettings().getHttpdnsIp();
        }
        return "";
    }
    // Resolves the host synchronously and returns the first IP (IPv4 preferred), or "" if none.
    public String parseHost(String host){
        BDUploadLog.d(TAG,"parseHost "+host);
        // Elapsed time since boot is measured only for the log line below.
        long start = SystemClock.elapsedRealtime();
        // Blocks the calling thread until the service returns a result or null.
        DnsResult result = HttpDns.getService().getHttpDnsResultForHostSyncBlock(host);
        long cost = SystemClock.elapsedRealtime() - start;
        if (result == null) {
            BDUploadLog.e(TAG,"parseHost result DnsResult is null");
            return "";
        }
        BDUploadLog.d(TAG,"parseHost result:" + result.toString()+ ", cost:"+cost);
        List<String> ipList = new ArrayList<>();
        // IPv4 addresses go first so they win: IPv4 [a] with IPv6 [b] returns a, while IPv6 [b, c]
        // alone returns b.
        if (result.ipv4List != null && !result.ipv4List.isEmpty()) {
            ipList.addAll(result.ipv4List);
        }
        if (result.ipv6List != null && !result.ipv6List.isEmpty()) {
            ipList.addAll(result.ipv6List);
        }
        if (ipList.isEmpty()) {
            BDUploadLog.e(TAG,"parseHost result DnsResult ipList is null");
            return "";
        }
        String ip = ipList.get(0);
        BDUploadLog.d(TAG,"parseHost result ip:" + ip);
        return ip;

    }

    public String listToIPList(List<String> ips) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < ips.size(); i++) {
            if (i != 0) {
                sb.append(",");
            }

            sb.append(ips.get(i));
        }

        return sb.toString();
    }

    @Override
    public Context getContext() {
        // Null until init has been given a non-null context.
        return mContext;
    }

    @Override
    public String getAppId() {
        // No app id is supplied; the service receives null.
        return null;
    }

    @Override
    public String getHttpdnsAccountID() {

        // Returns "" when the cache lacks the account or the response message is not OK.
        return getHttpDnsAccountIDFromCache();
    }
    private String getHttpDnsAccountIDFromCache(){
        UploadCloudControlResp uploadCloudControlResp = UploadCloudControlCache.getUploadCloudControlResp();
        if (uploadCloudControlResp != null && OK.equalsIgnoreCase(uploadCloudControlResp.getMsg())
                && uploadCloudControlResp.getData() != null
                &&uploadCloudControlResp.getData().getCustomSettings() != null
                && uploadCloudControlResp.getData().getCustomSettings().getUploadHttpDnsSettings() != null
                && uploadCloudControlResp.getData().getCustomSettings().getUploadHttpDnsSettings().getHttpdnsAccount() !=null ) {
            return  uploadCloudControlResp.getData().getCustomSettings().getUploadHttpDnsSettings().getHttpdnsAccount();
        }
        return "";
    }

    @Override
    public String getHttpdnsSecretKey() {
        return getHttpDnsSecretKeyFromCache();
    }

    @Override
    public boolean isTemporaryAuthentication() {
        // Reports non-temporary authentication, paired with the zero timestamp below.
        return false;
    }

    @Override
    public long getHttpdnsTemporaryKeyTimeStamp() {
        return 0;
    }
    /**
     * Same null-safe chain as the other cache readers, ending at the key field.
     */
    private String getHttpDnsSecretKeyFromCache(){
        UploadCloudControlResp uploadCloudControlResp = UploadCloudControlCache.getUploadCloudControlResp();
        if (uploadCloudControlResp != null && OK.equalsIgnoreCase(uploadCloudControlResp.getMsg())
                && uploadCloudControlResp.getData() != null
                &&uploadCloudControlResp.getData().getCustomSettings() != null
                && uploadCloudControlResp.getData().getCustomSettings().getUploadHttpDnsSettings() != null
                && uploadCloudControlResp.getData().getCustomSettings().getUploadHttpDnsSettings().getHttpdnsKey() !=null ) {
            return  uploadCloudControlResp.getData().getCustomSettings().getUploadHttpDnsSettings().getHttpdnsKey();
        }
        return "";
    }

    @Override
    public String[] getPreloadDomains() {
        // An empty array, so the service is given no domains to preload.
        return new String[0];
    }
}
