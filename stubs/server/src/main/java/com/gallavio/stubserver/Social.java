/*
 * Stand-in for the Gallavio server: family (create, invite, join, members, hub items), blog (blog and
 * posts), external services (mail, and stand-ins for the outside services the app imports from) and export.
 */
package com.gallavio.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.gallavio.stubserver.StubServer.arr;
import static com.gallavio.stubserver.StubServer.now;
import static com.gallavio.stubserver.StubServer.o;

class Social {
    static final int BLOG_PAGE = 20;

    private final StubServer s;
    private final Db db;

    Social(StubServer s) {
        this.s = s;
        this.db = s.db;
    }

    // ---- family ----

    private JsonObject families() {
        return db.table("families");
    }

    /** The family the user belongs to, or null. */
    JsonObject familyOf(String userid) {
        synchronized (db) {
            for (Map.Entry<String, JsonElement> e : families().entrySet()) {
                JsonObject f = e.getValue().getAsJsonObject();
                if (f.getAsJsonArray("members").contains(new JsonPrimitive(userid))) {
                    return f;
                }
            }
        }
        return null;
    }

    boolean inFamilyHub(String userid, String itemId) {
        JsonObject f = familyOf(userid);
        return f != null && f.getAsJsonArray("items").contains(new JsonPrimitive(itemId));
    }

    boolean familyChangedSince(String userid, long from) {
        JsonObject f = familyOf(userid);
        return f != null && Db.num(f, "modificationdate", 0) >= from;
    }

    private void touch(JsonObject f, boolean status) {
        f.addProperty("modificationdate", now());
        db.save("families");
        if (status) {
            for (JsonElement m : f.getAsJsonArray("members")) {
                s.accounts.changed(m.getAsString(), "familystatus");
            }
        }
    }

    private JsonObject myFamily(Req r) throws ApiError {
        JsonObject f = familyOf(r.userid);
        if (f == null) {
            throw new ApiError("FAM-1000", "The user has no family");
        }
        return f;
    }

    private JsonObject pubFamily(JsonObject f) {
        JsonArray members = new JsonArray();
        for (JsonElement m : f.getAsJsonArray("members")) {
            JsonObject u = s.accounts.user(m.getAsString());
            members.add(o("userid", m.getAsString(), "firstname", Db.str(u, "firstname"), "lastname", Db.str(u, "lastname"),
                    "useremail", Db.str(u, "useremail"), "owner", m.getAsString().equals(Db.str(f, "owner")), "status", "active"));
        }
        return o("familyid", Long.parseLong(Db.str(f, "familyid")), "id", Long.parseLong(Db.str(f, "familyid")), "name", Db.str(f, "name"),
                "owner", Db.str(f, "owner"), "members", members, "creationdate", Db.num(f, "creationdate", 0),
                "modificationdate", Db.num(f, "modificationdate", 0));
    }

