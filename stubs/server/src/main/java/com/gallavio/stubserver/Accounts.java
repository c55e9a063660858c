/*
 * Stand-in for the Gallavio server: system information, sign-up, login (Basic or OAuth2 header),
 * sessions, OAuth2 tokens, profile, devices, push tokens, properties, roles, profile photo,
 * last syncs, changes since a time and activity reports.
 */
package com.gallavio.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;

import static com.gallavio.stubserver.StubServer.arr;
import static com.gallavio.stubserver.StubServer.now;
import static com.gallavio.stubserver.StubServer.o;

class Accounts {
    /** Access token lifetime, seconds. */
    static final long TOKEN_SECONDS = 3600;

    private final StubServer s;
    private final Db db;

    Accounts(StubServer s) {
        this.s = s;
        this.db = s.db;
    }

    JsonObject user(String userid) {
        synchronized (db) {
            return Db.obj(db.table("users"), userid);
        }
    }

    void saveUsers() {
        db.save("users");
    }

    /** Marks a change of the user's profile, photo, subscription or family status for profile/changes. */
    void changed(String userid, String type) {
        synchronized (db) {
            JsonObject u = user(userid);
            if (u == null) {
                return;
            }
            JsonObject ch = Db.obj(u, "changes");
            if (ch == null) {
                ch = new JsonObject();
                u.add("changes", ch);
            }
            ch.addProperty(type, now());
            saveUsers();
        }
    }

    // ---- system (no session) ----

    Object system(Req r) throws ApiError {
        switch (r.resource + "?" + r.action) {
            case "system/information?get": {
                JsonObject info = o("sapiversion", StubServer.SAPI_VERSION,
                        "features", arr("facerecognition", "montages", "tagging"),
                        "logininfo", o("loginfields", arr("userid")),
                        "brand-id", "gallavio",
                        "montages.reporting.urls", r.base() + "/morphcast/report",
                        "face-recognition.enable", true,
                        "unique-country-code", "US");
                info.addProperty("responsetime", now());
                return new StubServer.Full(info);
            }
            case "system/country?get": {
                JsonArray countries = new JsonArray();
                String[][] list = {{"US", "United States", "1"}, {"GB", "United Kingdom", "44"}, {"IT", "Italy", "39"},
                        {"DE", "Germany", "49"}, {"FR", "France", "33"}, {"ES", "Spain", "34"}};
                for (String[] c : list) {
                    countries.add(o("countrya2", c[0], "name", c[1], "phoneprefix", c[2]));
                }
                return o("countries", countries);
            }
            case "system/carrier?get": {
                JsonArray carriers = new JsonArray();
                carriers.add(o("id", 10019, "name", "other"));
                return o("carriers", carriers);
            }
            case "system/captcha?get":
                return s.misc.captcha(r);
            case "system/manufacturer?get": {
                JsonArray m = new JsonArray();
                m.add(o("id", 3482, "name", "android"));
                return o("manufacturers", m);
            }
            default:
                throw StubServer.unknownAction(r);
        }
    }

    /** credential/<provider>?action=validate: there is no Facebook, Account Kit or Mobile Connect provider here. */
    Object credential(Req r) throws ApiError {
        throw new ApiError("CRD-1000", "No " + r.resource.substring(r.resource.indexOf('/') + 1) + " provider on this server");
    }

    // ---- sign-up and login ----

    Object login(Req r) throws Exception {
        if (!"login".equals(r.action)) {
            throw StubServer.unknownAction(r);
        }
        String userid = null;
        String auth = r.header("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            String[] up = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            userid = checkPassword(up[0], up.length > 1 ? up[1] : "");
        } else {
            StubServer.Session t = sessionFromAuthorization(r);
            if (t != null) {
                userid = t.userid;
            }
        }
        if (userid == null) {
            StubServer.log(r, "401 bad credentials");
            throw new ApiError(401, "HTTP-401", "Invalid credentials");
        }
        if (Db.str(user(userid), "disabled") != null) {
            throw new ApiError(403, "HTTP-403", "User disabled");
        }
        return startSession(r, userid);
    }

