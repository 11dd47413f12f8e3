/*
 * Robolectric tests that drive the HTTP DNS service against a local HttpDnsServer and read results
 * back from dns.cache. setUp points both the main and backup domain lists at that server, clears
 * the retry count and last version, installs a fixed account and key, selects plain HTTP and the
 * JSON API, turns IPv6 off and empties the cache collections. This gives every test the same
 * starting state on the service and config objects reached through static accessors. Tests resolve
 * either through DnsResolveTask directly or through the public lookups. They move time-driven work
 * forward (the failure-count reset, record refresh, task-info expiry, svc meta rescheduling) by
 * idling the service's handler looper with the Robolectric shadow.
 */
package com.bytedancehttpdns.httpdns;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import com.ss.bduploader.httpdns.BDHttpDns;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.httpdns.doh.DnsConfig;
import app.httpdns.doh.DnsResolveTask;
import app.httpdns.doh.HostRecord;
import app.httpdns.doh.NetworkProbeTask;
import app.httpdns.doh.SvcMetaTask;
import app.httpdns.doh.support.ProbeSettings;
import app.httpdns.doh.support.Signer;
import httpdnsserver.HttpDnsServer;

@RunWith(RobolectricTestRunner.class)
public class HttpDnsTest {
    /**
     * The uncompressed form the cache stores for 2001:db8::4, as the assertion on d.test expects.
     */
    private static final String V6 = "2001:db8:0:0:0:0:0:4";
    private HttpDnsServer server;
    private HttpDns dns;