    Object family(Req r) throws Exception {
        JsonObject d = r.data();
        String sub = r.resource.equals("family") ? "" : r.resource.substring(7);
        String act = sub.isEmpty() ? r.action : sub + "/" + r.action;
        synchronized (db) {
            switch (act) {
                case "create": {
                    if (familyOf(r.userid) != null) {
                        throw new ApiError("FAM-1001", "The user already has a family");
                    }
                    String id = String.valueOf(db.nextId());
                    JsonObject f = o("familyid", id, "name", Db.str(d, "name") == null ? "Family" : Db.str(d, "name"), "owner", r.userid,
                            "members", arr(r.userid), "items", new JsonArray(), "invitations", new JsonObject(), "creationdate", now());
                    families().add(id, f);
                    touch(f, true);
                    return o("family", pubFamily(f), "familyid", Long.parseLong(id));
                }
                case "get":
                case "status":
                    return o("family", pubFamily(myFamily(r)));
                case "members":
                case "get-members":
                case "member/get":
                    return o("members", pubFamily(myFamily(r)).get("members"));
                case "invite": {
                    JsonObject f = myFamily(r);
                    String token = StubServer.token(12);
                    String email = Db.str(d, "email") != null ? Db.str(d, "email") : Db.str(d, "useremail");
                    f.getAsJsonObject("invitations").add(token, o("email", email, "by", r.userid, "date", now()));
                    touch(f, false);
                    String url = r.base() + "/client-action/family/invite/?token=" + token;
                    if (email != null) {
                        System.out.println("Family invitation for " + email + ": " + url);
                    }
                    return o("token", token, "url", url, "invitationurl", url);
                }
                case "join":
                case "accept": {
                    String token = r.param("token") != null ? r.param("token") : Db.str(d, "token");
                    JsonObject f = null;
                    for (Map.Entry<String, JsonElement> e : families().entrySet()) {
                        JsonObject c = e.getValue().getAsJsonObject();
                        if (token != null && c.getAsJsonObject("invitations").has(token)) {
                            f = c;
                        }
                    }
                    if (f == null) {
                        throw new ApiError("FAM-1002", "Unknown or used invitation");
                    }
                    JsonObject mine = familyOf(r.userid);
                    if (mine != null && mine != f) {
                        throw new ApiError("FAM-1001", "The user already has a family");
                    }
                    f.getAsJsonObject("invitations").remove(token);
                    if (mine == null) {
                        f.getAsJsonArray("members").add(r.userid);
                    }
                    touch(f, true);
                    return o("family", pubFamily(f), "familyid", Long.parseLong(Db.str(f, "familyid")));
                }
                case "leave": {
                    JsonObject f = myFamily(r);
                    if (r.userid.equals(Db.str(f, "owner"))) {
                        throw new ApiError("FAM-1003", "The owner deletes the family instead");
                    }
                    touch(f, true);
                    f.getAsJsonArray("members").remove(new JsonPrimitive(r.userid));
                    s.accounts.changed(r.userid, "familystatus");
                    dropItemsOf(f, r.userid);
                    touch(f, false);
                    return new JsonObject();
                }
                case "remove-member":
                case "member/delete": {
                    JsonObject f = myFamily(r);
                    String who = r.param("userid") != null ? r.param("userid") : Db.str(d, "userid");
                    if (!r.userid.equals(Db.str(f, "owner")) || who == null || who.equals(r.userid)) {
                        throw new ApiError("FAM-1003", "Only the owner removes other members");
                    }
                    touch(f, true);
                    f.getAsJsonArray("members").remove(new JsonPrimitive(who));
                    dropItemsOf(f, who);
                    touch(f, false);
                    return new JsonObject();
                }
                case "delete": {
                    JsonObject f = myFamily(r);
                    if (!r.userid.equals(Db.str(f, "owner"))) {
                        throw new ApiError("FAM-1003", "Only the owner deletes the family");
                    }
                    touch(f, true);
                    families().remove(Db.str(f, "familyid"));
                    db.save("families");
                    return new JsonObject();
                }
                case "add-item":
                case "item/add":
                case "post": {
                    JsonObject f = myFamily(r);
                    for (String id : itemIds(r)) {
                        JsonObject it = s.media.item(id);
                        if (!Media.live(it) || !r.userid.equals(Db.str(it, "owner"))) {
                            throw new ApiError("MED-1000", "Unknown item " + id);
                        }
                        if (!f.getAsJsonArray("items").contains(new JsonPrimitive(id))) {
                            f.getAsJsonArray("items").add(id);
                            it.addProperty("postingdate", now());
                            it.addProperty("date", now());
                        }
                    }
                    db.save("items");
                    touch(f, false);
                    return new JsonObject();
                }
                case "remove-item":
                case "item/remove":
                case "item/delete": {
                    JsonObject f = myFamily(r);
                    for (String id : itemIds(r)) {
                        JsonObject it = s.media.item(id);
                        boolean mine = it != null && r.userid.equals(Db.str(it, "owner"));
                        if (!mine && !r.userid.equals(Db.str(f, "owner"))) {
                            throw new ApiError("FAM-1003", "Only the poster or the owner removes an item");
                        }
                        f.getAsJsonArray("items").remove(new JsonPrimitive(id));
                    }
                    touch(f, false);
                    return new JsonObject();
                }
                case "get-items":
                case "items":
                case "item/get": {
                    JsonObject f = myFamily(r);
                    JsonArray out = new JsonArray();
                    JsonArray ids = new JsonArray();
                    for (JsonElement id : f.getAsJsonArray("items")) {
                        JsonObject it = s.media.item(id.getAsString());
                        if (Media.live(it)) {
                            out.add(s.media.pub(it, r.base()));
                            ids.add(id);
                        }
                    }
                    return o("family", out, "items", out, "ids", ids);
                }
                default:
                    throw StubServer.unknownAction(r);
            }
        }
    }

