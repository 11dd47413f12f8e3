/*
 * Resolves domain names and fetches service metadata over HTTP in two ways: a signed query to a
 * "/resolve" or "/svc_meta" endpoint read as text through HttpURLConnection, and DNS-over-HTTPS
 * wire-format queries sent through OkHttp. resolveWithFallback picks the main or backup server
 * list from the retry counter shared through the DnsConfig singleton. resolveAcrossServers runs a
 * fast pass with a 300 ms connect timeout and then a pass with the configured timeout.
 * resolveHttpUrl and resolveDohParallel walk a server list in order and stop at the first server
 * that yields a positive HTTP status. Failures become negative codes through errorCodeOf and its
 * helpers.
 */
package app.httpdns.doh;

import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import app.httpdns.doh.support.Logger;
import app.httpdns.doh.support.ProbeSettings;
import app.httpdns.doh.support.Signer;

import com.bytedancehttpdns.httpdns.AbsOptionalHttpDnsDepend;
import com.bytedancehttpdns.httpdns.HttpDns;
import com.bytedancehttpdns.httpdns.IHttpDnsDepend;

import org.minidns.dnsmessage.DnsMessage;
import org.minidns.dnsmessage.Question;
import org.minidns.dnsname.DnsName;
import org.minidns.record.A;
import org.minidns.record.AAAA;
import org.minidns.record.Data;
import org.minidns.record.Record;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.ConnectException;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.platform.Platform;

/**
 * Holds only static members and nested types, so no per-instance state exists; the shared state
 * lives in DnsConfig, ProbeSettings and the HttpDns service.
 */
public class DnsResolver {
    /**
     * Sent as the Accept header of every DoH request built by buildDohRequest.
     */
    public static final MediaType dnsMessageMediaType = MediaType.get("application/dns-message");
    /**
     * Base client for DoH calls; resolveDohParallel derives a client per server through
     * newBuilder, and OkHttp clients built that way share this client's connection pool and
     * dispatcher.
     */
    public static final OkHttpClient httpClient = new OkHttpClient.Builder().build();

    /**
     * The main list is used unless backups exist and the shared retry counter has reached 3; a
     * failing main pass bumps the counter, and a successful one clears it. When the main pass
     * fails and backups exist, their result is returned even if it also failed.
     */
    public static DnsResponse resolveWithFallback(QueryType queryType, String domain, boolean useDoH, boolean plainHttp) {

        List<String> domains = DnsConfig.getInstance().backupDomains;
        // With an empty backup list the counter is ignored and main is always tried; with backups,
        // a count of 0, 1 or 2 tries main and 3 or more skips it.
        boolean enableMain = domains.isEmpty() || DnsConfig.getInstance().retryCount.get() < 3;

        if (!enableMain) { // main servers keep failing: go straight to the backups.
            return resolveAcrossServers(domains, false, queryType, domain, useDoH, plainHttp);
        } else {
            // default: MAKE MAIN FIRST.
            DnsResponse dnsResponse = resolveAcrossServers(DnsConfig.getInstance().mainDomains, true, queryType, domain, useDoH, plainHttp);

            DnsConfig config = DnsConfig.getInstance();
            // Failure means no response object or a status that is not positive; a status of 0
            // means no HTTP response was obtained at all.
            if (dnsResponse == null || dnsResponse.statusCode <= 0) {
                // The third failure in a row (count 2 to 3) posts message 20 with the config
                // object to HttpDns.handler, 180000 ms later; while the count stays at 3 or more,
                // later calls take the backup-only branch above.
                if (config.retryCount.incrementAndGet() >= 3) {
                    Message msg = Message.obtain();
                    msg.what = 20;
                    msg.obj = config;
                    HttpDns.handler.sendMessageDelayed(msg, 180000L); // retryDelay = 3 min.
                }
            } else {
                // Any success clears the count, so only failures with no success between them
                // reach the threshold.
                config.retryCount.set(0);
            }
            // The backup pass runs with isFirstAttempt false, so it skips the 300 ms fast pass.
            if (!DnsConfig.getInstance().backupDomains.isEmpty()
                    && (dnsResponse == null || dnsResponse.statusCode <= 0)) {
                return resolveAcrossServers(DnsConfig.getInstance().backupDomains, false, queryType, domain, useDoH, plainHttp);
            }
            return dnsResponse;
        }
    }

