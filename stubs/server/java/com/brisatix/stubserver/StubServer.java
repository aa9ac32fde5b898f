// Stand-in: part of the replacement of the backend server (and Instagram), which cannot be reached here.
package com.brisatix.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSocketFactory;

/**
 * Stand-in for the Brisatix backend, which cannot be reached here: a small working server with
 * ../shared/api.md as its contract. It keeps its state in memory ({@link Store}, loaded from
 * stubs/server/seed.json), answers every route of the app's BrisatixApi ({@link Api}), serves the
 * audio and images its replies point to (with HTTP Range), and runs the Instagram stand-in
 * ({@link InstagramStandIn}) beside it.
 *
 * Start: {@code java -cp <classes>:<gson.jar> com.brisatix.stubserver.StubServer [port [seed.json [instagramPort]]]}
 * (defaults 8099, stubs/server/seed.json, 8443); from a test: {@code StubServer.start(0)}.
 */
public class StubServer {

    public static final int DEFAULT_PORT = 8099;
    public static final String DEFAULT_SEED = "stubs/server/seed.json";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final Store store;
    private final Api api;
    private final HttpServer http;
    private final ExecutorService executor;
    private final InstagramStandIn instagram;
    private boolean log;

    private StubServer(int port, int instagramPort, File seed) throws IOException {
        store = new Store(seed);
        api = new Api(store);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
        store.baseUrl = baseUrl();
        try {
            instagram = new InstagramStandIn(store, instagramPort, new File(seed.getAbsoluteFile().getParentFile(), "localhost.p12"), executor);
        } catch (IOException | RuntimeException e) {
            http.stop(0);
            throw e;
        }
    }

    /** Starts on the port (0 = a free one) with the default seed; Instagram on 8443, or a free port with port 0. */
    public static StubServer start(int port) throws IOException {
        return start(port, port == 0 ? 0 : InstagramStandIn.DEFAULT_PORT, DEFAULT_SEED);
    }

    public static StubServer start(int port, int instagramPort, String seedPath) throws IOException {
        return new StubServer(port, instagramPort, new File(seedPath));
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The address to give ServerChooser.setHostAddress, without a trailing slash. */
    public String baseUrl() {
        return "http://localhost:" + port();
    }

    public int instagramPort() {
        return instagram.port();
    }

    public String instagramBaseUrl() {
        return "https://localhost:" + instagramPort();
    }

    /** The state, for tests to check what the app's calls changed. */
    public Store store() {
        return store;
    }

    public void stop() {
        instagram.stop();
        http.stop(0);
        executor.shutdownNow();
    }

    /** A socket factory that trusts the Instagram stand-in's certificate (stubs/server/localhost.p12). */
    public static SSLSocketFactory trustedSocketFactory() {
        return InstagramStandIn.trustedSocketFactory();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        String seed = args.length > 1 ? args[1] : DEFAULT_SEED;
        int instagramPort = args.length > 2 ? Integer.parseInt(args[2]) : InstagramStandIn.DEFAULT_PORT;
        StubServer server = start(port, instagramPort, seed);
        server.log = true;
        System.out.println("Brisatix stub server on " + server.baseUrl() + ", Instagram stand-in on "
                + server.instagramBaseUrl() + " (seed " + seed + "). Ctrl-C stops it.");
    }

    // ******** DISPATCH ********

    private void handle(HttpExchange exchange) {
        try {
            Request r = new Request(exchange);
            if (r.path.startsWith("/media/")) {
                serveMedia(r);
            } else if (r.path.startsWith("/share/") && r.method.equals("GET")) {
                serveShare(r);
            } else {
                serveApi(r);
            }
            if (log) System.out.println(r.method + " " + exchange.getRequestURI() + " -> " + exchange.getResponseCode());
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // the client is gone
            }
        } finally {
            exchange.close();
        }
    }

    /** The envelope {status, data, me, errors}; 403 for /api without a valid access_token. */
    private void serveApi(Request r) throws Exception {
        JsonObject reply = new JsonObject();
        int code = 200;
        synchronized (store) {
            Api.Route route = api.match(r);
            if (route == null) {
                code = 404;
                reply = failure(Collections.singletonMap("general", "No route " + r.method + " " + r.path));
            } else if (r.path.startsWith("/api/") && (r.me = store.memberForToken(r.query.get("access_token"))) == null) {
                code = 403;
                reply = failure(Collections.singletonMap("general", "Invalid or missing access token"));
            } else {
                try {
                    JsonElement data = route.handler.handle(r);
                    reply.addProperty("status", true);
                    reply.add("data", data);
                } catch (Api.Fail f) {
                    reply = failure(f.errors);
                }
                if (r.me != null && route.sendsMe) reply.add("me", store.memberJson(r.me, r.me));
            }
        }
        send(r.exchange, code, "application/json; charset=UTF-8", new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject failure(Map<String, String> errors) {
        JsonObject o = new JsonObject();
        o.addProperty("status", false);
        o.add("errors", new Gson().toJsonTree(errors));
        return o;
    }

    /** Media files, answering "Range: bytes=a-b", "a-" and "-n" with 206 and Content-Range. */
    private void serveMedia(Request r) throws IOException {
        String key = r.path.substring("/media/".length());
        byte[] data = r.method.equals("GET") || r.method.equals("HEAD") ? store.media(key) : null;
        if (data == null) {
            send(r.exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long length = data.length, start = 0, end = length - 1;
        Headers headers = r.exchange.getResponseHeaders();
        headers.set("Accept-Ranges", "bytes");
        headers.set("Content-Type", key.endsWith(".wav") ? "audio/wav" : key.endsWith(".png") ? "image/png" : key.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream");
        Matcher range = RANGE.matcher(String.valueOf(r.exchange.getRequestHeaders().getFirst("Range")).trim());
        boolean partial = range.matches() && !(range.group(1).isEmpty() && range.group(2).isEmpty());
        if (partial) {
            if (range.group(1).isEmpty()) {
                start = Math.max(0, length - Long.parseLong(range.group(2)));
            } else {
                start = Long.parseLong(range.group(1));
                if (!range.group(2).isEmpty()) end = Math.min(end, Long.parseLong(range.group(2)));
            }
            if (start >= length || start > end) {
                headers.set("Content-Range", "bytes */" + length);
                r.exchange.sendResponseHeaders(416, -1);
                return;
            }
            headers.set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        long count = end - start + 1;
        boolean noBody = r.method.equals("HEAD") || count == 0;
        if (noBody) headers.set("Content-Length", String.valueOf(count));
        r.exchange.sendResponseHeaders(partial ? 206 : 200, noBody ? -1 : count);
        if (!noBody) {
            try (OutputStream out = r.exchange.getResponseBody()) {
                out.write(data, (int) start, (int) count);
            }
        }
    }

    /** The page that an episode's share_link opens. */
    private void serveShare(Request r) throws IOException {
        Store.Episode e = store.episode(r.path.substring("/share/".length()));
        String html = e == null ? "<p>Not found</p>" : "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(e.title)
                + "</title></head><body><h1>" + escape(e.title) + "</h1><p>" + escape(e.description) + "</p><audio controls src=\""
                + store.url(e.audioKey) + "\"></audio></body></html>";
        send(r.exchange, e == null ? 404 : 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
