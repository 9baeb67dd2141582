// Stand-in for the meeting platform's HTTP API (see PlatformServer): one request as the platform
// sees it (method, path, query, form or JSON body, headers) and the ways it answers.
package com.drabefen.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class Exchange {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    /** resCode of a successful envelope answer. */
    static final int OK = 1;

    final HttpExchange http;
    final String method;
    final String path;
    final Map<String, String> query;
    final String body;
    /** The body as sent (log uploads are binary). */
    final byte[] bytes;
    private Map<String, String> form;

    Exchange(HttpExchange http) throws IOException {
        this.http = http;
        this.method = http.getRequestMethod().toUpperCase();
        this.path = NetworkConfig.trimSlash(http.getRequestURI().getPath());
        this.query = parsePairs(http.getRequestURI().getRawQuery());
        this.bytes = http.getRequestBody().readAllBytes();
        this.body = new String(bytes, StandardCharsets.UTF_8);
    }

    String header(String name) {
        return http.getRequestHeaders().getFirst(name);
    }

    /** Fields of an application/x-www-form-urlencoded body (empty for other bodies). */
    Map<String, String> form() {
        if (form == null) {
            String type = header("Content-Type");
            form = type != null && type.startsWith("application/x-www-form-urlencoded")
                    ? parsePairs(body) : new LinkedHashMap<>();
        }
        return form;
    }

    String param(String name) {
        String value = form().get(name);
        return value != null ? value : query.get(name);
    }

    /** The body as a JSON object, or an empty object when it is not one. */
    JsonObject json() {
        try {
            JsonElement element = JsonParser.parseString(body);
            return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    /** Success envelope: {resCode:1, resMessage, result}. */
    void ok(Object result) throws IOException {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("resCode", OK);
        envelope.addProperty("resMessage", "success");
        envelope.add("result", GSON.toJsonTree(result));
        send(200, envelope);
    }

    /** Success envelope of one page of a list: {resCode:1, resMessage, totalCount, result:[...]}. */
    void okPage(Object page, int totalCount) throws IOException {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("resCode", OK);
        envelope.addProperty("resMessage", "success");
        envelope.addProperty("totalCount", totalCount);
        envelope.add("result", GSON.toJsonTree(page));
        send(200, envelope);
    }

    /** Refusal envelope with HTTP 200: {resCode, resMessage}. */
    void fail(int resCode, String message) throws IOException {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("resCode", resCode);
        envelope.addProperty("resMessage", message);
        send(200, envelope);
    }

    void send(int status, JsonElement json) throws IOException {
        send(status, "application/json;charset=utf-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    void send(int status, String contentType, byte[] bytes) throws IOException {
        http.getResponseHeaders().set("Content-Type", contentType);
        http.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = http.getResponseBody()) {
                out.write(bytes);
            }
        }
        http.close();
    }

    static Map<String, String> parsePairs(String raw) {
        Map<String, String> pairs = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return pairs;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            pairs.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return pairs;
    }
}
