/*
 * Checks how NetworkKit.fetchSync follows redirects and reports HTTP errors, using one plain HTTP
 * and one HTTPS server on loopback. Both servers share a handler that chooses the status code and
 * Location from the request path. fetch turns the callback into a return value: the body as text
 * on success, or the exception message on failure, read once fetchSync returns. The HTTPS server
 * uses a self-signed context from HttpDnsServer, installed as the default socket factory for the
 * test and restored afterwards.
 */
package com.ss.bduploader.cloudcontrol;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import httpdnsserver.HttpDnsServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkKitTest {
    private static String fetch(String url) {
        // A one-element array lets the anonymous callback store a result that the enclosing method
        // can return.
        String[] out = new String[1];
        NetworkKit.fetchSync(Uri.parse(url), new NetworkKit.Callback() {
            @Override
            public void onResponse(InputStream in) throws java.io.IOException {
                out[0] = new String(in.readAllBytes());
            }

            @Override
            public void onFailure(Throwable e) {
                out[0] = e.getMessage();
            }
        });
        return out[0];
    }

    @Test
    public void followsRedirectsUpToFiveAndReportsHttpErrors() throws Exception {
        SSLContext tls = HttpDnsServer.selfSignedContext();
        InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        HttpsServer https = HttpsServer.create(loopback, 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        // Index 0 is plain HTTP and index 1 is HTTPS. base[i] is filled only after start because
        // the port is chosen then, and the handler reads base at request time.
        HttpServer[] servers = {HttpServer.create(loopback, 0), https};
        String[] base = new String[2];
        for (int i = 0; i < 2; i++) {
            // The loop index is copied so the lambda can capture it and point each server at the
            // other one with base[1 - me].
            int me = i;
            servers[i].createContext("/", x -> {
                String path = x.getRequestURI().getPath();
                // /ok answers; /hop and /loop go to the other scheme; /same and /relative redirect
                // within it, /relative with a relative Location
                int code = path.equals("/ok") ? 200 : path.equals("/same") || path.equals("/relative") ? 308
                        : path.equals("/hop") || path.equals("/loop") ? 302 : 404;
                // /hop goes to the other server's /ok, while /loop keeps its path on the other
                // server. For example, http /loop leads to https /loop, then back to http /loop,
                // and never ends.
                x.getResponseHeaders().set("Location", path.equals("/same") ? base[me] + "/ok"
                        : path.equals("/relative") ? "ok" : base[1 - me] + (path.equals("/hop") ? "/ok" : path));
                // A length of -1 sends no body; 2 is the length of "hi".
                x.sendResponseHeaders(code, code == 200 ? 2 : -1);
                if (code == 200) x.getResponseBody().write("hi".getBytes());
                x.close();
            });
            servers[i].start();
            base[i] = (i == 0 ? "http" : "https") + "://127.0.0.1:" + servers[i].getAddress().getPort();
        }
        SSLSocketFactory previous = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        try {
            // /hop crosses schemes in both directions: HTTP to HTTPS, then HTTPS to HTTP.
            assertEquals("hi", fetch(base[0] + "/hop"));
            assertEquals("hi", fetch(base[1] + "/hop"));
            // the first request, then five further hops; the fifth (https) redirects once more
            assertEquals("URL " + base[1] + "/loop follows too many redirects", fetch(base[0] + "/loop"));
            assertEquals("hi", fetch(base[0] + "/same"));
            assertEquals("hi", fetch(base[1] + "/relative"));
            // A non-redirect error status becomes a failure whose message names the URL and the
            // code.
            assertEquals("URL " + base[1] + "/nope returned HTTP code 404", fetch(base[1] + "/nope"));
        } finally {
            // The default factory is restored so the self-signed context does not leak into other
            // tests.
            HttpsURLConnection.setDefaultSSLSocketFactory(previous);
            for (HttpServer s : servers) s.stop(0);
        }
    }
}
