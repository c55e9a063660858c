/*
 * Stand-in for the Gallavio server: user features (those of the user's plan), subscription plans
 * (there is no billing here, so only the free plan can be had; paid plans answer 402), single sign-on
 * ids, pic of the day, client log upload, the montage player page and the web pages the app opens
 * (terms, privacy, password, rate, help, toolbar image).
 */
package com.gallavio.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import static com.gallavio.stubserver.StubServer.arr;
import static com.gallavio.stubserver.StubServer.now;
import static com.gallavio.stubserver.StubServer.o;

/**
 * Each handler takes a Req for the signed-in user, holds the lock on the shared Db while it reads
 * or changes that user's JSON record, and then saves the table it touched. A feature's status
 * comes from matching the plan in the user's subscription record against the fixed plan list; that
 * record is created as the free plan on first use. The free plan packages only facerecognition, so
 * every other feature reads NOTACTIVATABLE, and switching it, or opening the montage page, answers
 * 402. The pic of the day is chosen by the number of whole days since the epoch modulo the count
 * of published live pictures, so it moves daily and also shifts whenever that pool changes.
 */
class Misc {
    static final String[] FEATURES = {"phonebackup", "facerecognition", "editpicture", "montages", "tagging"};
    static final String FREE_PLAN = "free";

    private final StubServer s;
    private final Db db;

    Misc(StubServer s) {
        this.s = s;
        this.db = s.db;
    }

    // ---- features ----

    Object features(Req r) throws ApiError {
        synchronized (db) {
            JsonObject state = Db.obj(r.user, "features");
            if (state == null) {
                state = new JsonObject();
                r.user.add("features", state);
            }
            if (r.resource.equals("features")) {
                JsonArray list = new JsonArray();
                for (String f : FEATURES) {
                    list.add(o("name", f, "status", status(r, state, f), "packages", new JsonArray(), "deactivatable", true));
                }
                return o("features", list);
            }
            String name = r.resource.substring("features/".length());
            if (!java.util.Arrays.asList(FEATURES).contains(name)) {
                throw ApiError.http(404, "Unknown feature " + name);
            }
            boolean on = "activate".equals(r.action);
            if (!on && !"deactivate".equals(r.action)) {
                throw StubServer.unknownAction(r);
            }
            if ("NOTACTIVATABLE".equals(status(r, state, name))) {
                throw new ApiError(402, "HTTP-402", "Payment required: " + name + " is in a paid plan only");
            }
            if (on == "ACTIVE".equals(status(r, state, name))) {
                throw new ApiError(304, "HTTP-304", "Not modified");
            }
            state.addProperty(name, on ? "ACTIVE" : "ACTIVATABLE");
            db.save("users");
            return o("name", name, "status", Db.str(state, name));
        }
    }

    /**
     * A feature of the user's plan is ACTIVE, or as the user switched it (face recognition waits for
     * the user's consent: ACTIVATABLE until then); a feature outside the plan is NOTACTIVATABLE.
     */
    private String status(Req r, JsonObject state, String name) {
        String plan = Db.str(current(r), "plan");
        for (JsonElement p : plans()) {
            if (p.getAsJsonObject().get("name").getAsString().equals(plan)
                    && p.getAsJsonObject().getAsJsonArray("packages").contains(new com.google.gson.JsonPrimitive(name))) {
                return Db.str(state, name) != null ? Db.str(state, name) : "facerecognition".equals(name) ? "ACTIVATABLE" : "ACTIVE";
            }
        }
        return "NOTACTIVATABLE";
    }

    // ---- subscription ----

    private static JsonArray plans() {
        return arr(o("name", FREE_PLAN, "displayname", "Free", "businessvalue", 0, "activateable", true, "price", 0.0,
                        "currency", "USD", "period", "forever", "quota", Media.DEFAULT_QUOTA, "nolimit", false,
                        "packages", arr("facerecognition")),
                o("name", "premium", "displayname", "Premium", "businessvalue", 10, "activateable", true, "price", 2.99,
                        "currency", "USD", "period", "month", "quota", 100L * 1024 * 1024 * 1024, "nolimit", false,
                        "packages", arr("phonebackup", "facerecognition", "editpicture", "montages", "tagging")));
    }

    long quota(String userid, long def) {
        String plan = Db.str(Db.obj(s.accounts.user(userid), "subscription"), "plan");
        for (JsonElement p : plans()) {
            if (p.getAsJsonObject().get("name").getAsString().equals(plan == null ? FREE_PLAN : plan)) {
                return p.getAsJsonObject().get("quota").getAsLong();
            }
        }
        return def;
    }

    private JsonObject current(Req r) {
        JsonObject sub = Db.obj(r.user, "subscription");
        if (sub == null) {
            sub = o("plan", FREE_PLAN, "status", "active", "activationdate", Db.str(r.user, "creationdate"));
            r.user.add("subscription", sub);
            db.save("users");
        }
        return sub;
    }

