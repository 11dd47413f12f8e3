/*
 * Tests BDHttpDns on top of the HTTP DNS service. init configures and starts the service only once
 * the upload settings cache holds an HTTP DNS IP and a non-empty backup domain. parseHost returns
 * the first resolved address, IPv4 before IPv6. setUp points both domain lists at an HTTPS
 * HttpDnsServer, makes its self-signed context the default socket factory, forces HTTPS and the
 * JSON API, and clears cached records. Methods run in name order, so a_ runs before b_.
 */
package com.ss.bduploader.httpdns;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.bytedancehttpdns.httpdns.HttpDns;
import com.google.gson.Gson;
import com.ss.bduploader.cloudcontrol.UploadCloudControlCache;
import com.ss.bduploader.cloudcontrol.UploadCloudControlResp;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetAddress;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.httpdns.doh.DnsConfig;
import httpdnsserver.HttpDnsServer;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BDHttpDnsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private HttpDnsServer server;

    @Before
    public void setUp() throws Exception {
        server = new HttpDnsServer();
        HttpsURLConnection.setDefaultSSLSocketFactory(server.sslContext.getSocketFactory());
        HttpDns.getService().setHttpDnsDomainList(asList(server.address(true)));
        HttpDns.getService().setHttpDnsBackupDomainList(asList(server.address(true)));
        HttpDns.getService().plainHttp.set(false);
        HttpDns.getService().extendedFormat.set(false);
        HttpDns.getService().cache.records.clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Caches a settings reply through UploadCloudControlCache; null reloads the empty cache. */
    private void cacheSettings(String ip, String backupDomain) throws Exception {
        // The constructor and the save and load methods are private, so the cache is reached by
        // reflection.
        Constructor<UploadCloudControlCache> create = UploadCloudControlCache.class.getDeclaredConstructor(Context.class);
        create.setAccessible(true);
        UploadCloudControlCache cache = create.newInstance(app);
        if (ip == null) {
            Method load = UploadCloudControlCache.class.getDeclaredMethod("getUploadCloudControl");
            load.setAccessible(true);
            load.invoke(cache);
            return;
        }
        // The reply is written in Gson's lenient form, with single quotes and unquoted keys, and
        // carries the account "acc" and key "key".
        String json = "{msg:'ok',data:{general_settings:{fetch_settings_interval:3600},custom_settings:{"
                + "upload_httpdns_settings:{httpdns_account:'acc',httpdns_key:'key',httpdns_ip:'" + ip
                + "',httpdns_backup_domain:'" + backupDomain + "'}}}}";
        Method save = UploadCloudControlCache.class.getDeclaredMethod("saveUploadCloudControl", UploadCloudControlResp.class);
        save.setAccessible(true);
        save.invoke(cache, new Gson().fromJson(json, UploadCloudControlResp.class));
    }

    // D1: no settings cached, or an empty backup domain: nothing; later, the service is configured
    // and started (the persisted svc_meta applied).
    @Test
    public void a_initConfiguresServiceOnceSettingsAreCached() throws Exception {
        // Clearing depend lets the assertions tell whether an init call configured the service.
        HttpDns.getService().depend = null;
        String https = server.address(true);
        // A persisted svc_meta with ts 3 and a 9-minute interval; it should be applied only by the
        // init that succeeds.
        app.getSharedPreferences("ss_vehttpdns_config", 0).edit().putString("svc_meta",
                "{ts:3,update_interval_min:9,svc_meta:{main_domains:['" + https + "']}}").commit();
        cacheSettings(null, null);
        BDHttpDns.getInstance().init(app);
        assertNull(HttpDns.getService().depend);
        // An IP alone is not enough: an empty backup domain still leaves the service unconfigured.
        cacheSettings(https, "");
        BDHttpDns.getInstance().init(app);
        assertNull(HttpDns.getService().depend);

        cacheSettings(https, "127.0.0.1:1");
        BDHttpDns.getInstance().init(app);
        // BDHttpDns itself becomes the dependency and serves the account from the cached settings.
        assertSame(BDHttpDns.getInstance(), HttpDns.getService().depend);
        assertEquals("acc", HttpDns.getService().depend.getHttpdnsAccountID());
        assertEquals(asList(https), DnsConfig.getInstance().mainDomains);
        assertEquals(asList("127.0.0.1:1"), DnsConfig.getInstance().backupDomains);
        assertEquals(9, DnsConfig.getInstance().updateIntervalMinutes.get());
    }

    // D2: the first address, IPv4 before IPv6; "" when nothing resolves.
    @Test
    public void b_parseHostAnswersFirstAddress() throws Exception {
        cacheSettings(server.address(true), server.address(true));
        BDHttpDns.getInstance().init(app);
        // a.test lists its IPv6 address first, yet IPv4 is answered. v6.test has only IPv6,
        // compared in Java's formatting of that address.
        server.add("a.test", 60, "2001:db8::1", "192.0.2.1").add("v6.test", 60, "2001:db8::6");
        assertEquals("192.0.2.1", BDHttpDns.getInstance().parseHost("a.test"));
        assertEquals(InetAddress.getByName("2001:db8::6").getHostAddress(), BDHttpDns.getInstance().parseHost("v6.test"));
        // a 64-character label: no resolver can ask for it, so the local fallback sends no query
        assertEquals("", BDHttpDns.getInstance().parseHost(new String(new char[64]).replace('\0', 'n') + ".invalid"));
        // listToIPList joins with a bare comma and no spaces.
        assertEquals("a,b", BDHttpDns.getInstance().listToIPList(asList("a", "b")));
    }
}
