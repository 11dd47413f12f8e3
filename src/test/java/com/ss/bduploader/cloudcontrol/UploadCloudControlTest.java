/*
 * Tests UploadCloudControl.loadCloudControl against a local SettingsServer whose base URL is
 * passed through a system property. The tests check the query sent, what is stored in the
 * UPLOAD_CLOUD_CONTROL_SP preferences (the reply JSON and its save time in seconds), and when a
 * cached reply stops a fetch. serve swaps in a server with a fixed reply and clears the
 * preferences. load runs the call in its own thread group and joins the threads it starts, so the
 * assertions see a finished fetch. Region-to-host mapping and the Gson helpers are checked
 * separately, through reflection and direct calls.
 */
package com.ss.bduploader.cloudcontrol;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.HandlerThread;

import com.pandora.common.env.config.Config;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import settingsservice.SettingsServer;

@RunWith(RobolectricTestRunner.class)
public class UploadCloudControlTest {
    private static final String PROP = "bduploader.settings.base_url";
    private static final String CACHE = "UPLOAD_CLOUD_CONTROL_CACHE";
    private static final String TIME = "UPLOAD_CLOUD_CONTROL_SETTING_TIME_CACHE";
    /**
     * A reply with an interval of 3600 s and an HTTP DNS IP of 127.0.0.9. Other tests derive bad
     * replies from it by string replacement.
     */
    private static final String OK = "{\"msg\":\"ok\",\"data\":{\"general_settings\":{\"fetch_settings_interval\":3600},"
            + "\"custom_settings\":{\"upload_httpdns_settings\":{\"httpdns_ip\":\"127.0.0.9\"}}}}";
    private SettingsServer server;

    @After
    public void tearDown() {
        System.clearProperty(PROP);
        if (server != null) server.stop();
    }

    /**
     * The app name, version, channel and device id contain spaces and '&', so the test can check
     * that the query encodes them.
     */
    private static Config config(String region, boolean boe) {
        return new Config(RuntimeEnvironment.getApplication(), "My App", "1234", "2.0 beta", region, "ch&1", boe,
                new Config.LogConfig("dev 7"));
    }

