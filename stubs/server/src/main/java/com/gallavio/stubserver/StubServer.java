/*
 * Stand-in for the Gallavio server, which cannot be had: a small working replacement that serves
 * every call the app makes (SAPI under /sapi/, content and thumbnail downloads, client logs, and the
 * SyncML contacts sync), listening on 127.0.0.1 and keeping its data in the folder it is given.
 *
 * Usage: StubServer [port (8080)] [data folder (server-data)]
 */
package com.gallavio.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class StubServer {

    /** Reported as sapiversion: at or above every version gate of the client. */
    static final String SAPI_VERSION = "22.0.0.3";
    static final String SESSION_COOKIE = "JSESSIONID";

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    /** A handler answer that is not the {"data":...} envelope: raw bytes. */
    static final class Raw {
        final int status;
        final String type;
        final byte[] bytes;
        final Map<String, String> headers = new LinkedHashMap<>();

        Raw(int status, String type, byte[] bytes) {
            this.status = status;
            this.type = type;
            this.bytes = bytes;
        }
    }

    /** A handler answer that is a whole envelope (top-level keys such as success or cursor). */
    static final class Full {
        final JsonObject body;

        Full(JsonObject body) {
            this.body = body;
        }
    }

    static final class Session {
        final String id;
        final String validationKey;
        final String userid;

        Session(String id, String validationKey, String userid) {
            this.id = id;
            this.validationKey = validationKey;
            this.userid = userid;
        }
    }

    final Db db;
    private final HttpServer http;
    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<String, Handler> publicRoutes = new HashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Session> sessionsByKey = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    final Accounts accounts;
    final Media media;
    final Labels labels;
    final SyncMl syncMl;
    final Social social;
    final Misc misc;

    public StubServer(int port, File dataDir) throws IOException {
        db = new Db(dataDir);
        accounts = new Accounts(this);
        media = new Media(this);
        labels = new Labels(this);
        syncMl = new SyncMl(this);
        social = new Social(this);
        misc = new Misc(this);

        publicRoutes.put("system", accounts::system);
        publicRoutes.put("login", accounts::login);
        publicRoutes.put("mobile", accounts::mobile);
        publicRoutes.put("oauth2", accounts::oauth2);
        publicRoutes.put("content", media::content);
        publicRoutes.put("thumbnail", media::thumbnail);
        publicRoutes.put("client-log", misc::clientLog);
        publicRoutes.put("shared", labels::setPage);
        publicRoutes.put("service-authorization", social::authorizationPage);
        publicRoutes.put("credential", accounts::credential);
        publicRoutes.put("captcha", misc::captchaImage);
        routes.put("set", labels::mediaSet);
        publicRoutes.put("sync", syncMl::handle);
        routes.put("profile", accounts::profile);
        routes.put("activity", accounts::activity);
        routes.put("media", media::media);
        routes.put("upload", media::upload);
        routes.put("download", media::download);
        routes.put("folder", media::folder);
        routes.put("label", labels::label);
        routes.put("family", social::family);
        routes.put("blog", social::blog);
        routes.put("externalservice", social::externalService);
        routes.put("features", misc::features);
        routes.put("subscription", misc::subscription);
        routes.put("picoftheday", misc::picOfTheDay);
        routes.put("morphcast", misc::morphcast);
        routes.put("sso", misc::sso);
        for (String page : new String[]{"", "terms", "privacy-policy", "privacy", "password", "rate", "help", "images"}) {
            publicRoutes.put(page, misc::page);
        }

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        http.createContext("/", this::exchange);
        http.setExecutor(Executors.newFixedThreadPool(8));
    }

    /** Another name under which a route is served (paths chosen by the client classes). */
    void alias(String first, Handler h, boolean isPublic) {
        (isPublic ? publicRoutes : routes).put(first, h);
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
        ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File data = new File(args.length > 1 ? args[1] : "server-data").getAbsoluteFile();
        StubServer s = new StubServer(port, data);
        s.start();
        System.out.println("Gallavio stub server listening on http://127.0.0.1:" + s.port() + " (data in " + data + ")");
    }

    static long now() {
        return System.currentTimeMillis();
    }

    static String token(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    Session newSession(String userid) {
        Session s = new Session(token(16), token(24), userid);
        sessions.put(s.id, s);
        sessionsByKey.put(s.validationKey, s);
        return s;
    }

    void endSessions(String userid) {
        sessions.values().removeIf(s -> s.userid.equals(userid));
        sessionsByKey.values().removeIf(s -> s.userid.equals(userid));
    }

    /** The session of a request: its cookie, or its validationkey; both must agree when both are sent. */
    private Session sessionOf(Req r) {
        Session byCookie = null;
        String cookies = r.header("Cookie");
        if (cookies != null) {
            for (String c : cookies.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && SESSION_COOKIE.equals(kv[0])) {
                    Session s = sessions.get(kv[1]);
                    if (s != null) {
                        byCookie = s;
                    }
                }
            }
        }
        String key = r.param("validationkey");
        Session byKey = key == null ? null : sessionsByKey.get(key);
        if (byCookie != null && byKey != null && byCookie != byKey) {
            return null;
        }
        return byCookie != null ? byCookie : byKey;
    }

    private void exchange(HttpExchange ex) throws IOException {
        Req r = null;
        try {
            r = new Req(ex, readAll(ex.getRequestBody()));
            Object answer = route(r);
            if (answer instanceof Raw) {
                Raw raw = (Raw) answer;
                raw.headers.forEach((k, v) -> ex.getResponseHeaders().add(k, v));
                send(ex, raw.status, raw.type, raw.bytes);
            } else {
                JsonObject env;
                if (answer instanceof Full) {
                    env = ((Full) answer).body;
                } else {
                    env = new JsonObject();
                    env.add("data", answer instanceof JsonElement ? (JsonElement) answer : new JsonObject());
                }
                if (!env.has("responsetime")) {
                    env.addProperty("responsetime", now());
                }
                send(ex, 200, "application/json; charset=UTF-8", Db.GSON.toJson(env).getBytes(StandardCharsets.UTF_8));
            }
        } catch (ApiError e) {
            JsonObject err = new JsonObject();
            err.addProperty("code", e.code);
            err.addProperty("message", e.getMessage());
            JsonObject env = new JsonObject();
            env.addProperty("responsetime", now());
            env.add("error", err);
            log(r, e.status + " " + e.code);
            send(ex, e.status, "application/json; charset=UTF-8",
                    e.status == 304 ? new byte[0] : Db.GSON.toJson(env).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private Object route(Req r) throws Exception {
        String first = r.resource.contains("/") ? r.resource.substring(0, r.resource.indexOf('/')) : r.resource;
        boolean sapi = r.path.startsWith("/sapi/");
        if (!sapi && "POST".equals(r.method) && SyncMl.isSyncMl(r)) {
            return syncMl.handle(r);
        }
        Handler h = publicRoutes.get(first);
        if (h == null) {
            h = routes.get(first);
            if (h == null) {
                log(r, "404 unknown call");
                throw ApiError.http(404, "Unknown call " + r.key());
            }
            Session s = sessionOf(r);
            if (s == null) {
                s = accounts.sessionFromAuthorization(r);
            }
            if ("blog".equals(first) && (s == null && r.param("userid") != null || !sapi)) {
                return social.publicBlog(r);
            }
            if (s == null) {
                throw new ApiError(401, "HTTP-401", "No valid session");
            }
            r.session = s;
            r.userid = s.userid;
            r.user = accounts.user(s.userid);
            if (r.user == null) {
                throw new ApiError(401, "HTTP-401", "Unknown user");
            }
        }
        return h.handle(r);
    }

    static void log(Req r, String what) {
        System.out.println((r == null ? "?" : r.method + " " + r.path + (r.action.isEmpty() ? "" : "?action=" + r.action)) + " -> " + what);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean empty = bytes.length == 0 || status == 304 || "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, empty ? -1 : bytes.length);
        if (!empty) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static JsonObject o(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            String k = (String) kv[i];
            if (v == null) {
                continue;
            } else if (v instanceof JsonElement) {
                o.add(k, (JsonElement) v);
            } else if (v instanceof Number) {
                o.addProperty(k, (Number) v);
            } else if (v instanceof Boolean) {
                o.addProperty(k, (Boolean) v);
            } else {
                o.addProperty(k, v.toString());
            }
        }
        return o;
    }

    static com.google.gson.JsonArray arr(Object... values) {
        com.google.gson.JsonArray a = new com.google.gson.JsonArray();
        for (Object v : values) {
            if (v instanceof JsonElement) {
                a.add((JsonElement) v);
            } else if (v instanceof Number) {
                a.add((Number) v);
            } else {
                a.add(String.valueOf(v));
            }
        }
        return a;
    }

    static ApiError unknownAction(Req r) {
        log(r, "404 unknown action");
        return ApiError.http(404, "Unknown call " + r.key());
    }
}