    /**
     * When isFirstAttempt is true, the first call uses a 300 ms connect timeout and is retried
     * with the configured timeout only if its status is exactly 0. When it is false, only the
     * configured-timeout call runs. The read timeout is the configured value in both passes.
     */
    public static DnsResponse resolveAcrossServers(List<String> servers, boolean isFirstAttempt, QueryType queryType, String domain, boolean useDoH, boolean plainHttp) {
        DnsResponse mainDnsResponse = null;
        if (isFirstAttempt) {
            // DoH is used only for RESOLVE; SVCMETA always goes through resolveHttpUrl, even when
            // useDoH is true.
            if (useDoH && queryType == QueryType.RESOLVE) {
                mainDnsResponse = DnsResolver.resolveDohParallel(servers, 300, domain, plainHttp);
            } else {
                mainDnsResponse = resolveHttpUrl(servers, 300, queryType, domain, plainHttp);
            }
        }
        if (useDoH && queryType == QueryType.RESOLVE) {
            if (mainDnsResponse == null || mainDnsResponse.statusCode == 0) {
                return DnsResolver.resolveDohParallel(servers, DnsConfig.getInstance().getTimeoutMillis(), domain, plainHttp);
            }
            return mainDnsResponse;
        }
        if (mainDnsResponse == null || mainDnsResponse.statusCode == 0) {
            return resolveHttpUrl(servers, DnsConfig.getInstance().getTimeoutMillis(), queryType, domain, plainHttp);
        }
        return mainDnsResponse;
    }