    private static SharedPreferences sp() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("UPLOAD_CLOUD_CONTROL_SP", Context.MODE_PRIVATE);
    }

    /** Starts the replacement with this reply, points the uploader at it (+ path prefix), empties the cache. */
    private void serve(String json, String prefix) throws Exception {
        if (server != null) server.stop();
        server = new SettingsServer(json);
        System.setProperty(PROP, server.baseUrl() + prefix);
        sp().edit().clear().commit();
    }

    /** Runs loadCloudControl in a thread group of its own; waits for the threads it started (loopers aside). */
    private static void load(Config config) throws Exception {
        // Threads started inside loadCloudControl join this group, which lets them be listed with
        // enumerate.
        ThreadGroup group = new ThreadGroup("load");
        new Thread(group, () -> UploadCloudControl.loadCloudControl(config)).start();
        // Walks the list from its last entry and skips HandlerThreads, whose loopers never end.
        // After each join, i is reset to the new count and then decremented, so threads started in
        // the meantime are also joined. At most 9 threads are seen per enumerate.
        Thread[] threads = new Thread[9];
        for (int i = group.enumerate(threads) - 1; i >= 0; i--) {
            if (!(threads[i] instanceof HandlerThread)) {
                threads[i].join(10_000);
                assertFalse(threads[i].isAlive());
                i = group.enumerate(threads);
            }
        }
    }

    @Test
    public void fetchesInBackgroundStoresReplyThenKeepsItForTheInterval() throws Exception {
        // Accepts one connection and holds it without replying until released, so the first load
        // can only return if the fetch is not on the calling thread.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        CountDownLatch release = new CountDownLatch(1);
        AtomicBoolean answered = new AtomicBoolean();
        new Thread(() -> {
            try (ServerSocket ss = silent; Socket s = ss.accept()) {
                release.await(10, TimeUnit.SECONDS);
                answered.set(true);
            } catch (Exception ignored) {
            }
        }).start();
        System.setProperty(PROP, "http://127.0.0.1:" + silent.getLocalPort());
        UploadCloudControl.loadCloudControl(config("china", false));
        assertFalse(answered.get()); // returned while its request is unanswered: the fetch runs elsewhere
        release.countDown();
        serve(OK, "");
        // Seconds since the epoch, the unit the saved time uses, taken before the load so it
        // bounds that time from below.
        long t0 = System.currentTimeMillis() / 1000;
        load(config("china", false));
        String raw = server.queries().get(0);
        // The raw query is checked before Uri.parse decodes it: the space must appear as %20 and
        // '&' as %26.
        assertTrue(raw, raw.contains("app_name=My%20App") && raw.contains("channel=ch%261"));
        Uri q = Uri.parse("http://h/?" + raw);
        String[][] want = {{"aid", "1234"}, {"app_version", "2.0 beta"}, {"device_id", "dev 7"}, {"channel", "ch&1"},
                {"settings_time", "0"}, {"os", "android"}, {"sdk_version", "3.0.3.245-tob"}};
        for (String[] kv : want) assertEquals(kv[0], kv[1], q.getQueryParameter(kv[0]));
        long saved = sp().getLong(TIME, 0);
        assertTrue(saved >= t0 && saved <= System.currentTimeMillis() / 1000);
        assertTrue(sp().getString(CACHE, "").contains("127.0.0.9"));
        assertEquals("127.0.0.9", UploadCloudControlCache.getUploadCloudControlResp().getData().getCustomSettings()
                .getUploadHttpDnsSettings().getHttpdnsIp());

        // A second load within the 3600 s interval uses the stored reply and sends nothing.
        load(config("china", false));
        assertEquals(1, server.queries().size());
    }

    @Test
    public void cachedReplyCountsOnlyIfAcceptedAndWithinItsInterval() throws Exception {
        // The server's reply is irrelevant here; only the number of queries each load sends is
        // counted.
        serve("{}", "");
        String[][] cases = { // cached reply, seconds since it was saved, fetches expected
                {OK.replace("ok", "OK"), "3500", "0"}, {OK, "3700", "1"}, {OK.replace("3600", "null"), "0", "1"},
                {"{\"msg\":\"ok\",\"data\":{}}", "0", "1"}, {OK.replace("ok", "fail"), "0", "1"}, {"{broken", "0", "1"}};
        // Only the first case skips the fetch: msg "OK" is still accepted and 3500 s is within
        // 3600. Fetches happen when the age is 3700 s, the interval is null, general settings are
        // missing, msg is "fail", or the JSON is broken.
        for (String[] c : cases) {
            long saved = System.currentTimeMillis() / 1000 - Long.parseLong(c[1]);
            sp().edit().putString(CACHE, c[0]).putLong(TIME, saved).commit();
            int asked = server.queries().size();
            load(config(null, false));
            assertEquals(c[0], Integer.parseInt(c[2]), server.queries().size() - asked);
            if (asked < server.queries().size()) {
                // Even when the cached reply is not used, its save time is sent back as
                // settings_time.
                assertTrue(server.queries().get(asked).contains("settings_time=" + saved));
            }
        }
    }

    @Test
    public void refusedFailedOrUnparsableRepliesStoreNothingAndNullConfigDoesNothing() throws Exception {
        // The cases are a refused msg, missing general settings, a non-integer interval, a
        // non-JSON body, and a path prefix for which the server records no query.
        String[][] cases = {{OK.replace("ok", "fail"), ""}, {"{\"msg\":\"ok\",\"data\":{\"custom_settings\":{}}}", ""},
                {OK.replace("3600", "1.5"), ""}, {"<html>", ""}, {OK, "/missing"}};
        for (String[] c : cases) {
            serve(c[0], c[1]);
            load(config(null, false));
            assertEquals(c[1].isEmpty() ? 1 : 0, server.queries().size());
            assertFalse(c[0], sp().contains(CACHE) || sp().contains(TIME));
            // Nothing is kept in memory either, not only in the preferences.
            assertNull(UploadCloudControlCache.getUploadCloudControlResp());
        }
        serve(OK, "");
        // A null config returns before any request is made.
        load(null);
        assertTrue(server.queries().isEmpty());
    }

    @Test
    public void gsonListAndMapHelpersGiveObjectsOfTheGivenClass() {
        // Each helper is given this bean class as its element or value type; the assertions read a
        // field to show real objects were built.
        Class<UploadCloudControlResp.DataBean.GeneralSettingsBean> c = UploadCloudControlResp.DataBean.GeneralSettingsBean.class;
        String bean = "{\"fetch_settings_interval\":60}";
        assertEquals(60, (int) GsonUtils.jsonToList("[" + bean + "]", c).get(0).getFetchSettingsInterval());
        assertEquals(60, (int) GsonUtils.toMap("{\"a\":" + bean + "}", c).get("a").getFetchSettingsInterval());
        assertEquals(60, (int) GsonUtils.toListMap("[{\"a\":" + bean + "}]", c).get(0).get("a").getFetchSettingsInterval());
    }

    @Test
    public void regionPicksHostBoeFlagFirstThenRegionElseChina() throws Exception {
        // Both methods are private static, so they are reached by reflection and invoked with a
        // null receiver.
        Method req = UploadCloudControl.class.getDeclaredMethod("getCloudControlReq", Config.class);
        Method url = UploadCloudControl.class.getDeclaredMethod("getUploadCloudControlUrl", String.class);
        req.setAccessible(true);
        url.setAccessible(true);
        // Each case lists region, BOE flag and expected host part. The flag wins over "singapore",
        // "Singapore" matches regardless of case, "boe" as a region also selects boe, and empty,
        // null or unknown regions fall back to cn.
        Object[][] cases = {{"singapore", true, "boe"}, {"Singapore", false, "sg"}, {"boe", false, "boe"},
                {"", false, "cn"}, {null, false, "cn"}, {"mars", false, "cn"}};
        for (Object[] c : cases) {
            CloudControlReq r = (CloudControlReq) req.invoke(null, config((String) c[0], (Boolean) c[1]));
            assertEquals("https://settings-" + c[2] + ".example", url.invoke(null, r.getAppRegion()));
        }
    }
}
