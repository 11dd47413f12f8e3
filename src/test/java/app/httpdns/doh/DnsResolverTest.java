/*
 * Robolectric unit tests for DnsResolver's DoH reply parsing and for its mapping from exceptions
 * to numeric error codes. Responses are built in memory with OkHttp's builder and minidns, so no
 * network is used. A parse failure is checked by passing its IOException through errorCodeOf.
 */
package app.httpdns.doh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Pair;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpRetryException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.minidns.dnsmessage.DnsMessage;
import org.minidns.record.A;
import org.minidns.record.AAAA;
import org.minidns.record.Record;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DnsResolverTest {
    /**
     * Every response carries the resolver's DNS media type and a fixed local URL; only the status
     * and the body vary.
     */
    private static Response response(int code, byte[] body) {
        return new Response.Builder().request(new Request.Builder().url("http://127.0.0.1/dns-query").build())
                .protocol(Protocol.HTTP_1_1).code(code).message("Status")
                .body(ResponseBody.create(DnsResolver.dnsMessageMediaType, body)).build();
    }

    /**
     * Parsing must throw: fail() ends the test otherwise, and the caught IOException becomes the
     * code that the assertions compare.
     */
    private static int codeOfParse(int code, byte[] body) {
        try {
            DnsResolver.parseDohResponse("d.test", response(code, body));
            fail();
            return 0;
        } catch (IOException e) {
            return DnsResolver.errorCodeOf(e);
        }
    }

    @Test
    public void parseDohResponseRules() throws Exception {
        // A non-200 status comes back as that status, here 503, even with an empty body.
        assertEquals(503, codeOfParse(503, new byte[0]));
        // A 200 body one byte over 64 KiB is rejected with code -1.
        assertEquals(-1, codeOfParse(200, new byte[64 * 1024 + 1]));

        byte[] reply = DnsMessage.builder().setQrFlag(true)
                .addAnswer(new Record<>("d.test", Record.TYPE.A, Record.CLASS.IN, 300, new A("192.0.2.4"), false))
                .addAnswer(new Record<>("d.test", Record.TYPE.AAAA, Record.CLASS.IN, 60, new AAAA("2001:db8::4"), false))
                .build().toArray();
        Pair<List<InetAddress>, Long> parsed = DnsResolver.parseDohResponse("d.test", response(200, reply));
        // The answers carry TTLs 300 and 60 and the parsed TTL is 60, the lower one; addresses
        // keep answer order, A before AAAA.
        assertEquals(60L, (long) parsed.second);
        assertEquals(InetAddress.getByName("192.0.2.4"), parsed.first.get(0));
        assertEquals(InetAddress.getByName("2001:db8::4"), parsed.first.get(1));
    }

    @Test
    public void errorCodeOfRules() {
        assertEquals(-148, DnsResolver.errorCodeOf(new SSLHandshakeException("x")));
        assertEquals(-105, DnsResolver.errorCodeOf(new UnknownHostException("x")));
        // The two ConnectExceptions are told apart by their message text: -102 versus -104.
        assertEquals(-102, DnsResolver.errorCodeOf(new ConnectException("connect failed: ECONNREFUSED")));
        assertEquals(-104, DnsResolver.errorCodeOf(new ConnectException("Connection refused")));
        SocketException reset = new SocketException("closed");
        reset.initCause(new IOException("Connection reset by peer"));
        // The cause is checked too: a reset message in the cause gives -101, while the same
        // SocketException without it gives -15.
        assertEquals(-101, DnsResolver.errorCodeOf(reset));
        assertEquals(-15, DnsResolver.errorCodeOf(new SocketException("closed")));
        assertEquals(-118, DnsResolver.errorCodeOf(new SocketTimeoutException()));
        assertEquals(-310, DnsResolver.errorCodeOf(new HttpRetryException("Too many follow-up requests: 21", 302)));
        // A status inside the message text is returned as that positive code.
        assertEquals(401, DnsResolver.errorCodeOf(new IOException("response: 401 Unauthorized")));
        assertEquals(-1, DnsResolver.errorCodeOf(new IOException("other")));
        assertTrue(DnsResolver.errorCodeOf(null) < 0);
    }
}
