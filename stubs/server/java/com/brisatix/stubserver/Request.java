// Stand-in: part of the replacement of the backend server (and Instagram), which cannot be reached here.
package com.brisatix.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One request to the stand-in servers, with its query, form (url-encoded or JSON) and multipart
 * parts parsed.
 */
class Request {

    /** One multipart part: text parts have no file name. */
    static class Part {
        String name, fileName;
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    final HttpExchange exchange;
    final String method, path, contentType;
    final byte[] body;
    final Map<String, String> query, form;
    final Map<String, Part> parts;
    /** A JSON object body; its plain values are in {@link #form} too. */
    final JsonObject json;
    /** Path variables of the matched route, in order. */
    final List<String> vars = new ArrayList<>();
    /** The member of the access_token, set for /api calls. */
    Store.Member me;

    Request(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        this.method = exchange.getRequestMethod().toUpperCase();
        this.path = exchange.getRequestURI().getRawPath();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        this.contentType = type == null ? "" : type.toLowerCase();
        this.body = readAll(exchange.getRequestBody());
        this.query = parseForm(exchange.getRequestURI().getRawQuery());
        // A body without a content type is read as a form too, as HttpURLConnection sends it.
        this.json = isJson() ? parseJson(bodyText()) : null;
        this.form = json == null && (contentType.startsWith("application/x-www-form-urlencoded") || contentType.isEmpty())
                ? parseForm(bodyText()) : new LinkedHashMap<String, String>();
        if (json != null) {
            json.entrySet().stream().filter(e -> e.getValue().isJsonPrimitive()).forEach(e -> form.put(e.getKey(), e.getValue().getAsString()));
        }
        this.parts = contentType.startsWith("multipart/") ? parseMultipart(body, boundary(type)) : new LinkedHashMap<String, Part>();
    }

    /** A JSON content type, or a body that is a JSON object under another type. */
    boolean isJson() {
        return contentType.contains("json") || (!isMultipart() && bodyText().trim().startsWith("{"));
    }

    boolean isMultipart() {
        return contentType.startsWith("multipart/");
    }

    String bodyText() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /** A form field or a text part, else null. */
    String field(String name) {
        if (form.containsKey(name)) return form.get(name);
        Part p = parts.get(name);
        return p == null ? null : p.text();
    }

    String var(int index) {
        return vars.get(index);
    }

    private static JsonObject parseJson(String text) {
        try {
            return new Gson().fromJson(text, JsonObject.class);
        } catch (JsonParseException e) {
            return null;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(decode(key), decode(value));
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static String boundary(String contentType) {
        for (String param : contentType.split(";")) {
            param = param.trim();
            if (param.toLowerCase().startsWith("boundary=")) {
                String b = param.substring(9);
                return b.startsWith("\"") ? b.substring(1, b.length() - 1) : b;
            }
        }
        return null;
    }

    /** Splits the body at "--boundary" lines; each part is headers, a blank line, then the data. */
    static Map<String, Part> parseMultipart(byte[] body, String boundary) {
        Map<String, Part> parts = new LinkedHashMap<>();
        if (boundary == null) return parts;
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, start);
            if (headerEnd < 0 || next < 0) break;
            Part part = new Part();
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-disposition:")) {
                    part.name = headerParam(line, "name");
                    part.fileName = headerParam(line, "filename");
                }
            }
            int dataEnd = next - 2; // the CRLF before the next delimiter belongs to it
            int dataStart = headerEnd + 4;
            part.data = new byte[Math.max(0, dataEnd - dataStart)];
            System.arraycopy(body, dataStart, part.data, 0, part.data.length);
            if (part.name != null) parts.put(part.name, part);
            pos = next;
        }
        return parts;
    }

    private static String headerParam(String line, String name) {
        for (String param : line.split(";")) {
            param = param.trim();
            if (param.startsWith(name + "=")) {
                String v = param.substring(name.length() + 1);
                return v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1) : v;
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
