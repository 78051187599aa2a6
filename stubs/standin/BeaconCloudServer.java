// Stand-in for the beacon SDK's config service and events endpoint, served on 127.0.0.1 for runs and tests.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * GET /v5/configs/{token} serves the config stored for the token (404 when there is none, 304 when
 * If-Modified-Since matches, gzip when accepted); POST /v1/capture keeps each (gzip) event post.
 * install() points the SDK at this server through the system properties it reads.
 */
public class BeaconCloudServer {
    private final HttpServer server;
    private final Map<String, byte[]> configs = new ConcurrentHashMap<>();
    private final Map<String, String> lastModified = new ConcurrentHashMap<>();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<String> configRequests = new CopyOnWriteArrayList<>();

    public BeaconCloudServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v5/configs/", this::serveConfig);
        server.createContext("/v1/capture", this::capture);
        server.start();
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void install() {
        System.setProperty("cyrevik.config.url", base() + "/v5/configs/");
        System.setProperty("cyrevik.events.url", base() + "/v1/capture");
    }

    public void putConfig(String token, byte[] config) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        configs.put(token, config);
        lastModified.put(token, format.format(new Date()));
    }

    /** The request URIs of the config fetches, in order. */
    public List<String> configRequests() {
        return configRequests;
    }

    /** The bodies of the event posts, unzipped, in order. */
    public List<String> events() {
        return events;
    }

    public void stop() {
        server.stop(0);
    }

    private void serveConfig(HttpExchange exchange) throws IOException {
        configRequests.add(exchange.getRequestURI().toString());
        String token = exchange.getRequestURI().getPath().substring("/v5/configs/".length());
        byte[] config = configs.get(token);
        if (config == null) {
            exchange.sendResponseHeaders(404, -1);
        } else if (lastModified.get(token).equals(exchange.getRequestHeaders().getFirst("If-Modified-Since"))) {
            exchange.sendResponseHeaders(304, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "application/x-protobuf");
            exchange.getResponseHeaders().set("Last-Modified", lastModified.get(token));
            String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
            boolean gzip = accept != null && accept.contains("gzip");
            if (gzip) {
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = gzip ? new GZIPOutputStream(exchange.getResponseBody()) : exchange.getResponseBody()) {
                out.write(config);
            }
        }
        exchange.close();
    }

    private void capture(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        in.transferTo(body);
        events.add(body.toString(StandardCharsets.UTF_8));
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }

    /** Usage: BeaconCloudServer port token=config.pb ...; prints each event post it receives. */
    public static void main(String[] args) throws IOException, InterruptedException {
        BeaconCloudServer cloud = new BeaconCloudServer(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            cloud.putConfig(pair[0], Files.readAllBytes(Paths.get(pair[1])));
        }
        System.out.println("config " + cloud.base() + "/v5/configs/  events " + cloud.base() + "/v1/capture");
        for (int seen = 0; ; Thread.sleep(1000)) {
            while (seen < cloud.events.size()) {
                System.out.println(cloud.events.get(seen++));
            }
        }
    }
}
