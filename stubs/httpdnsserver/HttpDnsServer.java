// Stands in for the HTTP DNS service's servers, which can't be had here: GET /resolve (the JSON
// API), GET /svc_meta and GET /dns-query (DNS over HTTPS), answered over loopback HTTP and HTTPS
// (a self-signed certificate made at start) from the names and addresses it is given.
package httpdnsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.minidns.dnsmessage.DnsMessage;
import org.minidns.dnsmessage.Question;
import org.minidns.record.A;
import org.minidns.record.AAAA;
import org.minidns.record.Record;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class HttpDnsServer {
    /** Addresses by host, each with its TTL in seconds. */
    private final Map<String, List<Object[]>> hosts = new ConcurrentHashMap<>();
    /** Every request's path and query, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** While set, every connection is closed without an answer. */
    public volatile boolean failing;
    public volatile String svcMeta = "{}";
    public final SSLContext sslContext;
    private final HttpServer http;
    private final HttpsServer https;

    public HttpDnsServer() throws Exception {
        sslContext = selfSignedContext();
        InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        http = HttpServer.create(loopback, 0);
        https = HttpsServer.create(loopback, 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
    }

    public HttpDnsServer add(String host, int ttl, String... ips) throws IOException {
        for (String ip : ips) {
            hosts.computeIfAbsent(host, h -> new CopyOnWriteArrayList<>()).add(new Object[]{InetAddress.getByName(ip), ttl});
        }
        return this;
    }

    public void setSvcMeta(long ts, int updateIntervalMin, List<String> mainDomains, List<String> backupDomains) throws JSONException {
        JSONObject meta = new JSONObject().put("main_domains", new JSONArray(mainDomains))
                .put("backup_domains", new JSONArray(backupDomains));
        svcMeta = new JSONObject().put("ts", ts).put("update_interval_min", updateIntervalMin).put("svc_meta", meta).toString();
    }

    /** "127.0.0.1:port" of the http or the https listener. */
    public String address(boolean secure) {
        return "127.0.0.1:" + (secure ? https : http).getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(exchange.getRequestURI().getPath() + "?" + query);
        if (failing) {
            throw new IOException("failing");
        }
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        byte[] body;
        String type = "application/json";
        try {
            switch (exchange.getRequestURI().getPath()) {
                case "/resolve":
                    body = resolve(params.get("domain"), exchange.getRemoteAddress().getAddress().getHostAddress());
                    break;
                case "/svc_meta":
                    body = svcMeta.getBytes(StandardCharsets.UTF_8);
                    break;
                case "/dns-query":
                    // Only a GET request with a base64url "dns" query parameter is answered here.
                    // A POST that carries the DNS message in its body, which RFC 8484 servers
                    // accept, has no such parameter, so it gets 400 from this stub.
                    body = dnsQuery(Base64.getUrlDecoder().decode(params.get("dns")));
                    type = "application/dns-message";
                    break;
                default:
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
            }
        } catch (Exception e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** One host: {host, ips, ttl, cip}; a comma list: {dns: [...], cip}. */
    private byte[] resolve(String domain, String clientIp) throws JSONException {
        String[] names = domain.split(",");
        JSONArray answers = new JSONArray();
        for (String name : names) {
            JSONArray ips = new JSONArray();
            long ttl = 0;
            for (Object[] entry : hosts.getOrDefault(name, new ArrayList<>())) {
                ips.put(((InetAddress) entry[0]).getHostAddress());
                ttl = ttl == 0 ? (Integer) entry[1] : Math.min(ttl, (Integer) entry[1]);
            }
            answers.put(new JSONObject().put("host", name).put("ips", ips).put("ttl", ttl));
        }
        JSONObject root = names.length == 1 ? answers.getJSONObject(0) : new JSONObject().put("dns", answers);
        return root.put("cip", clientIp).toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The A or AAAA records of the asked name, each with its TTL; NXDOMAIN for an unknown name. */
    private byte[] dnsQuery(byte[] message) throws IOException {
        DnsMessage query = new DnsMessage(message);
        Question question = query.getQuestion();
        String name = question.name.toString();
        // This lookup is case-sensitive, so a name that differs from an added host only in letter
        // case gets NXDOMAIN from this stub. Real DNS matches names without regard to case.
        List<Object[]> entries = hosts.get(name.endsWith(".") ? name.substring(0, name.length() - 1) : name);
        DnsMessage.Builder reply = query.getResponseBuilder(entries == null
                ? DnsMessage.RESPONSE_CODE.NX_DOMAIN : DnsMessage.RESPONSE_CODE.NO_ERROR);
        for (Object[] entry : entries == null ? new ArrayList<Object[]>() : entries) {
            long ttl = (Integer) entry[1];
            if (question.type == Record.TYPE.A && entry[0] instanceof Inet4Address) {
                reply.addAnswer(new Record<>(question.name, Record.TYPE.A, Record.CLASS.IN, ttl, new A((Inet4Address) entry[0]), false));
            } else if (question.type == Record.TYPE.AAAA && entry[0] instanceof Inet6Address) {
                reply.addAnswer(new Record<>(question.name, Record.TYPE.AAAA, Record.CLASS.IN, ttl, new AAAA((Inet6Address) entry[0]), false));
            }
        }
        return reply.build().toArray();
    }

    /**
     * A TLS context holding a new EC key with a self-signed certificate for 127.0.0.1 and
     * localhost, that also trusts that certificate (clients in the same process can use it).
     */
    public static SSLContext selfSignedContext() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair keys = generator.generateKeyPair();
        byte[] ecdsaSha256 = der(0x30, hex("06082a8648ce3d040302"));
        byte[] name = der(0x30, der(0x31, der(0x30, hex("0603550403"), der(0x0c, "127.0.0.1".getBytes(StandardCharsets.US_ASCII)))));
        SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmmss'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        byte[] validity = der(0x30, der(0x17, utc.format(new Date(now - 86400000L)).getBytes(StandardCharsets.US_ASCII)),
                der(0x17, utc.format(new Date(now + 30 * 86400000L)).getBytes(StandardCharsets.US_ASCII)));
        byte[] altNames = der(0x30, der(0x87, new byte[]{127, 0, 0, 1}), der(0x82, "localhost".getBytes(StandardCharsets.US_ASCII)));
        byte[] extensions = der(0xa3, der(0x30, der(0x30, hex("0603551d11"), der(0x04, altNames))));
        byte[] tbs = der(0x30, der(0xa0, hex("020102")), der(0x02, BigInteger.valueOf(now).toByteArray()),
                ecdsaSha256, name, validity, name, keys.getPublic().getEncoded(), extensions);
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(keys.getPrivate());
        signer.update(tbs);
        byte[] signature = signer.sign();
        byte[] bitString = new byte[signature.length + 1];
        System.arraycopy(signature, 0, bitString, 1, signature.length);
        byte[] encoded = der(0x30, tbs, ecdsaSha256, der(0x03, bitString));
        Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));

        char[] password = "httpdns".toCharArray();
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null, null);
        store.setKeyEntry("server", keys.getPrivate(), password, new Certificate[]{cert});
        store.setCertificateEntry("trusted", cert);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, password);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return context;
    }

    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            body.write(part, 0, part.length);
        }
        int length = body.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (length >= 256) {
            out.write(0x82);
            out.write(length >> 8);
        } else if (length >= 128) {
            out.write(0x81);
        }
        out.write(length & 0xff);
        out.write(body.toByteArray(), 0, length);
        return out.toByteArray();
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