    /**
     * One DnsResponse is reused across all servers, and the loop stops at the first one that
     * returns any HTTP status, including 4xx and 5xx. Only an IOException moves on to the next
     * server, so the object returned holds the state left by the last server tried.
     */
    public static DnsResponse resolveHttpUrl(List<String> servers, int milliSecond, QueryType queryType, String domain, boolean plainHttp) {
        DnsResponse dnsResponse = new DnsResponse();

        for (String server : servers) {
            HttpURLConnection connection = null;
            InputStream is = null;
            BufferedReader reader = null;
            try {
                String urlString = buildHttpDnsUrl(server, queryType, domain, plainHttp);

                Logger.log("veHttpDns", "start execute " + urlString);
                connection = (HttpURLConnection) new URL(urlString).openConnection();
                // The connect timeout comes from the caller (300 ms in the fast pass); the read
                // timeout is always the configured one.
                connection.setConnectTimeout(milliSecond);
                connection.setReadTimeout(DnsConfig.getInstance().getTimeoutMillis());
                connection.setRequestProperty("User-Agent", "trafficroute");

                // HttpDNS request temporary Authentication
                if (HttpDns.getService().depend.isTemporaryAuthentication()) {
                    connection.setRequestProperty("X-HTTPDNS-Tmp-Key", "1");
                    connection.setRequestProperty("X-HTTPDNS-Key-Timestamp", String.valueOf(HttpDns.getService().depend.getHttpdnsTemporaryKeyTimeStamp()));
                }

                // add HttpDNS extra headers
                IHttpDnsDepend depend = HttpDns.getService().depend;
                // Extra headers are added only to RESOLVE requests; svc_meta requests never carry
                // them.
                if (queryType == QueryType.RESOLVE && depend instanceof AbsOptionalHttpDnsDepend) {
                    AbsOptionalHttpDnsDepend optionalDepend = (AbsOptionalHttpDnsDepend) depend;
                    Map<String, List<String>> headers = optionalDepend.getExtraHeaders();
                    if (headers != null) {
                        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                            String k = entry.getKey();
                            List<String> vs = entry.getValue();
                            // Entries with an empty key or no values are skipped, and empty values
                            // inside a list are dropped.
                            if (!TextUtils.isEmpty(k) && vs != null && !vs.isEmpty()) {
                                StringBuilder sb = new StringBuilder();
                                boolean isAmTag = false;
                                for (String v : vs) {
                                    if (!TextUtils.isEmpty(v)) {
                                        // The "am-tag" key, matched case-insensitively, has its
                                        // values merged into one header. Every other key gets one
                                        // header line per value through addRequestProperty.
                                        if (k.equalsIgnoreCase("am-tag")) {
                                            isAmTag = true;
                                            sb.append(v).append("/");
                                        } else {
                                            connection.addRequestProperty(k, v);
                                        }
                                    }
                                }
                                if (isAmTag && sb.length() > 0) {
                                    // Trims the trailing separator: values ["a","b"] build "a/b/",
                                    // lastIndexOf("/") is 3, and the header becomes "a/b".
                                    // setRequestProperty replaces any earlier value for this key.
                                    connection.setRequestProperty(k, sb.substring(0, sb.lastIndexOf("/")));
                                }
                            }
                        }
                    }
                }

                StringBuilder builder = new StringBuilder();
                // getResponseCode sends the request and throws IOException on connection failure.
                // The status is stored before the body is read, so a non-200 answer still counts
                // as a response.
                int responseCode = connection.getResponseCode();
                dnsResponse.statusCode = responseCode;

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    is = connection.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    String result = null;

                    // readLine strips line terminators, so a multi-line body is joined without
                    // newlines.
                    while ((result = reader.readLine()) != null) {
                        builder.append(result);
                    }
                }
                // Set to an empty string when the status is not 200.
                dnsResponse.json = builder.toString();
            } catch (IOException e) {
                Logger.log("veHttpDns", "httpdns request exception: " + e.getMessage());
                dnsResponse.errorCode = errorCodeOf(e);
            } finally {
                if (connection != null)
                    connection.disconnect();
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // A positive status ends the search; after an exception the status stays at whatever
            // it held before, which is 0 until some server answers.
            if (dnsResponse.statusCode > 0) {
                break;
            }
        }
        return dnsResponse;
    }

    /**
     * deadline is the current service time plus 3600000 ms and is used both in the signature and
     * as the timestamp parameter. The RESOLVE type parameter is 1 when IPv6 is disabled and 0 when
     * it is enabled. Parameter values are appended as given, with no URL encoding.
     */
    public static String buildHttpDnsUrl(String host, QueryType queryType,
                                          String serviceName, boolean plainHttp) {
        StringBuilder httpDnsUrl = new StringBuilder();
        long currentTimestamp = HttpDns.getService().currentTimeMillis();
        // For example, a current time of 1000 gives a deadline of 3601000.
        long deadline = currentTimestamp + 1 * 60 * 60 * 1000; // add 1 hour
        int amProbeInt = !ProbeSettings.ipv6Enabled.get() ? 1 : 0;
        switch (queryType) {
            case RESOLVE:
                // The deadline and type placed in the URL below are the same values signed here,
                // so both must be computed once, before signing.
                String sign = Signer.sign(new String[]{
                        HttpDns.getService().depend.getHttpdnsAccountID(),
                        HttpDns.getService().depend.getHttpdnsSecretKey(),
                        String.valueOf(deadline),
                        serviceName,
                        "",
                        String.valueOf(amProbeInt)
                });
                // plainHttp chooses the scheme only for RESOLVE; the SVCMETA branch always uses
                // https.
                if (plainHttp) {
                    httpDnsUrl.append("http");
                } else {
                    httpDnsUrl.append("https");
                }

                httpDnsUrl.append("://").append(host)
                        .append("/resolve?")
                        .append("domain=").append(serviceName)
                        .append("&type=").append(amProbeInt).append("&platform=android&account_id=")
                        .append(HttpDns.getService().depend.getHttpdnsAccountID())
                        .append("&sign=").append(sign).append("&timestamp=").append(deadline);

                // The appid parameter is added only when the service has a non-empty appId.
                String appid = HttpDns.getService().appId;
                if (!TextUtils.isEmpty(appid)) {
                    httpDnsUrl.append("&appid=").append(appid);
                }

                // add HttpDNS extra query params
                IHttpDnsDepend depend = HttpDns.getService().depend;
                // Extra query parameters follow the same merging rule as the headers, but the
                // merged key here is "amtag" without a hyphen; for example, amtag values [x,y]
                // append "&amtag=x/y", while other keys repeat once per value.
                if (depend instanceof AbsOptionalHttpDnsDepend) {
                    AbsOptionalHttpDnsDepend optionalDepend = (AbsOptionalHttpDnsDepend) depend;
                    Map<String, List<String>> headers = optionalDepend.getExtraQueryParams();
                    if (headers != null) {
                        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                            String k = entry.getKey();
                            List<String> vs = entry.getValue();
                            if (!TextUtils.isEmpty(k) && vs != null && !vs.isEmpty()) {
                                StringBuilder sb = new StringBuilder();
                                boolean isAmTag = false;
                                for (String v : vs) {
                                    if (!TextUtils.isEmpty(v)) {
                                        if (k.equalsIgnoreCase("amtag")) {
                                            isAmTag = true;
                                            sb.append(v).append("/");
                                        } else {
                                            httpDnsUrl.append("&").append(k).append("=").append(v);
                                        }
                                    }
                                }
                                if (isAmTag && sb.length() > 0) {
                                    httpDnsUrl.append("&").append(k).append("=").append(sb.substring(0, sb.lastIndexOf("/")));
                                }
                            }
                        }
                    }
                }
                break;
            case SVCMETA:
                // The svc_meta signature covers the secret key, the last known metadata version,
                // the deadline and the account id, in that order.
                String signSvcMeta = Signer.sign(new String[]{
                        HttpDns.getService().depend.getHttpdnsSecretKey(),
                        String.valueOf(DnsConfig.getInstance().lastVersion.get()),
                        String.valueOf(deadline), HttpDns.getService().depend.getHttpdnsAccountID()
                });
                httpDnsUrl.append("https").append("://").append(host)
                        .append("/svc_meta?")
                        .append("&account_id=").append(HttpDns.getService().depend.getHttpdnsAccountID())
                        .append("&timestamp=").append(deadline).append("&sign=").append(signSvcMeta)
                        // service meta timestamp: version of the service meta data
                        .append("&svc_meta_ts=").append(DnsConfig.getInstance().lastVersion.get())
                        .append("&platform=android");
                break;
        }
        return httpDnsUrl.toString();
    }

    /**
     * For each server, sends an A query and, when IPv6 is enabled, an AAAA query at the same time,
     * then waits for both before grading them. The first server whose graded status is positive is
     * returned. Otherwise the next server is tried with fresh lists, and after the last one the
     * shared response keeps that server's records.
     */
    public static DnsResponse resolveDohParallel(List<String> servers, int timeoutMilliSeconds, String domain, boolean plainHttp) {
        DnsResponse dnsResponse = new DnsResponse();

        List<Call> callList;
        List<DnsAnswer> resolveResults;
        for (String server : servers) {
            Logger.log("veHttpDns", "start doh resolve " + domain + ", " + timeoutMilliSeconds + ", " + server);
            callList = new ArrayList<>();
            resolveResults = new ArrayList<>();

            // Each server gets a client derived from the shared one, with the caller's connect
            // timeout and the configured read timeout.
            OkHttpClient client = httpClient.newBuilder()
                    .connectTimeout(timeoutMilliSeconds, TimeUnit.MILLISECONDS)
                    .readTimeout(DnsConfig.getInstance().getTimeoutMillis(), TimeUnit.MILLISECONDS)
                    .build();

            callList.add(client.newCall(buildDohRequest(server, domain, Record.TYPE.A, plainHttp)));
            if (ProbeSettings.ipv6Enabled.get()) {
                callList.add(client.newCall(buildDohRequest(server, domain, Record.TYPE.AAAA, plainHttp)));
            }

            // The latch count equals the number of calls, 1 or 2. await returns only once it
            // reaches zero, so each enqueued call must count it down once; await has no time limit
            // of its own.
            CountDownLatch countDownLatch = new CountDownLatch(callList.size());
            int index = 0;
            for (Call call : callList) {
                // Each callback gets its position in callList (0 for A, 1 for AAAA when present),
                // the shared result list, the latch and the domain.
                call.enqueue(new DnsQueryCallback(index, resolveResults, countDownLatch, domain));
                index++;
            }

            try {
                // On interruption the wait ends early and grading runs on whatever results are
                // present.
                countDownLatch.await();
            } catch (InterruptedException ignored) {
            }

            for (DnsAnswer result : resolveResults) {
                // A result with addresses is graded 200. Otherwise its exception is mapped: a
                // value of 200 or more is an HTTP status recovered from a "response: NNN" message,
                // and anything lower becomes errorCode. For example, "response: 404 Not Found"
                // becomes status 404, and a null exception maps to -1.
                if (!result.addresses.isEmpty()) {
                    result.statusCode = HttpURLConnection.HTTP_OK;
                } else {
                    int dnsResolveStatus = errorCodeOf(result.exception);
                    if (dnsResolveStatus >= 200) {
                        result.statusCode = dnsResolveStatus;
                    } else {
                        result.errorCode = dnsResolveStatus;
                    }
                }

                // A later entry with a positive status overwrites an earlier one; for example,
                // entries graded 200 then 503 leave 503.
                if (result.statusCode > 0) {
                    dnsResponse.statusCode = result.statusCode;
                }
            }

            // The error code is filled only when no entry had a status, and it takes the first
            // negative code in list order.
            if (dnsResponse.statusCode == 0) {
                for (DnsAnswer result : resolveResults) {
                    if (result.errorCode < 0) {
                        dnsResponse.errorCode = result.errorCode;
                        break;
                    }
                }
            }
            dnsResponse.records = resolveResults;
            if (dnsResponse.statusCode > 0) {
                return dnsResponse;
            }
        }

        return dnsResponse;
    }

    /**
     * Builds a GET request in the RFC 8484 form: a one-question, recursion-desired DNS message of
     * class IN, base64url-encoded without padding or line breaks into the "dns" parameter of
     * "/dns-query". The host must form a valid URL, since HttpUrl.parse returns null otherwise.
     */
    public static Request buildDohRequest(String host, String domain, Record.TYPE addressFamily, boolean plainHttp) {
        Request.Builder builder = new Request.Builder().header("Accept", dnsMessageMediaType.toString());
        String schema = plainHttp ? "http" : "https";
        HttpUrl dohUrlBase = HttpUrl.parse(schema + "://" + host + "/dns-query");

        Question question = new Question(DnsName.from(domain), addressFamily, Record.CLASS.IN);
        DnsMessage.Builder messageBuilder = DnsMessage.builder();
        ArrayList<Question> questions = new ArrayList<>(1);
        messageBuilder.setQuestions(questions);
        questions.add(question);
        messageBuilder.setRecursionDesired(true);
        DnsMessage dnsRequestMessage = messageBuilder.build();
        String dnsParam = Base64.encodeToString(dnsRequestMessage.toArray(), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);

        Request.Builder b = builder.url(dohUrlBase.newBuilder().addQueryParameter("dns", dnsParam).build())
                .addHeader("User-Agent", "trafficroute");

        // add HttpDNS extra headers
        IHttpDnsDepend depend = HttpDns.getService().depend;
        // Extra headers are added to every DoH request, using the same "am-tag" merge as
        // resolveHttpUrl; all other keys repeat once per value through addHeader.
        if (depend instanceof AbsOptionalHttpDnsDepend) {
            AbsOptionalHttpDnsDepend optionalDepend = (AbsOptionalHttpDnsDepend) depend;
            Map<String, List<String>> headers = optionalDepend.getExtraHeaders();
            if (headers != null) {
                for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                    String k = entry.getKey();
                    List<String> vs = entry.getValue();
                    if (!TextUtils.isEmpty(k) && vs != null && !vs.isEmpty()) {
                        StringBuilder sb = new StringBuilder();
                        boolean isAmTag = false;
                        for (String v : vs) {
                            if (!TextUtils.isEmpty(v)) {
                                if (k.equalsIgnoreCase("am-tag")) {
                                    isAmTag = true;
                                    sb.append(v).append("/");
                                } else {
                                    b.addHeader(k, v);
                                }
                            }
                        }
                        if (isAmTag && sb.length() > 0) {
                            b.addHeader(k, sb.substring(0, sb.lastIndexOf("/")));
                        }
                    }
                }
            }
        }

        return b.build();
    }

    /**
     * The response is closed in every case through the finally block. A response that is not
     * HTTP/2 and not served from cache only logs a warning. A non-2xx code throws "response: CODE
     * MESSAGE", which errorCodeOf parses back into the status. The result pairs the A and AAAA
     * addresses from the answer section with the smallest answer TTL.
     */
    public static Pair<List<InetAddress>, Long> parseDohResponse(String domain, Response response) throws IOException {
        if (response.cacheResponse() == null && response.protocol() != Protocol.HTTP_2) {
            Platform.get().log(Platform.WARN, "Incorrect protocol: " + response.protocol(), null);
        }

        try {
            if (!response.isSuccessful()) {
                throw new IOException("response: " + response.code() + ' ' + response.message());
            }

            ResponseBody body = response.body();
            // The limit is 65536 bytes; an unknown length, reported as -1, passes this check.
            if (body.contentLength() > 64 * 1024) {
                throw new IOException("response size exceeds limit (" + 64 * 1024 + " bytes): " + body.contentLength() + " bytes");
            }

            DnsMessage dnsResponse = new DnsMessage(body.source().readByteArray());

            List<InetAddress> addresses = new ArrayList<>();
            // Only A and AAAA answers are collected; other record types such as CNAME are skipped.
            for (Record<? extends Data> record : new ArrayList<>(dnsResponse.answerSection)) {
                if (record.type == Record.TYPE.A ||
                        record.type == Record.TYPE.AAAA) {
                    Data data = record.payloadData;
                    if (data instanceof A) {
                        addresses.add(((A) data).getInetAddress());
                    }
                    if (data instanceof AAAA) {
                        addresses.add(((AAAA) data).getInetAddress());
                    }
                }
            }

            // The full decoded message is logged only when the logger level is DEBUG or lower.
            if (Logger.level <= Log.DEBUG) {
                Logger.log("veHttpDns", dnsResponse.toString());
            }

            // the smallest answer TTL is computed once and cached on the message
            long minTtl = dnsResponse.getAnswersMinTtl();
            return new Pair<>(addresses, minTtl);
        } finally {
            response.close();
        }
    }

    /**
     * The order of checks matters because of subclassing: the SSL exceptions are IOExceptions, and
     * ConnectException, PortUnreachableException, NoRouteToHostException and BindException are all
     * SocketExceptions, so each is tested before its parent. A null or non-IO exception maps to
     * -1.
     */
    public static int errorCodeOf(Exception e) {
        if (e instanceof SSLHandshakeException) {
            return -148;
        }
        if (e instanceof SSLKeyException) {
            return -149;
        }
        if (e instanceof SSLProtocolException) {
            return -107;
        }
        if (e instanceof SSLPeerUnverifiedException) {
            return -153;
        }

        if (e instanceof UnknownHostException) {
            return -105;
        }

        // A ConnectException defaults to -104, but a known errno text in its message or its
        // cause's message overrides that.
        if (e instanceof ConnectException) {
            return errorCodeOfWithFallback(e, -104);
        } else if (e instanceof PortUnreachableException) {
            return -108;
        } else if (e instanceof NoRouteToHostException) {
            return -109;
        } else if (e instanceof BindException) {
            return -147;
        } else if (e instanceof SocketException) {
            // Any other SocketException defaults to -15 and is refined the same way from the
            // message text.
            return errorCodeOfWithFallback(e, -15);
        } else if (e instanceof MalformedURLException) {
            return -300;
        } else if (e instanceof SocketTimeoutException) {
            return -118;
        } else if (e instanceof ProtocolException) {
            return -901;
        } else if (e instanceof HttpRetryException) {
            String msg = e.getMessage();
            if (TextUtils.isEmpty(msg)) {
                return -196;
            } else {
                if (msg.contains("Too many follow-up requests")) {
                    return -310;
                }
                return -196;
            }
        } else if (e instanceof UnknownServiceException) {
            return -902;
        } else if (e instanceof IOException) {
            String msg = e.getMessage();
            // Example: "response: 401 Unauthorized" has ": " at index 8, so substring(9).trim()
            // gives "401 Unauthorized", split gives "401", and the method returns 401. Unparsable
            // text falls through to -1.
            if (!TextUtils.isEmpty(msg) && msg.contains("response:")) {
                // ex: response: 401 Unauthorized
                String val = msg.substring(msg.indexOf(": ") + 1).trim().split(" ")[0];
                try {
                    return Integer.parseInt(val, 10);
                } catch (Throwable ignored) {
                }
            }
            return -1;
        }

        return -1;
    }

    /**
     * The exception's own message is checked first, and any result other than defVal is returned
     * at once. Otherwise the cause's message is tried, with defVal as its default. For example, a
     * ConnectException whose cause says "ECONNREFUSED" returns -102 instead of -104. Any Throwable
     * during the lookup yields the default.
     */
    public static int errorCodeOfWithFallback(Exception e, int defVal) {
        if (e == null) {
            return defVal;
        }
        int r = defVal;
        try {
            r = errorCodeOfMessage(e.getMessage(), r);
            if (r != defVal) {
                return r;
            }
        } catch (Throwable ignored) {
            return defVal;
        }

        // fall back to the message of the cause
        try {
            Throwable t = e.getCause();
            if (t == null) {
                return r;
            }

            String m = t.getMessage();
            if (TextUtils.isEmpty(m)) {
                return r;
            }
            return errorCodeOfMessage(m, r);
        } catch (Throwable ignored) {
            return r;
        }
    }

    /**
     * Matching is by case-sensitive substring, and the first matching branch wins; a message
     * holding both "ECONNRESET" and "ECONNREFUSED" gives -101. Null, empty or unmatched text
     * returns defVal.
     */
    public static int errorCodeOfMessage(String m, int defVal) {
        if (TextUtils.isEmpty(m)) {
            return defVal;
        }
        int r = defVal;
        if (m.contains("ECONNRESET") || m.contains("Connection reset") || m.contains("reset by peer")) {
            r = -101;
        } else if (m.contains("ECONNREFUSED")) {
            r = -102;
        } else if (m.contains("CONNECTION_ABORTED") || m.contains("connection abort")) {
            r = -103;
        } else if (m.contains("ENETDOWN") || m.contains("Network is unreachable")) {
            r = -106;
        } else if (m.contains("EHOSTUNREACH") || m.contains("ENETUNREACH")) {
            r = -109;
        } else if (m.contains("EADDRNOTAVAIL")) {
            r = -108;
        } else if (m.contains("EADDRINUSE")) {
            r = -147;
        }
        return r;
    }


    /**
     * Result of one DoH query, passed to the query callback and graded in resolveDohParallel.
     * statusCode and errorCode stay 0 until grading, addresses starts empty, and minTtl stays null
     * until it is set.
     */
    public static class DnsAnswer {
        public Record.TYPE queryType;
        public Long minTtl = null;
        public List<InetAddress> addresses = new ArrayList<>();
        public int statusCode;
        public int errorCode;
        public long durationMillis;
        public Exception exception;

        public DnsAnswer(Record.TYPE type) {
            queryType = type;
        }
    }

    /**
     * RESOLVE builds /resolve or DoH requests; SVCMETA builds only /svc_meta requests over
     * HttpURLConnection.
     */
    public enum QueryType {
        RESOLVE,
        SVCMETA
    }
}