    private void dropItemsOf(JsonObject f, String userid) {
        JsonArray items = f.getAsJsonArray("items");
        for (int i = items.size() - 1; i >= 0; i--) {
            JsonObject it = s.media.item(items.get(i).getAsString());
            if (it == null || userid.equals(Db.str(it, "owner"))) {
                items.remove(i);
            }
        }
    }

    private static List<String> itemIds(Req r) {
        List<String> ids = new ArrayList<>();
        for (String k : new String[]{"items", "ids", "family"}) {
            JsonElement e = r.data().get(k);
            if (e != null && e.isJsonArray()) {
                for (JsonElement x : e.getAsJsonArray()) {
                    ids.add(x.isJsonObject() ? Db.str(x.getAsJsonObject(), "id") : x.getAsString());
                }
            }
        }
        if (r.param("id") != null) {
            ids.add(r.param("id"));
        }
        return ids;
    }

    // ---- blog ----

    private JsonObject blogOf(String userid) {
        return Db.obj(db.table("blogs"), userid);
    }

    Object blog(Req r) throws Exception {
        JsonObject d = r.data();
        String act = r.resource + "?" + r.action;
        synchronized (db) {
            JsonObject b = blogOf(r.userid);
            switch (act) {
                case "blog?get": {
                    if (b == null) {
                        throw new ApiError("BLG-1001", "The user has no blog");
                    }
                    JsonObject u = r.user;
                    String photo = r.base() + "/sapi/profile/photo?action=photodownload&validationkey=" + r.session.validationKey;
                    return o("blog", b.get("blog"), "authorprofile", o("firstname", Db.str(u, "firstname"), "lastname", Db.str(u, "lastname"),
                            "pictureurl", photo));
                }
                case "blog?save": {
                    JsonObject in = Db.obj(d, "blog") != null ? Db.obj(d, "blog") : d;
                    if (b == null) {
                        b = o("blog", o("name", Db.str(r.user, "firstname"), "public", false), "posts", new JsonObject());
                        db.table("blogs").add(r.userid, b);
                    }
                    JsonObject blog = b.getAsJsonObject("blog");
                    for (Map.Entry<String, JsonElement> e : in.entrySet()) {
                        blog.add(e.getKey(), e.getValue());
                    }
                    // the address the blog name screen shows (the name lowercased), encoded as a URL's path needs
                    blog.addProperty("url", r.base() + new java.net.URI(null, null, "/blog/" + r.userid + "/" + Db.str(blog, "name").toLowerCase(), null).getRawPath());
                    db.save("blogs");
                    return o("blog", blog);
                }
                case "blog?delete":
                    db.table("blogs").remove(r.userid);
                    db.save("blogs");
                    return new StubServer.Full(o("success", "Blog deleted"));
                case "blog/post?get":
                case "blog/posts?get": {
                    if (b == null) {
                        throw new ApiError("BLG-1001", "The user has no blog");
                    }
                    List<JsonObject> posts = new ArrayList<>();
                    for (Map.Entry<String, JsonElement> e : b.getAsJsonObject("posts").entrySet()) {
                        posts.add(e.getValue().getAsJsonObject());
                    }
                    posts.sort((x, y) -> Long.compare(Db.num(y, "creationdate", 0), Db.num(x, "creationdate", 0)));
                    int from = (int) Db.num(o("c", r.param("cursor")), "c", 0);
                    JsonArray page = new JsonArray();
                    for (int i = from; i < posts.size() && i < from + BLOG_PAGE; i++) {
                        page.add(posts.get(i));
                    }
                    JsonObject env = o("data", o("blogposts", page));
                    if (from + BLOG_PAGE < posts.size()) {
                        env.addProperty("cursor", String.valueOf(from + BLOG_PAGE));
                    }
                    return new StubServer.Full(env);
                }
                case "blog/post?save":
                case "blog/posts?save": {
                    if (b == null) {
                        throw new ApiError("BLG-1001", "The user has no blog");
                    }
                    JsonObject in = Db.obj(d, "blogposts") != null ? Db.obj(d, "blogposts") : Db.obj(d, "blogpost") != null ? Db.obj(d, "blogpost") : d;
                    String id = Db.str(in, "id");
                    JsonObject post = id == null ? null : Db.obj(b.getAsJsonObject("posts"), id);
                    if (post == null) {
                        id = String.valueOf(db.nextId());
                        post = o("id", Long.parseLong(id), "creationdate", now(), "items", new JsonArray());
                        b.getAsJsonObject("posts").add(id, post);
                    }
                    for (Map.Entry<String, JsonElement> e : in.entrySet()) {
                        if (!"id".equals(e.getKey()) && !"creationdate".equals(e.getKey())) {
                            post.add(e.getKey(), e.getValue());
                        }
                    }
                    JsonArray types = new JsonArray();
                    for (JsonElement item : post.getAsJsonArray("items")) {
                        JsonObject it = s.media.item(item.getAsString());
                        if (!Media.live(it) || !r.userid.equals(Db.str(it, "owner"))) {
                            throw new ApiError("MED-1000", "Unknown item " + item.getAsString());
                        }
                        if (!types.contains(it.get("mediatype"))) {
                            types.add(it.get("mediatype"));
                        }
                    }
                    post.add("types", types);
                    if (Db.num(post, "coverid", 0) == 0 && post.getAsJsonArray("items").size() > 0) {
                        post.addProperty("coverid", post.getAsJsonArray("items").get(0).getAsLong());
                    }
                    db.save("blogs");
                    return o("blogposts", post, "blogpost", post);
                }
                case "blog/post?delete":
                case "blog/posts?delete": {
                    if (b == null) {
                        throw new ApiError("BLG-1001", "The user has no blog");
                    }
                    JsonElement ids = d.get("blogposts") != null ? d.get("blogposts") : d.get("ids");
                    if (ids == null || !ids.isJsonArray()) {
                        throw new ApiError("BLG-1002", "No posts given");
                    }
                    for (JsonElement id : ids.getAsJsonArray()) {
                        b.getAsJsonObject("posts").remove(id.getAsString());
                    }
                    db.save("blogs");
                    return new StubServer.Full(o("success", "Posts deleted"));
                }
                case "blog/post/item?get":
                case "blog/post?get-items":
                case "blog/posts?get-items": {
                    String id = r.param("postid") != null ? r.param("postid") : r.param("id");
                    JsonObject post = b == null || id == null ? null : Db.obj(b.getAsJsonObject("posts"), id);
                    if (post == null) {
                        throw new ApiError("BLG-1003", "Unknown post " + id);
                    }
                    JsonArray out = new JsonArray();
                    for (JsonElement item : post.getAsJsonArray("items")) {
                        JsonObject it = s.media.item(item.getAsString());
                        if (Media.live(it)) {
                            out.add(s.media.pub(it, r.base()));
                        }
                    }
                    return o("items", out);
                }
                default:
                    throw StubServer.unknownAction(r);
            }
        }
    }