    Object subscription(Req r) throws ApiError {
        JsonObject d = r.data();
        synchronized (db) {
            switch (r.resource + "?" + r.action) {
                case "subscription/plan?get": {
                    String mine = Db.str(current(r), "plan");
                    JsonArray plans = plans();
                    for (JsonElement p : plans) {
                        JsonObject plan = p.getAsJsonObject();
                        plan.addProperty("messagecode", mine.equals(Db.str(plan, "name")) ? "NA-000" : "NA-001");
                    }
                    return o("plans", plans);
                }
                case "subscription?get":
                    return o("subscription", current(r), "plan", Db.str(current(r), "plan"), "status", Db.str(current(r), "status"));
                case "subscription/history?get":
                case "subscription?get-history":
                    return o("subscriptions", arr(current(r)));
                case "subscription?save":
                case "subscription/plan?save": {
                    JsonObject in = Db.obj(d, "subscription") != null ? Db.obj(d, "subscription") : d;
                    String plan = Db.str(in, "plan") != null ? Db.str(in, "plan") : Db.str(in, "name");
                    if (!FREE_PLAN.equals(plan)) {
                        throw new ApiError(402, "HTTP-402", "Payment required: there is no billing on this server");
                    }
                    JsonObject sub = current(r);
                    sub.addProperty("plan", FREE_PLAN);
                    sub.addProperty("status", "active");
                    db.save("users");
                    s.accounts.changed(r.userid, "subscription");
                    // the free plan starts at once: nothing to migrate to, no renewal
                    return o("plan", FREE_PLAN);
                }
                case "subscription?cancel":
                case "subscription/plan?cancel": {
                    JsonObject sub = current(r);
                    sub.addProperty("plan", FREE_PLAN);
                    db.save("users");
                    s.accounts.changed(r.userid, "subscription");
                    return o("plan", FREE_PLAN);
                }
                default:
                    throw StubServer.unknownAction(r);
            }
        }
    }

    // ---- single sign-on id (opens the server's web pages signed in) ----

    static final long SSO_SECONDS = 300;

    Object sso(Req r) throws ApiError {
        if (!"get".equals(r.action)) {
            throw StubServer.unknownAction(r);
        }
        String ssoid = StubServer.token(16);
        long expiration = now() + SSO_SECONDS * 1000;
        synchronized (db) {
            db.table("ssoids").add(ssoid, o("userid", r.userid, "expirationtime", expiration));
            db.save("ssoids");
        }
        return o("ssoid", ssoid, "expirationtime", expiration);
    }

    // ---- web pages the app opens (terms, privacy, password, rate, help) and the toolbar image ----

    private static final String[][] PAGES = {
            {"", "Gallavio", "Your photos, videos, music, files and contacts, backed up on this server."},
            {"terms", "Terms and conditions", "By using Gallavio you agree to keep on this server only content you have the right to store."},
            {"privacy-policy", "Privacy policy", "Your content and contacts are kept on this server only and shared only where you share them."},
            {"privacy", "Privacy", "Your content and contacts are kept on this server only and shared only where you share them."},
            {"password/recover", "Recover your password", "Ask the administrator of this server to set a new password for your account."},
            {"password/change", "Change your password", "Ask the administrator of this server to change the password of your account."},
            {"rate", "Rate Gallavio", "Thank you for rating Gallavio."},
            {"help", "Help", "Gallavio backs up your photos, videos, music, files and contacts. Sign in with your account to start."},
    };

