// Stand-in: part of the replacement of the backend server (and Instagram), which cannot be reached here.
package com.brisatix.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for Instagram's legacy OAuth and media API, which cannot be reached here. It answers
 * over HTTPS with a self-signed certificate for localhost (stubs/server/localhost.p12, made once
 * with keytool) that runs and tests trust through {@link #trustedSocketFactory()}:
 * GET /oauth/authorize, POST /oauth/access_token and GET /v1/users/{self|id}/media/recent. The
 * account and its pictures come from the "instagram" part of the seed file.
 */
public class InstagramStandIn {

    public static final int DEFAULT_PORT = 8443;
    public static final String KEYSTORE = "stubs/server/localhost.p12";
    public static final String KEYSTORE_PASSWORD = "brisatix";

    private final Store store;
    private final HttpsServer https;
    /** Authorization codes not yet exchanged, and the tokens handed out. */
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();

    InstagramStandIn(Store store, int port, File keystore, Executor executor) throws IOException {
        this.store = store;
        https = HttpsServer.create(new InetSocketAddress(port), 0);
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(load(keystore), KEYSTORE_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            https.setHttpsConfigurator(new HttpsConfigurator(context));
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot use the keystore " + keystore, e);
        }
        https.createContext("/", this::handle);
        https.setExecutor(executor);
        https.start();
    }

    int port() {
        return https.getAddress().getPort();
    }

    void stop() {
        https.stop(0);
    }

    /**
     * Trusts the stand-in's certificate ({@link #KEYSTORE}, relative to the working folder), for
     * HttpsURLConnection.setDefaultSSLSocketFactory in runs and tests.
     */
    public static SSLSocketFactory trustedSocketFactory() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(load(new File(KEYSTORE)));
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);
            return context.getSocketFactory();
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("Cannot read " + KEYSTORE, e);
        }
    }

    private static KeyStore load(File file) throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        return ks;
    }

    private void handle(HttpExchange exchange) {
        try {
            Request r = new Request(exchange);
            synchronized (store) {
                if (r.method.equals("GET") && r.path.equals("/oauth/authorize")) {
                    authorize(r);
                } else if (r.method.equals("POST") && r.path.equals("/oauth/access_token")) {
                    accessToken(r);
                } else if (r.method.equals("GET") && r.path.matches("/v1/users/[^/]+/media/recent/?")) {
                    recentMedia(r);
                } else {
                    error(r, 404, "APINotFoundError", "this endpoint does not exist");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    /**
     * The sign-in page: a link back to redirect_uri with a new code.
     */
    private void authorize(Request r) throws IOException {
        String redirect = r.query.get("redirect_uri");
        // Any non-empty client_id and any redirect_uri are accepted here, and response_type is not
        // read, whereas Instagram checked both against the registered client and refused unknown
        // redirect addresses.
        if (r.query.get("client_id") == null || redirect == null || store.instagram == null) {
            error(r, 400, "OAuthException", "client_id and redirect_uri are required");
            return;
        }
        String code = UUID.randomUUID().toString().replace("-", "");
        codes.put(code, redirect);
        String target = StubServer.escape(redirect + "?code=" + code);
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Instagram</title></head><body>"
                + "<p>Sign in as " + StubServer.escape(store.instagram.username) + "</p>"
                + "<a id=\"authorize\" href=\"" + target + "\">Authorize</a></body></html>";
        StubServer.send(r.exchange, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** Exchanges a code for {access_token, user:{id, username, full_name, profile_picture}}. */
    private void accessToken(Request r) throws IOException {
        String code = r.field("code");
        // Any client_id and client_secret are accepted, and redirect_uri is neither required nor
        // compared with the one stored for the code, whereas Instagram rejected an unknown client,
        // a wrong secret or a redirect_uri that differed from the one used to authorize.
        if (r.field("client_id") == null || r.field("client_secret") == null || !"authorization_code".equals(r.field("grant_type"))) {
            error(r, 400, "OAuthException", "client_id, client_secret and grant_type=authorization_code are required");
            return;
        }
        if (code == null || codes.remove(code) == null) {
            error(r, 400, "OAuthException", "Matching code was not found or was already used");
            return;
        }
        String token = store.instagram.id + "." + UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, store.instagram.id);
        JsonObject user = new JsonObject();
        user.addProperty("id", store.instagram.id);
        user.addProperty("username", store.instagram.username);
        user.addProperty("full_name", store.instagram.fullName);
        user.addProperty("profile_picture", store.url("img/ig-0-150.png"));
        JsonObject o = new JsonObject();
        o.addProperty("access_token", token);
        o.add("user", user);
        json(r, 200, o);
    }

    /** The account's pictures; their addresses are served by the backend stand-in's /media. */
    private void recentMedia(Request r) throws IOException {
        if (r.query.get("access_token") == null || !tokens.containsKey(r.query.get("access_token"))) {
            error(r, 400, "OAuthAccessTokenException", "The access_token provided is invalid.");
            return;
        }
        JsonArray data = new JsonArray();
        // The {self|id} path segment is ignored: every valid token gets the seeded account's
        // pictures, all of them in one page with no pagination object, whereas Instagram answered
        // with the named user's media a page at a time.
        for (int i = 0; i < store.instagram.images.size(); i++) {
            JsonObject images = new JsonObject();
            images.add("thumbnail", image("img/ig-" + i + "-150.png", 150));
            images.add("standard_resolution", image("img/ig-" + i + "-640.png", 640));
            JsonObject item = new JsonObject();
            item.addProperty("id", store.instagram.id + "_" + i);
            item.addProperty("type", "image");
            item.add("images", images);
            data.add(item);
        }
        JsonObject meta = new JsonObject();
        meta.addProperty("code", 200);
        JsonObject o = new JsonObject();
        o.add("meta", meta);
        o.add("data", data);
        json(r, 200, o);
    }

    private JsonObject image(String key, int size) {
        JsonObject o = new JsonObject();
        o.addProperty("url", store.url(key));
        o.addProperty("width", size);
        o.addProperty("height", size);
        return o;
    }

    private void error(Request r, int code, String type, String message) throws IOException {
        JsonObject meta = new JsonObject();
        meta.addProperty("error_type", type);
        meta.addProperty("code", code);
        meta.addProperty("error_message", message);
        json(r, code, meta);
    }

    private void json(Request r, int code, JsonObject o) throws IOException {
        StubServer.send(r.exchange, code, "application/json; charset=UTF-8", new Gson().toJson(o).getBytes(StandardCharsets.UTF_8));
    }
}