    @Before
    public void setUp() throws Exception {
        server = new HttpDnsServer();
        // These objects are reached statically and keep their state between tests, so every field
        // a test may change is reset below.
        dns = HttpDns.getService();
        DnsConfig config = DnsConfig.getInstance();
        dns.setHttpDnsDomainList(asList(server.address(false)));
        dns.setHttpDnsBackupDomainList(asList(server.address(false)));
        // A zero failure count means no test starts with the main server skipped. A zero last
        // version means any svc_meta ts, such as 7 in the svc meta test, counts as new.
        config.retryCount.set(0);
        config.lastVersion.set(0);
        // Supplies the account "acc" and key "key" that the signature check in the failover test
        // recomputes.
        dns.depend = new AbsOptionalHttpDnsDepend() {
            public Context getContext() { return RuntimeEnvironment.getApplication(); }
            public String getAppId() { return null; }
            public String getHttpdnsAccountID() { return "acc"; }
            public String getHttpdnsSecretKey() { return "key"; }
            public boolean isTemporaryAuthentication() { return false; }
            public long getHttpdnsTemporaryKeyTimeStamp() { return 0; }
            public String[] getPreloadDomains() { return new String[0]; }
        };
        // Plain HTTP matches server.address(false), and the non-extended format selects the JSON
        // /resolve API. The DoH test switches to /dns-query by setting extendedFormat.
        dns.plainHttp.set(true);
        dns.extendedFormat.set(false);
        ProbeSettings.ipv6Enabled.set(false);
        dns.cache.records.clear();
        dns.cache.pendingHosts.clear();
        dns.cache.localPendingHosts.clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Runs the task synchronously on the calling thread through call(). hosts is a comma-separated
     * list sent as one batch.
     */
    private void resolve(String hosts) {
        new DnsResolveTask(hosts, dns.cache, HttpDns.handler).call();
    }

    /**
     * A cached record with one IPv4 address, no IPv6, the given creation time in milliseconds and
     * a TTL in seconds. It is used to plant a record that should be cleared and one that has just
     * gone stale.
     */
    private HostRecord record(String host, long createdAt, int ttl) {
        return new HostRecord(host, createdAt, asList("192.0.2.9"), new ArrayList<>(), ttl, 0, "");
    }

    /**
     * Polls up to 100 times at 50 ms, about 5 s, for work that runs off the test thread, then
     * asserts the final state.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * The socket closes when the try block ends, so the returned address names a loopback port
     * that was just free and now has no listener.
     */
    private static String deadAddress() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "127.0.0.1:" + socket.getLocalPort();
        }
    }

    /**
     * Encodes each query's family and code as ordinal * 1000 + code and sorts the list, so
     * completion order does not matter. For example, two successful families give [200, 1200], and
     * a -104 failure in both gives [-104, 896].
     */
    private List<Integer> infoCodes(String host) {
        List<Integer> codes = new ArrayList<>();
        for (DnsTaskInfo.QueryInfo info : dns.cache.getExpiryTimer(host).records) {
            codes.add(info.family.ordinal() * 1000 + info.code);
        }
        codes.sort(null);
        return codes;
    }

    // E1, with the failure count: a failing main server hands over to the backup; three failures
    // send requests to the backups only until message 20 resets the count.
    @Test
    public void resolvesListOverJsonApiAndFailsOverToBackups() throws Exception {
        HttpDnsServer backup = new HttpDnsServer();
        try {
            // With the main server failing, the first batch must be answered by the backup.
            server.failing = true;
            backup.add("a.test", 120, "192.0.2.1").add("b.test", 30, "192.0.2.2", "2001:db8::2");
            dns.setHttpDnsBackupDomainList(asList(backup.address(false)));
            // c.test is cached but unknown to the backup; it is null afterwards because a batched
            // host with no answer is cleared.
            dns.cache.putRecord("c.test", record("c.test", dns.currentTimeMillis(), 600));
            resolve("a.test,b.test,c.test");

            assertEquals(120, dns.cache.getRecord("a.test").ttl);
            assertEquals(30, dns.cache.getRecord("b.test").ttl);
            assertEquals(asList("192.0.2.2"), dns.cache.getRecord("b.test").ipv4Addresses);
            assertEquals(asList("2001:db8:0:0:0:0:0:2"), dns.cache.getRecord("b.test").ipv6Addresses);
            // The client IP is the address the test server saw the request come from.
            assertEquals("127.0.0.1", dns.cache.getRecord("a.test").clientIp);
            assertNull(dns.cache.getRecord("c.test"));
            assertEquals(1, backup.requests.size());
            // The signature is rebuilt from the request's own timestamp with the account, key,
            // host list, an empty field and the type "1" that matches type=1.
            Matcher m = Pattern.compile("timestamp=(\\d+)").matcher(backup.requests.get(0));
            assertTrue(m.find());
            String sign = Signer.sign(new String[]{"acc", "key", m.group(1), "a.test,b.test,c.test", "", "1"});
            assertTrue(backup.requests.get(0).startsWith("/resolve?domain=a.test,b.test,c.test&type=1"
                    + "&platform=android&account_id=acc&sign=" + sign + "&timestamp="));

            // Together with the first failing call these make three failures, which brings the
            // count to 3.
            resolve("a.test");
            resolve("a.test");
            assertEquals(3, DnsConfig.getInstance().retryCount.get());
            int mainAsked = server.requests.size();
            // At a count of 3 the main server is skipped, so this request goes only to the backup,
            // its fourth.
            resolve("a.test");
            assertEquals(mainAsked, server.requests.size());
            assertEquals(4, backup.requests.size());

            // Three idle minutes on the looper are enough for the reset to run; after it the main
            // server is asked again.
            shadowOf(dns.handlerThread().getLooper()).idleFor(Duration.ofMinutes(3));
            assertEquals(0, DnsConfig.getInstance().retryCount.get());
            resolve("a.test");
            assertTrue(server.requests.size() > mainAsked);
        } finally {
            backup.stop();
        }
    }

    // E2: A and AAAA over /dns-query, the smallest TTL; an empty or failing query's code in the
    // task info; a name with no answer is cleared.
    @Test
    public void resolvesOverDnsOverHttps() throws Exception {
        dns.extendedFormat.set(true);
        // With IPv6 on, each host gets one A and one AAAA query, which is why one lookup makes two
        // requests.
        ProbeSettings.ipv6Enabled.set(true);
        server.add("d.test", 300, "192.0.2.4").add("d.test", 60, "2001:db8::4").add("e.test", 90, "192.0.2.5");

        // BDHttpDns.parseHost resolves through this same service, so its result lands in
        // dns.cache.
        assertEquals("192.0.2.4", BDHttpDns.getInstance().parseHost("d.test"));
        assertEquals(2, server.requests.size());
        assertTrue(server.requests.get(0).startsWith("/dns-query?dns="));
        HostRecord d = dns.cache.getRecord("d.test");
        // The record keeps the smaller TTL of its two answers: min(300, 60) = 60.
        assertEquals(60, d.ttl);
        assertEquals(asList(V6), d.ipv6Addresses);
        assertEquals(asList(200, 1200), infoCodes("d.test"));

        resolve("e.test");
        assertEquals(90, dns.cache.getRecord("e.test").ttl);

        // With both lists pointing at a port with no listener, both families fail with code -104
        // and the previously good record is dropped.
        String dead = deadAddress();
        dns.setHttpDnsDomainList(asList(dead));
        dns.setHttpDnsBackupDomainList(asList(dead));
        resolve("d.test");
        assertNull(dns.cache.getRecord("d.test"));
        assertEquals(asList(-104, 1000 - 104), infoCodes("d.test"));
    }

    // E3: no HTTP DNS answer, so the system resolver answers; the record is refreshed after d s.
    @Test
    public void localhostResolvesLocallyAndIsRefreshed() throws Exception {
        assertEquals("127.0.0.1", BDHttpDns.getInstance().parseHost("localhost"));
        HostRecord first = dns.cache.getRecord("localhost");
        // A record from the system resolver takes localDnsTtl as its TTL.
        assertEquals(dns.localDnsTtl.get(), first.ttl);
        // Idling for one TTL triggers the refresh. The refresh finishes off the looper, so await
        // polls until the cached object is a different instance.
        shadowOf(dns.handlerThread().getLooper()).idleFor(Duration.ofSeconds(dns.localDnsTtl.get()));
        await(() -> dns.cache.getRecord("localhost") != first);
        assertEquals(asList("127.0.0.1"), dns.cache.getRecord("localhost").ipv4Addresses);
    }

    // E4: a new ts is applied and persisted, the same ts is not; the next run follows after
    // update_interval_min.
    @Test
    public void svcMetaIsAppliedPersistedAndRescheduled() throws Exception {
        // The self-signed test server is accepted only because its context becomes the default
        // HTTPS socket factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.sslContext.getSocketFactory());
        String https = server.address(true);
        dns.setHttpDnsDomainList(asList(https));
        // Serves ts 7, an update interval of 5 minutes, and the HTTPS address as both main and
        // backup domain.
        server.setSvcMeta(7, 5, asList(https), asList(https));
        new SvcMetaTask().call();

        DnsConfig config = DnsConfig.getInstance();
        assertEquals(7, config.lastVersion.get());
        assertEquals(5, config.updateIntervalMinutes.get());
        assertEquals(asList(https), config.backupDomains);
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("ss_vehttpdns_config", 0);
        assertEquals(server.svcMeta, prefs.getString("svc_meta", null));

        // With the preferences cleared, a second run meets the same ts 7 and writes nothing back.
        prefs.edit().clear().commit();
        new SvcMetaTask().call();
        assertNull(prefs.getString("svc_meta", null));

        int asked = server.requests.size();
        // After the 5-minute interval, the rescheduled run sends two further requests, which
        // arrive off the looper, hence await.
        shadowOf(dns.handlerThread().getLooper()).idleFor(Duration.ofMinutes(5));
        await(() -> server.requests.size() == asked + 2);
    }

    // E5: the probe fills the targets; IPv6 is on exactly when its target has a route.
    @Test
    public void probeSetsTargetsAndIpv6() throws Exception {
        // A loopback value is planted first, so the next assertion proves the probe replaced it.
        ProbeSettings.ipv4Target.set(InetAddress.getLoopbackAddress());
        new NetworkProbeTask().call();
        assertEquals(ProbeSettings.ipv6Target.get() != null, ProbeSettings.ipv6Enabled.get());
        assertFalse(InetAddress.getLoopbackAddress().equals(ProbeSettings.ipv4Target.get()));
        // A literal address resolves to itself without any lookup traffic being asserted.
        assertEquals(InetAddress.getLoopbackAddress(), ProbeSettings.resolveAddress("127.0.0.1"));
    }

    // A record serves while within its TTL; past it the host is asked again. A task's info
    // expires after 5 s.
    @Test
    public void recordsServeWithinTtlAndTaskInfoExpires() throws Exception {
        // A 1-second TTL lets the test make the record stale by aging it only 1001 ms.
        server.add("t.test", 1, "192.0.2.7");
        assertEquals(asList("192.0.2.7"), dns.getHttpDnsResultForHostSyncBlock("t.test").ipv4List);
        // Inside the TTL this lookup is served from the cache, so the server still counts one
        // request.
        dns.getHttpDnsResultForHostSyncBlock("t.test");
        assertEquals(1, server.requests.size());
        assertNotNull(dns.cache.getExpiryTimer("t.test"));
        // The per-host task info is dropped once 5 s of looper time pass.
        shadowOf(dns.handlerThread().getLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(dns.cache.getExpiryTimer("t.test"));

        // Created 1001 ms ago with a 1 s TTL, the record is 1 ms past expiry, so the lookup asks
        // the server again.
        dns.cache.putRecord("t.test", record("t.test", dns.currentTimeMillis() - 1001, 1));
        assertEquals(asList("192.0.2.7"), dns.getHttpDnsResultForHostSyncBlock("t.test").ipv4List);
        assertEquals(2, server.requests.size());
    }

    // Answers: only pending hosts with a valid address are stored; a missing ttl is 0; the batch
    // cip wins over the answer's own.
    @Test
    public void handleAnswerRules() throws Exception {
        DnsResolveTask task = new DnsResolveTask("x.test,y.test", dns.cache, HttpDns.handler);
        // handleAnswer stores only hosts that are pending, so the test fills the set itself.
        task.pendingHosts.addAll(asList("x.test", "y.test"));
        // The invalid "bogus" entry is dropped, the IPs are split by family, the missing ttl
        // becomes 0, and the empty batch cip leaves the answer's own cip in place.
        task.handleAnswer(new JSONObject("{host:'x.test',ips:['192.0.2.1','2001:db8::1','bogus'],cip:'own'}"), 5, "");
        HostRecord x = dns.cache.getRecord("x.test");
        assertEquals(asList("192.0.2.1"), x.ipv4Addresses);
        assertEquals(asList("2001:db8::1"), x.ipv6Addresses);
        assertEquals(0, x.ttl);
        assertEquals("own", x.clientIp);
        // y has no valid address, so nothing is stored and y stays pending; z was never pending
        // and is ignored.
        task.handleAnswer(new JSONObject("{host:'y.test',ips:['bogus']}"), 5, "");
        task.handleAnswer(new JSONObject("{host:'z.test',ips:['192.0.2.3']}"), 5, "");
        assertNull(dns.cache.getRecord("y.test"));
        assertNull(dns.cache.getRecord("z.test"));
        // A non-empty batch cip replaces the answer's own. Storing y also removes it from the
        // pending set, which leaves that set empty.
        task.handleAnswer(new JSONObject("{host:'y.test',ips:['192.0.2.3'],cip:'own'}"), 5, "batch");
        assertEquals("batch", dns.cache.getRecord("y.test").clientIp);
        assertTrue(task.pendingHosts.isEmpty());
    }
}