    private Object startSession(Req r, String userid) {
        StubServer.Session session = s.newSession(userid);
        r.ex.getResponseHeaders().add("Set-Cookie", StubServer.SESSION_COOKIE + "=" + session.id + "; Path=/; HttpOnly");
        StubServer.log(r, "session for " + userid);
        return o("validationkey", session.validationKey, "sessionid", session.id, "userid", userid);
    }

    /** The userid of these credentials, or null. */
    String checkPassword(String username, String password) {
        JsonObject u = findUser(username);
        return u != null && password.equals(Db.str(u, "password")) ? Db.str(u, "userid") : null;
    }

    JsonObject findUser(String username) {
        if (username == null) {
            return null;
        }
        synchronized (db) {
            JsonObject u = user(username);
            if (u != null) {
                return u;
            }
            for (Map.Entry<String, JsonElement> e : db.table("users").entrySet()) {
                JsonObject c = e.getValue().getAsJsonObject();
                if (username.equalsIgnoreCase(Db.str(c, "useremail")) || username.equals(Db.str(c, "phonenumber"))) {
                    return c;
                }
            }
        }
        return null;
    }

    /** mobile?action=signup (and the social validations the server cannot do without a provider). */
    Object mobile(Req r) throws Exception {
        if (!"signup".equals(r.action)) {
            throw StubServer.unknownAction(r);
        }
        JsonObject d = r.data();
        JsonObject u = Db.obj(d, "user") != null ? Db.obj(d, "user") : d;
        JsonObject g = Db.obj(u, "generic") != null ? Db.obj(u, "generic") : u;
        String username = first(g, u, d, r, "userid", "username", "useremail", "phonenumber", "msisdn");
        String password = first(g, u, d, r, "password");
        String auth = r.header("Authorization");
        if ((username == null || password == null) && auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            String[] up = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            username = up[0];
            password = up.length > 1 ? up[1] : "";
        }
        if (username == null || username.trim().isEmpty() || password == null || password.isEmpty()) {
            throw new ApiError("PRO-1000", "username and password are required");
        }
        username = username.trim();
        synchronized (db) {
            if (findUser(username) != null) {
                throw new ApiError("PRO-1102", "User already exists");
            }
            JsonObject user = o("userid", username, "password", password,
                    "firstname", str(first(g, u, d, r, "firstname"), ""),
                    "lastname", str(first(g, u, d, r, "lastname"), ""),
                    "useremail", str(first(g, u, d, r, "useremail", "email"), username.contains("@") ? username : ""),
                    "phonenumber", first(g, u, d, r, "phonenumber", "msisdn"),
                    "creationdate", String.valueOf(now()),
                    "activationcode", String.valueOf(100000 + (int) (Math.random() * 900000)),
                    "phones", new JsonArray(), "properties", new JsonObject(), "changes", new JsonObject(),
                    "lastsync", new JsonArray(), "features", new JsonObject());
            db.table("users").add(username, user);
            saveUsers();
            System.out.println("Signed up " + username + " (activation code " + Db.str(user, "activationcode") + ")");
        }
        return startSession(r, username);
    }

    private static String first(JsonObject g, JsonObject u, JsonObject d, Req r, String... keys) {
        for (String k : keys) {
            for (JsonObject o : new JsonObject[]{g, u, d}) {
                String v = Db.str(o, k);
                if (v != null && !v.isEmpty()) {
                    return v;
                }
            }
            if (r.param(k) != null) {
                return r.param(k);
            }
        }
        return null;
    }

    private static String str(String v, String def) {
        return v == null ? def : v;
    }