    Object page(Req r) throws Exception {
        if ("images/toolbar.png".equals(r.resource)) {
            return toolbarImage();
        }
        for (String[] p : PAGES) {
            if (p[0].equals(r.resource)) {
                String html = "<html><head><meta charset=\"UTF-8\"><title>" + p[1] + "</title></head><body><h1>" + p[1]
                        + "</h1><p>" + p[2] + "</p></body></html>";
                return new StubServer.Raw(200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
            }
        }
        throw ApiError.http(404, "No page " + r.resource);
    }

    /** A tile for the toolbar background (repeated across): the app's primary colours, top to bottom. */
    private static StubServer.Raw toolbarImage() throws Exception {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(16, 112, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setPaint(new java.awt.GradientPaint(0, 0, new java.awt.Color(0x1E88E5), 0, 112, new java.awt.Color(0x1565C0)));
        g.fillRect(0, 0, 16, 112);
        g.dispose();
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", bos);
        return new StubServer.Raw(200, "image/png", bos.toByteArray());
    }

    // ---- pic of the day ----

    /** Today's pick among the pictures their owners published through a public link (sets). */
    private JsonObject todaysPicture() {
        List<JsonObject> pool = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : db.table("sets").entrySet()) {
            for (JsonElement id : e.getValue().getAsJsonObject().getAsJsonArray("items")) {
                JsonObject it = s.media.item(id.getAsString());
                if (Media.live(it) && "picture".equals(Db.str(it, "mediatype")) && !pool.contains(it)) {
                    pool.add(it);
                }
            }
        }
        return pool.isEmpty() ? null : pool.get((int) ((now() / 86400000L) % pool.size()));
    }

    Object picOfTheDay(Req r) throws Exception {
        synchronized (db) {
            JsonObject it = todaysPicture();
            if (it == null) {
                throw new ApiError("POD-1000", "No picture of the day");
            }
            switch (r.action) {
                case "get": {
                    // The user's own copy once imported (origin omh); else the public picture, not in the user's library
                    for (Map.Entry<String, JsonElement> e : db.table("items").entrySet()) {
                        JsonObject mine = e.getValue().getAsJsonObject();
                        if (Media.live(mine) && r.userid.equals(Db.str(mine, "owner"))
                                && (mine == it || Db.str(it, "id").equals(Db.str(mine, "importedfrom")))) {
                            return o("item", s.media.pub(mine, r.base()));
                        }
                    }
                    JsonObject pub = s.media.pub(it, r.base());
                    pub.add("origin", o("name", "picoftheday"));
                    return o("item", pub);
                }
                case "import": {
                    for (Map.Entry<String, JsonElement> e : db.table("items").entrySet()) {
                        JsonObject mine = e.getValue().getAsJsonObject();
                        if (Media.live(mine) && r.userid.equals(Db.str(mine, "owner"))
                                && (mine == it || Db.str(it, "id").equals(Db.str(mine, "importedfrom")))) {
                            throw new ApiError("POD-1001", "Already imported");
                        }
                    }
                    JsonObject copy = (JsonObject) s.media.copyTo(r, it, null);
                    s.media.item(Db.str(copy, "id")).addProperty("importedfrom", Db.str(it, "id"));
                    db.save("items");
                    return o("item", copy);
                }
                default:
                    throw StubServer.unknownAction(r);
            }
        }
    }

    // ---- captcha (for sign-up) ----

    /** system/captcha?action=get: a token and the URL of its picture. */
    Object captcha(Req r) {
        String code = String.valueOf(10000 + (int) (Math.random() * 90000));
        String token = StubServer.token(12);
        synchronized (db) {
            db.table("captchas").addProperty(token, code);
            db.save("captchas");
        }
        return o("url", r.base() + "/captcha/" + token, "token", token);
    }

    /** /captcha/<token>: the picture of the code. */
    Object captchaImage(Req r) throws Exception {
        String code = Db.str(db.table("captchas"), r.resource.substring(r.resource.indexOf('/') + 1));
        if (code == null) {
            throw ApiError.http(404, "Unknown captcha");
        }
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(160, 50, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, 160, 50);
        g.setColor(java.awt.Color.DARK_GRAY);
        g.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.BOLD, 32));
        g.drawString(code, 20, 36);
        g.dispose();
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", bos);
        return new StubServer.Raw(200, "image/png", bos.toByteArray());
    }

    // ---- client log (Basic userid:password, or the OAuth2 tokens as on the other calls) ----

    Object clientLog(Req r) throws Exception {
        String auth = r.header("Authorization");
        String userid = null;
        if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            String[] up = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            JsonObject u = s.accounts.user(up[0]);
            if (u != null && up.length == 2 && up[1].equals(Db.str(u, "password"))) {
                userid = up[0];
            }
        } else {
            StubServer.Session t = s.accounts.sessionFromAuthorization(r);
            if (t != null) {
                userid = t.userid;
            }
        }
        if (userid == null) {
            throw ApiError.http(401, "Unknown user");
        }
        String device = r.header("x-gallavio-syncdeviceid");
        File f = new File(db.userDir(userid, "logs"), now() + "-" + (device == null ? "device" : device.replaceAll("[^A-Za-z0-9_-]", "_")) + ".txt");
        Files.write(f.toPath(), r.body);
        StubServer.log(r, "client log stored in " + f);
        return new StubServer.Raw(200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
    }

    // ---- montage player ----

    Object morphcast(Req r) throws ApiError {
        if (r.resource.endsWith("report")) {
            return new StubServer.Raw(200, "text/plain", new byte[0]);
        }
        if ("NOTACTIVATABLE".equals(status(r, Db.obj(r.user, "features"), "montages"))) {
            throw new ApiError(402, "HTTP-402", "Payment required: montages is in a paid plan only");
        }
        StringBuilder html = new StringBuilder("<html><head><title>Montage</title></head><body>");
        String labelid = r.param("labelid");
        JsonObject l = labelid == null ? null : Db.obj(db.table("labels"), labelid);
        if (l != null && !l.has("deleted")) {
            for (JsonElement id : l.getAsJsonArray("items")) {
                JsonObject it = s.media.item(id.getAsString());
                if (Media.live(it) && s.media.canSee(r.userid, it) && "picture".equals(Db.str(it, "mediatype"))) {
                    html.append("<img src=\"").append(Db.str(s.media.pub(it, r.base()), "url")).append("\"/>");
                }
            }
        }
        return new StubServer.Raw(200, "text/html; charset=UTF-8", html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }
}
