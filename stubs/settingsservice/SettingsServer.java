// Replacement for the upload settings service (GET <base URL>/app/monitor/settings?<query>), which
// can't be had here. It listens on loopback only, answers every GET of that path with the settings
// JSON it is started with (the shape UploadCloudControlResp maps), and records each request's raw
// query. Other paths answer 404, other methods 405. Point the uploader at it with the system
// property UploadCloudControl reads (bduploader.settings.base_url = baseUrl()).
package settingsservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SettingsServer {
    public static final String PATH = "/app/monitor/settings";

    private final HttpServer server;
    private final String settingsJson;
    private final List<String> queries = new CopyOnWriteArrayList<>();

    public SettingsServer(String settingsJson) throws IOException {
        this.settingsJson = settingsJson;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    /** The base URL to hand to the uploader, e.g. http://127.0.0.1:40123 */
    public String baseUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":"
                + server.getAddress().getPort();
    }

    /** Raw (still URL-encoded) queries of the settings requests received, in order. */
    public List<String> queries() {
        return queries;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body = settingsJson.getBytes(StandardCharsets.UTF_8);
        if (!PATH.equals(exchange.getRequestURI().getPath())) {
            status = 404;
        } else if (!"GET".equals(exchange.getRequestMethod())) {
            status = 405;
        } else {
            queries.add(String.valueOf(exchange.getRequestURI().getRawQuery()));
        }
        if (status != 200) {
            body = new byte[0];
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
