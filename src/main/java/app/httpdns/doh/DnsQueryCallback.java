/*
 * OkHttp callback for one DoH query of a single address family; it shares a results list and a
 * latch with other queries. Either outcome fills a DnsAnswer with the status, the timing, and
 * either the addresses with their minimum TTL or the error. It adds the answer to the list under
 * the list's lock, then counts the latch down so whatever awaits it knows this query is done.
 */
package app.httpdns.doh;

import android.util.Pair;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.minidns.record.Record;

public final class DnsQueryCallback implements Callback {
    public final DnsResolver.DnsAnswer answer;
    public final List results;
    public final CountDownLatch latch;
    public final int family;
    public final String host;
    public final long startTime;

    public DnsQueryCallback(int family, List results, CountDownLatch latch, String host) {
        this.family = family;
        this.results = results;
        this.latch = latch;
        this.host = host;
        // Family 0 asks for A records; any other value asks for AAAA.
        this.answer = new DnsResolver.DnsAnswer(family == 0 ? Record.TYPE.A : Record.TYPE.AAAA);
        // Taken at construction, so durationMillis includes any time the call spent queued before
        // it ran.
        this.startTime = System.currentTimeMillis();
    }

    @Override
    public void onFailure(Call call, IOException e) {
        this.answer.exception = e;
        // Zero marks a transport failure that produced no HTTP status.
        this.answer.statusCode = 0;
        this.answer.durationMillis = System.currentTimeMillis() - this.startTime;
        synchronized (this.results) {
            this.results.add(this.answer);
        }

        this.latch.countDown();
    }

    @Override
    public void onResponse(Call call, Response response) {
        // A parse failure is stored on the answer rather than thrown, so the result is still added
        // and the latch still released.
        try {
            Pair<List<InetAddress>, Long> pair = DnsResolver.parseDohResponse(this.host, response);
            this.answer.addresses = pair.first;
            this.answer.minTtl = pair.second;
        } catch (Exception e) {
            this.answer.exception = e;
        }

        this.answer.statusCode = response.code();
        this.answer.durationMillis = System.currentTimeMillis() - this.startTime;
        synchronized (this.results) {
            this.results.add(this.answer);
        }
        // Counting down after the add ensures a thread released from await sees this answer in the
        // list.
        this.latch.countDown();
    }
}