    /** The address the app shares (/blog/<userid>/<name>, or blog?action=get&userid= without a session): the page of a public blog. */
    Object publicBlog(Req r) throws ApiError {
        synchronized (db) {
            JsonObject b = blogOf(r.param("userid") != null ? r.param("userid") : r.resource.replaceAll("^blog/|/.*$", ""));
            if (b == null || !"true".equals(Db.str(b.getAsJsonObject("blog"), "public"))) {
                throw new ApiError(401, "HTTP-401", "No valid session");
            }
            JsonObject blog = b.getAsJsonObject("blog");
            StringBuilder html = new StringBuilder("<html><head><meta charset=\"UTF-8\"><title>").append(Db.str(blog, "name"))
                    .append("</title></head><body><h1>").append(Db.str(blog, "name")).append("</h1>");
            if (Db.str(blog, "tagline") != null) {
                html.append("<p>").append(Db.str(blog, "tagline")).append("</p>");
            }
            for (Map.Entry<String, JsonElement> e : b.getAsJsonObject("posts").entrySet()) {
                JsonObject post = e.getValue().getAsJsonObject();
                html.append("<h2>").append(Db.str(post, "description") == null ? "" : Db.str(post, "description")).append("</h2>");
                for (JsonElement item : post.getAsJsonArray("items")) {
                    JsonObject it = s.media.item(item.getAsString());
                    if (Media.live(it)) {
                        html.append("<img src=\"").append(Db.str(s.media.pub(it, r.base()), "url")).append("\"/>");
                    }
                }
            }
            return new StubServer.Raw(200, "text/html; charset=UTF-8", html.append("</body></html>").toString()
                    .getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
    }

    // ---- external services ----

    /**
     * The outside services the server stands in for: each is connected to an account by name on the
     * server's own authorization page; the account's files are those under
     * <data folder>/services/<service>/<account>/. Mail sends links to items.
     */
    static final String[][] SERVICES = {{"facebook", "Facebook"}, {"dropbox", "Dropbox"}, {"gmail", "Gmail"}, {"instagram", "Instagram"}};

    private JsonObject service(Req r, String name) {
        JsonObject state = Db.obj(Db.obj(r.user, "services"), name);
        if (!"mail".equals(name)) {
            for (String[] svc : SERVICES) {
                if (svc[0].equals(name)) {
                    boolean on = state != null && "true".equals(Db.str(state, "authorized"));
                    return o("servicename", name, "displayname", svc[1], "accountname", on ? Db.str(state, "accountname") : "",
                            "authurl", r.base() + "/service-authorization/" + name, "authtype", "web", "authorized", on,
                            "hasalbums", false, "hasprivacy", false, "itemprivacy", new JsonArray(), "supportrecipients", false,
                            "itemattributes", new JsonArray(), "sources", new JsonArray(), "exportmultiple", false, "connectionerror", false,
                            "enabledimportsources", on && state.has("importdate") ? arr("picture", "video", "file", "audio") : new JsonArray(),
                            "importstatus", on && state.has("importdate") ? "imported" : "", "importdate", Db.num(state, "importdate", 0),
                            "albumattributes", new JsonArray(), "albumprivacy", new JsonArray());
                }
            }
            return null;
        }
        return o("servicename", "mail", "displayname", "Mail", "accountname", Db.str(r.user, "useremail"), "authtype", "none",
                "authorized", state == null || !"false".equals(Db.str(state, "authorized")), "hasalbums", false, "hasprivacy", false,
                "itemprivacy", new JsonArray(), "supportrecipients", true, "itemattributes", arr("description"),
                "sources", arr("picture", "video", "file", "audio"), "enabledimportsources", new JsonArray(), "exportmultiple", true,
                "connectionerror", false, "albumattributes", new JsonArray(), "albumprivacy", new JsonArray());
    }

    /** Names of the services whose import changed since from (media?action=get-changes&externalservices=true). */
    JsonArray servicesChangedSince(Req r, long from) {
        JsonArray names = new JsonArray();
        for (String[] svc : SERVICES) {
            if (Db.num(Db.obj(Db.obj(r.user, "services"), svc[0]), "importdate", -1) >= from) {
                names.add(svc[0]);
            }
        }
        return names;
    }

    /**
     * /service-authorization/<service>: the server's own authorization page of an outside service, a
     * form asking the account name; once given, the page's title is the token the app saves.
     */
    Object authorizationPage(Req r) throws ApiError {
        String name = r.resource.substring(r.resource.indexOf('/') + 1);
        if (java.util.Arrays.stream(SERVICES).noneMatch(svc -> svc[0].equals(name))) {
            throw ApiError.http(404, "No service " + name);
        }
        String account = r.param("accountname");
        String html = account == null || account.trim().isEmpty()
                ? "<html><head><title>Connect " + name + "</title></head><body><form method=\"get\">Account name of " + name
                + ": <input name=\"accountname\"/><input type=\"submit\" value=\"Connect\"/></form></body></html>"
                : "<html><head><title>" + new com.google.gson.Gson().toJson(o("accountname", account.trim())) + "</title></head><body>Connected</body></html>";
        return new StubServer.Raw(200, "text/html; charset=UTF-8", html.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    Object externalService(Req r) throws Exception {
        String[] parts = r.resource.split("/");
        synchronized (db) {
            if (parts.length == 1 && "get".equals(r.action)) {
                if (r.param("servicename") != null) {
                    JsonObject svc = service(r, r.param("servicename"));
                    if (svc == null) {
                        throw new ApiError("EXT-SRV-1003", "Service unavailable");
                    }
                    return svc;
                }
                JsonArray all = arr(service(r, "mail"));
                for (String[] svc : SERVICES) {
                    all.add(service(r, svc[0]));
                }
                return o("services", all);
            }
            if (parts.length == 2 && "album".equals(parts[1])) {
                if ("get-albums".equals(r.action)) {
                    if (service(r, r.param("servicename")) == null) {
                        throw new ApiError("EXT-SRV-1003", "Service unavailable");
                    }
                    return new StubServer.Full(new JsonObject());
                }
                throw new ApiError("EXT-SRV-1010", "The service has no albums");
            }
            if (parts.length == 2 && "authorization".equals(parts[1]) && "save".equals(r.action)) {
                String name = Db.str(r.data(), "servicename");
                if (service(r, name) == null) {
                    throw new ApiError("EXT-SRV-1003", "Service unavailable");
                }
                String account = Db.str(r.data(), "accountname");
                if (!"mail".equals(name) && (account == null || !account.matches("[A-Za-z0-9_@-][A-Za-z0-9._@-]*"))) {
                    // the account name names its folder of files
                    throw new ApiError("EXT-SRV-1004", "No valid account name given");
                }
                setAuthorized(r, name, true);
                Db.obj(Db.obj(r.user, "services"), name).addProperty("accountname", account);
                db.save("users");
                return service(r, name);
            }
            if (parts.length == 2 && "revoke".equals(r.action)) {
                if (service(r, parts[1]) == null) {
                    throw new ApiError("EXT-SRV-1003", "Service unavailable");
                }
                setAuthorized(r, parts[1], false);
                return new JsonObject();
            }
            if (parts.length == 3 && "import".equals(parts[2])) {
                JsonObject svc = service(r, parts[1]);
                if (svc == null || "mail".equals(parts[1])) {
                    throw new ApiError("EXT-SRV-1003", "Import from " + parts[1] + " is not available");
                }
                if (!svc.get("authorized").getAsBoolean()) {
                    throw new ApiError("EXT-SRV-1004", "Service not authorized");
                }
                JsonObject state = Db.obj(Db.obj(r.user, "services"), parts[1]);
                if ("activate".equals(r.action)) {
                    importFiles(r, parts[1], state);
                } else if ("deactivate".equals(r.action)) {
                    state.remove("importdate");
                } else {
                    throw StubServer.unknownAction(r);
                }
                db.save("users");
                return new JsonObject();
            }
        }
        throw StubServer.unknownAction(r);
    }

    /** Copies the account's files into the user's items, with the service as origin, but for those already there. */
    private void importFiles(Req r, String name, JsonObject state) throws Exception {
        List<String> done = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : s.media.items().entrySet()) {
            JsonObject it = e.getValue().getAsJsonObject();
            if (Media.live(it) && r.userid.equals(Db.str(it, "owner")) && name.equals(Db.str(Db.obj(it, "origin"), "name"))) {
                done.add(Db.str(it, "name"));
            }
        }
        java.io.File[] files = new java.io.File(db.dir, "services/" + name + "/" + Db.str(state, "accountname")).listFiles();
        for (java.io.File f : files == null ? new java.io.File[0] : files) {
            if (f.isFile() && !done.contains(f.getName())) {
                s.media.importFile(r, f, name);
            }
        }
        state.addProperty("importdate", now());
        db.save("items");
    }

    private void setAuthorized(Req r, String name, boolean on) {
        JsonObject services = Db.obj(r.user, "services");
        if (services == null) {
            services = new JsonObject();
            r.user.add("services", services);
        }
        services.add(name, o("authorized", String.valueOf(on)));
        db.save("users");
    }

    /**
     * media?action=export: sends the items (or a set link) to a service. Mail is sent to the server's
     * console (there is no mail relay here) and the items are marked exported.
     */
    Object export(Req r) throws ApiError {
        JsonObject d = r.data();
        synchronized (db) {
            String name = Db.str(d, "servicename");
            JsonObject svc = service(r, name);
            if (svc == null) {
                throw new ApiError("EXT-SRV-1003", "Service unavailable");
            }
            if (!svc.get("authorized").getAsBoolean()) {
                throw new ApiError("EXT-SRV-1004", "Service not authorized");
            }
            JsonArray items = d.has("items") ? d.getAsJsonArray("items") : new JsonArray();
            StringBuilder links = new StringBuilder();
            for (JsonElement id : items) {
                JsonObject it = s.media.item(id.getAsString());
                if (!Media.live(it) || !s.media.canSee(r.userid, it)) {
                    throw new ApiError("MED-1000", "Unknown item " + id.getAsString());
                }
                links.append(' ').append(Db.str(s.media.pub(it, r.base()), "url"));
                if (r.userid.equals(Db.str(it, "owner"))) {
                    JsonObject exported = Db.obj(it, "exported");
                    if (exported == null) {
                        exported = new JsonObject();
                        it.add("exported", exported);
                    }
                    exported.add(name, o("exporttime", now()));
                    it.addProperty("date", now());
                }
            }
            JsonArray attrs = d.has("itemattributes") ? d.getAsJsonArray("itemattributes") : new JsonArray();
            for (JsonElement a : attrs) {
                String set = Db.str(a.getAsJsonObject(), "set_id");
                if (set != null) {
                    links.append(' ').append(r.base()).append("/shared/").append(set);
                }
            }
            if (links.length() == 0) {
                throw new ApiError("EXT-SRV-1003", "Nothing to send");
            }
            db.save("items");
            System.out.println("Mail from " + r.userid + " to " + d.get("recipients") + ":" + links);
            return new StubServer.Full(o("success", "Sent"));
        }
    }
}