    /**
     * OAuth2 (form or query parameters): the authorization page (/oauth2/authorize) and the token
     * endpoint (/oauth2/token): grant_type=password with username and password,
     * grant_type=refresh_token with refresh_token, or grant_type=authorization_code with a code of
     * the authorization page.
     */
    Object oauth2(Req r) throws ApiError, java.io.UnsupportedEncodingException {
        java.util.Map<String, String> p = new java.util.HashMap<>(r.q);
        String form = new String(r.body, StandardCharsets.UTF_8);
        if (!form.trim().startsWith("{")) {
            for (String pair : form.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    p.put(Req.decode(kv[0]), Req.decode(kv[1]));
                }
            }
        }
        if (r.resource.equals("oauth2/authorize")) {
            return authorize(p);
        }
        if (r.resource.equals("oauth2/callback")) {
            // the redirect URI of the app's resources: the app reads the code from the address
            return new StubServer.Raw(200, "text/html; charset=UTF-8", "<html><head><title>Signed in</title></head></html>".getBytes(StandardCharsets.UTF_8));
        }
        String userid = null;
        if ("authorization_code".equals(p.get("grant_type"))) {
            synchronized (db) {
                JsonObject code = Db.obj(db.table("codes"), String.valueOf(p.get("code")));
                db.table("codes").remove(String.valueOf(p.get("code")));
                db.save("codes");
                boolean valid = code != null && Db.num(code, "expires", 0) > now()
                        && String.valueOf(p.get("redirect_uri")).equals(Db.str(code, "redirect_uri"));
                userid = valid ? Db.str(code, "userid") : null;
            }
        } else if ("refresh_token".equals(p.get("grant_type"))) {
            JsonObject t = tokenByRefresh(p.get("refresh_token"));
            userid = t == null ? null : Db.str(t, "userid");
        } else if (p.get("username") != null) {
            userid = checkPassword(p.get("username"), String.valueOf(p.get("password")));
        }
        if (userid == null) {
            throw new ApiError(401, "HTTP-401", "invalid_grant");
        }
        JsonObject t = newTokens(userid);
        JsonObject body = o("access_token", Db.str(t, "accesstoken"), "refresh_token", Db.str(t, "refreshtoken"),
                "expires_in", TOKEN_SECONDS, "token_type", "bearer");
        return new StubServer.Raw(200, "application/json", Db.GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The authorization page: a user name and password form; once they are right, a redirect to the
     * client's redirect_uri with a code for the token endpoint (and the state it was given).
     */
    private Object authorize(java.util.Map<String, String> p) throws java.io.UnsupportedEncodingException {
        String error = "";
        if (p.get("username") != null) {
            String userid = checkPassword(p.get("username"), String.valueOf(p.get("password")));
            if (userid != null && p.get("redirect_uri") != null) {
                String code = StubServer.token(16);
                synchronized (db) {
                    db.table("codes").add(code, o("userid", userid, "redirect_uri", p.get("redirect_uri"), "expires", now() + 600_000));
                    db.save("codes");
                }
                String to = p.get("redirect_uri") + (p.get("redirect_uri").contains("?") ? "&" : "?") + "code=" + code
                        + (p.get("state") == null ? "" : "&state=" + java.net.URLEncoder.encode(p.get("state"), "UTF-8"));
                StubServer.Raw redirect = new StubServer.Raw(302, "text/plain", new byte[0]);
                redirect.headers.put("Location", to);
                return redirect;
            }
            error = "<p class=\"error\">Wrong user name or password</p>";
        }
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"UTF-8\"><title>Sign in</title></head><body>")
                .append(error).append("<form method=\"post\" action=\"authorize\">");
        for (String hidden : new String[]{"response_type", "client_id", "redirect_uri", "scope", "state", "nonce"}) {
            if (p.get(hidden) != null) {
                html.append("<input type=\"hidden\" name=\"").append(hidden).append("\" value=\"")
                        .append(p.get(hidden).replace("&", "&amp;").replace("\"", "&quot;")).append("\"/>");
            }
        }
        html.append("User name <input name=\"username\"/> Password <input type=\"password\" name=\"password\"/>")
                .append("<input type=\"submit\" value=\"Sign in\"/></form></body></html>");
        return new StubServer.Raw(200, "text/html; charset=UTF-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject newTokens(String userid) {
        synchronized (db) {
            JsonObject t = o("userid", userid, "accesstoken", StubServer.token(24), "refreshtoken", StubServer.token(24),
                    "expires", now() + TOKEN_SECONDS * 1000);
            db.table("tokens").add(Db.str(t, "accesstoken"), t);
            db.save("tokens");
            return t;
        }
    }

    private JsonObject tokenByRefresh(String refresh) {
        if (refresh == null) {
            return null;
        }
        synchronized (db) {
            JsonObject tokens = db.table("tokens");
            for (Map.Entry<String, JsonElement> e : tokens.entrySet()) {
                if (refresh.equals(Db.str(e.getValue().getAsJsonObject(), "refreshtoken"))) {
                    JsonObject t = e.getValue().getAsJsonObject();
                    tokens.remove(e.getKey());
                    db.save("tokens");
                    return t;
                }
            }
        }
        return null;
    }

    /**
     * A session from "Authorization: oauth base64({"data":{"accesstoken","refreshtoken",...}})": a live
     * access token, or a refresh token, in which case the new pair goes back in the Authorization header.
     */
    StubServer.Session sessionFromAuthorization(Req r) {
        String auth = r.header("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "oauth ", 0, 6)) {
            return null;
        }
        JsonObject d;
        try {
            JsonObject j = JsonParser.parseString(new String(Base64.getDecoder().decode(auth.substring(6).trim()),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            d = Db.obj(j, "data") != null ? Db.obj(j, "data") : j;
        } catch (RuntimeException e) {
            return null;
        }
        String userid = null;
        synchronized (db) {
            JsonObject t = Db.obj(db.table("tokens"), String.valueOf(Db.str(d, "accesstoken")));
            if (t != null && Db.num(t, "expires", 0) > now()) {
                userid = Db.str(t, "userid");
            }
        }
        if (userid == null) {
            JsonObject old = tokenByRefresh(Db.str(d, "refreshtoken"));
            if (old == null) {
                return null;
            }
            userid = Db.str(old, "userid");
            JsonObject t = newTokens(userid);
            JsonObject pair = o("data", o("accesstoken", Db.str(t, "accesstoken"), "refreshtoken", Db.str(t, "refreshtoken"),
                    "expiresin", String.valueOf(TOKEN_SECONDS), "lastrefreshdate", now(), "msisdn", Db.str(d, "msisdn")));
            r.ex.getResponseHeaders().set("Authorization",
                    "oauth " + Base64.getEncoder().encodeToString(Db.GSON.toJson(pair).getBytes(StandardCharsets.UTF_8)));
        }
        return user(userid) == null ? null : s.newSession(userid);
    }

    // ---- profile ----

    Object profile(Req r) throws Exception {
        JsonObject u = r.user;
        JsonObject d = r.data();
        synchronized (db) {
            switch (r.resource + "?" + r.action) {
                case "profile?get":
                    return o("user", o("generic", generic(u), "phones", phones(u)));
                case "profile?activate": {
                    JsonObject a = Db.obj(d, "user");
                    JsonObject target = findUser(Db.str(a, "username"));
                    if (target == null || !String.valueOf(Db.str(a, "activationcode")).equals(Db.str(target, "activationcode"))) {
                        throw new ApiError("PRO-1000", "Wrong activation code");
                    }
                    target.addProperty("active", true);
                    saveUsers();
                    return new JsonObject();
                }
                case "profile/generic?update": {
                    JsonObject g = Db.obj(Db.obj(d, "user"), "generic");
                    if (g == null) {
                        throw new ApiError("PRO-1000", "Missing user.generic");
                    }
                    if ((g.has("password") || g.has("oldpassword")) && !String.valueOf(Db.str(g, "oldpassword")).equals(Db.str(u, "password"))) {
                        throw new ApiError("PRO-1000", "Wrong old password");
                    }
                    for (String k : new String[]{"firstname", "lastname", "useremail", "password"}) {
                        if (Db.str(g, k) != null) {
                            u.addProperty(k, Db.str(g, k));
                        }
                    }
                    saveUsers();
                    changed(r.userid, "profile");
                    return o("user", o("generic", generic(u)));
                }
                case "profile/device?add": {
                    JsonObject phone = Db.obj(Db.obj(d, "user"), "phone");
                    if (Db.str(phone, "phonenumber") == null || Db.str(phone, "phonenumber").isEmpty()) {
                        throw new ApiError("PRO-1000", "Missing user.phone.phonenumber");
                    }
                    JsonObject p = o("deviceid", "dev-" + db.nextId(), "phonenumber", Db.str(phone, "phonenumber"),
                            "modelid", Db.str(phone, "modelid"), "carrierid", Db.str(phone, "carrierid"),
                            "countrya2", Db.str(phone, "countrya2"), "active", "true", "converttmz", "false");
                    u.getAsJsonArray("phones").add(p);
                    saveUsers();
                    changed(r.userid, "profile");
                    return o("user", o("phone", o("deviceid", Db.str(p, "deviceid"))));
                }
                case "profile/device?update": {
                    JsonObject p = phone(u, r.param("deviceid"));
                    JsonObject phone = Db.obj(Db.obj(d, "user"), "phone");
                    for (String k : new String[]{"phonenumber", "modelid", "carrierid", "countrya2"}) {
                        if (phone != null && Db.str(phone, k) != null) {
                            p.addProperty(k, Db.str(phone, k));
                        }
                    }
                    saveUsers();
                    changed(r.userid, "profile");
                    return new JsonObject();
                }
                case "profile/device?delete": {
                    u.getAsJsonArray("phones").remove(phone(u, r.param("deviceid")));
                    saveUsers();
                    changed(r.userid, "profile");
                    return new JsonObject();
                }
                case "profile/device?get":
                    return o("user", o("phones", phones(u)));
                case "profile/device/token?save": {
                    String token = Db.str(d, "token");
                    if (token == null) {
                        throw new ApiError("PRO-1000", "Missing token");
                    }
                    JsonObject tokens = Db.obj(u, "pushtokens");
                    if (tokens == null) {
                        tokens = new JsonObject();
                        u.add("pushtokens", tokens);
                    }
                    tokens.addProperty(String.valueOf(r.param("deviceid")), token);
                    saveUsers();
                    return new JsonObject();
                }
                case "profile/properties?get": {
                    JsonObject props = Db.obj(u, "properties");
                    JsonArray out = new JsonArray();
                    JsonArray names = d.has("properties") ? d.getAsJsonArray("properties") : null;
                    for (String name : props.keySet()) {
                        if (names == null || names.contains(new com.google.gson.JsonPrimitive(name))) {
                            out.add(o("name", name, "value", Db.str(props, name)));
                        }
                    }
                    return o("properties", out);
                }
                case "profile/properties?set": {
                    JsonObject props = Db.obj(u, "properties");
                    if (!d.has("properties")) {
                        throw new ApiError("PRO-1000", "Missing properties");
                    }
                    for (JsonElement e : d.getAsJsonArray("properties")) {
                        JsonObject p = e.getAsJsonObject();
                        if (Db.str(p, "name") == null) {
                            throw new ApiError("PRO-1000", "Property without name");
                        }
                        props.addProperty(Db.str(p, "name"), Db.str(p, "value"));
                    }
                    saveUsers();
                    return new JsonObject();
                }
                case "profile/role?get":
                    return o("roles", u.has("roles") ? u.get("roles") : new JsonArray());
                case "profile?get-last-sync":
                    return o("lastsynchronizations", u.getAsJsonArray("lastsync"));
                case "profile/changes?get":
                    return changes(r);
                default:
                    break;
            }
        }
        if (r.resource.equals("profile/photo")) {
            return photo(r);
        }
        throw StubServer.unknownAction(r);
    }

    private static JsonObject generic(JsonObject u) {
        return o("userid", Db.str(u, "userid"), "firstname", Db.str(u, "firstname"), "lastname", Db.str(u, "lastname"),
                "useremail", Db.str(u, "useremail"), "creationdate", Db.str(u, "creationdate"),
                "phonenumber", Db.str(u, "phonenumber"));
    }

    private static JsonArray phones(JsonObject u) {
        return u.getAsJsonArray("phones");
    }

    private static JsonObject phone(JsonObject u, String deviceid) throws ApiError {
        for (JsonElement e : u.getAsJsonArray("phones")) {
            if (e.getAsJsonObject().get("deviceid").getAsString().equals(deviceid)) {
                return e.getAsJsonObject();
            }
        }
        throw new ApiError("PRO-1104", "Unknown device " + deviceid);
    }

    /** Records the end of a sync of one source from one device, for profile?action=get-last-sync. */
    void lastSync(String userid, String deviceid, String description, String source) {
        synchronized (db) {
            JsonObject u = user(userid);
            JsonArray list = u.getAsJsonArray("lastsync");
            for (int i = list.size() - 1; i >= 0; i--) {
                JsonObject e = list.get(i).getAsJsonObject();
                if (String.valueOf(deviceid).equals(Db.str(e, "deviceid")) && source.equals(Db.str(e, "syncsource"))) {
                    list.remove(i);
                }
            }
            list.add(o("deviceid", deviceid, "devicedescription", description, "syncsource", source,
                    "endsync", now(), "linkstatus", "active"));
            saveUsers();
        }
    }

    /** profile/changes?action=get&from=&type=&origin=: which kinds of data changed since from. */
    private Object changes(Req r) {
        long from = 0;
        try {
            from = Long.parseLong(String.valueOf(r.param("from")));
        } catch (NumberFormatException ignored) {
            // from=0: everything
        }
        String types = r.param("type") == null ? "picture,video,file,audio,profile,profilephoto,subscription,family,familystatus,label" : r.param("type");
        JsonObject data = new JsonObject();
        JsonArray other = new JsonArray();
        JsonObject ch = Db.obj(r.user, "changes");
        for (String type : types.split(",")) {
            switch (type) {
                case "picture":
                case "video":
                case "file":
                case "audio": {
                    int n = s.media.changedSince(r.userid, type, r.param("origin"), from);
                    if (n > 0) {
                        data.add(type, o("count", n));
                    }
                    break;
                }
                case "label":
                    if (s.labels.changedSince(r.userid, from)) {
                        data.add("label", new JsonObject());
                    }
                    break;
                case "family":
                    if (s.social.familyChangedSince(r.userid, from)) {
                        data.add("family", new JsonObject());
                    }
                    break;
                default:
                    if (Db.num(ch, type, 0) >= from) {
                        other.add(o("type", type));
                    }
                    if ("profile".equals(type) && Db.num(ch, "profilephoto", 0) >= from && !types.contains("profilephoto")) {
                        other.add(o("type", "profilephoto"));
                    }
                    if ("family".equals(type) && Db.num(ch, "familystatus", 0) >= from && !types.contains("familystatus")) {
                        other.add(o("type", "familystatus"));
                    }
                    break;
            }
        }
        if (other.size() > 0) {
            data.add("changes", other);
        }
        return data;
    }

    /** profile/photo: photodownload (own, familymember=, labelmember=) and upload of the own photo. */
    private Object photo(Req r) throws IOException, ApiError {
        if (r.action.startsWith("photodownload") || "get".equals(r.action)) {
            String who = r.userid;
            if (r.param("familymember") != null) {
                who = r.param("familymember");
            } else if (r.param("labelmember") != null) {
                who = r.param("labelmember");
            }
            File f = new File(db.userDir(who, "profile"), "photo");
            return new StubServer.Raw(200, "image/jpeg", f.exists() ? Files.readAllBytes(f.toPath()) : new byte[0]);
        }
        if (r.action.contains("upload") || "save".equals(r.action)) {
            byte[] bytes = Multipart.fileOrBody(r);
            if (bytes.length == 0) {
                throw new ApiError("PRO-1000", "Empty picture");
            }
            Files.write(new File(db.userDir(r.userid, "profile"), "photo").toPath(), bytes);
            changed(r.userid, "profilephoto");
            return new JsonObject();
        }
        if ("delete".equals(r.action)) {
            Files.deleteIfExists(new File(db.userDir(r.userid, "profile"), "photo").toPath());
            changed(r.userid, "profilephoto");
            return new JsonObject();
        }
        throw StubServer.unknownAction(r);
    }

    /** activity?action=save: the device's sync report; it becomes that device's last sync. */
    Object activity(Req r) throws ApiError {
        if (!"save".equals(r.action)) {
            throw StubServer.unknownAction(r);
        }
        JsonObject d = r.data();
        JsonArray acts = d.has("activities") ? d.getAsJsonArray("activities") : new JsonArray();
        for (JsonElement e : acts) {
            lastSync(r.userid, Db.str(d, "deviceid"), r.header("User-Agent"), String.valueOf(Db.str(e.getAsJsonObject(), "source")));
        }
        return new JsonObject();
    }
}
