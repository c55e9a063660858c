/*
 * Stand-in for the Gallavio server: one HTTP request as the handlers see it.
 * SAPI calls are <base>/sapi/<resource>?action=<action>&k=v...; the body is JSON {"data":{...}}
 * whatever its Content-Type.
 */
package com.gallavio.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

class Req {
    final HttpExchange ex;
    final String method;
    final String path;
    /** For /sapi/a/b: "a/b"; else the path without its leading slash. */
    final String resource;
    final String action;
    final Map<String, String> q = new LinkedHashMap<>();
    final byte[] body;
    private JsonObject json;
    /** The signed-in user (from the session), null on public calls. */
    JsonObject user;
    String userid;
    StubServer.Session session;

    Req(HttpExchange ex, byte[] body) {
        this.ex = ex;
        this.method = ex.getRequestMethod();
        this.path = ex.getRequestURI().getRawPath();
        this.body = body;
        String p = decode(path);
        if (p.startsWith("/sapi/")) {
            p = p.substring(6);
        } else if (p.startsWith("/")) {
            p = p.substring(1);
        }
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        resource = p;
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                q.put(decode(k), decode(v));
            }
        }
        String a = q.get("action");
        action = a == null || a.isEmpty() || "null".equals(a) ? "" : a;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    String header(String name) {
        return ex.getRequestHeaders().getFirst(name);
    }

    String param(String name) {
        return q.get(name);
    }

    /** The whole JSON body (empty object when the body is empty or not JSON). */
    JsonObject json() {
        if (json == null) {
            json = new JsonObject();
            String s = new String(body, StandardCharsets.UTF_8).trim();
            if (s.startsWith("{")) {
                try {
                    JsonElement e = JsonParser.parseString(s);
                    if (e.isJsonObject()) {
                        json = e.getAsJsonObject();
                    }
                } catch (RuntimeException ignored) {
                    // not JSON: handlers that need JSON see an empty body
                }
            }
        }
        return json;
    }

    /** The body's "data" object (empty object when absent). */
    JsonObject data() {
        JsonObject d = Db.obj(json(), "data");
        return d == null ? new JsonObject() : d;
    }

    /** "http://host:port" as the client addressed this server. */
    String base() {
        String host = header("Host");
        return "http://" + (host == null ? "127.0.0.1" : host);
    }

    String key() {
        return method + " " + resource + "?" + action;
    }
}
