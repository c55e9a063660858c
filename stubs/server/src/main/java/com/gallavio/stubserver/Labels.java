/*
 * Stand-in for the Gallavio server: labels (albums) with their items, cover, collaboration, members,
 * joining by token and public share links (media sets). Labels live in the "labels" table, sets in
 * the "sets" table.
 */
package com.gallavio.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.gallavio.stubserver.StubServer.arr;
import static com.gallavio.stubserver.StubServer.now;
import static com.gallavio.stubserver.StubServer.o;

class Labels {
    private final StubServer s;
    private final Db db;

    Labels(StubServer s) {
        this.s = s;
        this.db = s.db;
    }

    private JsonObject labels() {
        return db.table("labels");
    }

    private JsonObject label(String id) {
        return id == null ? null : Db.obj(labels(), id.trim());
    }

    private static boolean isOwner(String userid, JsonObject l) {
        return userid.equals(Db.str(l, "owner"));
    }

    private static boolean isMember(String userid, JsonObject l) {
        return l.getAsJsonArray("members").contains(new JsonPrimitive(userid));
    }

    private static boolean visible(String userid, JsonObject l) {
        return l != null && !l.has("deleted") && (isOwner(userid, l) || isMember(userid, l));
    }

    /** The label as the client reads it; a label joined by the user has the origin shared_label for them. */
    private JsonObject pub(String userid, JsonObject l) {
        JsonObject p = l.deepCopy();
        p.remove("token");
        p.addProperty("labelid", Long.parseLong(Db.str(l, "labelid")));
        if (!isOwner(userid, l)) {
            p.addProperty("origin", "shared_label");
        }
        JsonArray types = new JsonArray();
        for (JsonElement id : l.getAsJsonArray("items")) {
            JsonObject it = s.media.item(id.getAsString());
            if (it != null && !types.contains(it.get("mediatype"))) {
                types.add(it.get("mediatype"));
            }
        }
        p.add("types", types);
        p.addProperty("itemcount", l.getAsJsonArray("items").size());
        p.addProperty("userid", Db.str(l, "owner"));
        p.add("members", members(l));
        return p;
    }

    private JsonObject editable(Req r, String id, boolean ownerOnly) throws ApiError {
        JsonObject l = label(id);
        if (!visible(r.userid, l)) {
            throw new ApiError("LAB-1000", "Unknown label " + id);
        }
        if (!isOwner(r.userid, l) && (ownerOnly || !"true".equals(Db.str(l, "collaborative")))) {
            throw new ApiError("LAB-1001", "Not allowed on label " + id);
        }
        return l;
    }

    private void touch(JsonObject l) {
        l.addProperty("modificationdate", now());
        db.save("labels");
    }

    private List<String> ids(JsonObject d) {
        List<String> out = new ArrayList<>();
        JsonElement e = d.get("items");
        if (e != null && e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) {
                out.add(x.getAsString());
            }
        }
        return out;
    }

    private void addItems(Req r, JsonObject l, List<String> ids) throws ApiError {
        JsonArray items = l.getAsJsonArray("items");
        for (String id : ids) {
            JsonObject it = s.media.item(id);
            if (!Media.live(it) || !s.media.canSee(r.userid, it)) {
                throw new ApiError("MED-1000", "Unknown item " + id);
            }
            if (!items.contains(new JsonPrimitive(id))) {
                items.add(id);
            }
        }
        if (Db.num(l, "coverid", 0) == 0 && items.size() > 0) {
            l.addProperty("coverid", Long.parseLong(items.get(0).getAsString()));
        }
    }

    Object label(Req r) throws Exception {
        JsonObject d = r.data();
        synchronized (db) {
            switch (r.action) {
                case "get": {
                    JsonArray wanted = d.has("labelids") ? d.getAsJsonArray("labelids") : null;
                    if (wanted == null && r.param("labelid") != null) {
                        wanted = arr(r.param("labelid"));
                    }
                    List<String> origins = new ArrayList<>();
                    JsonElement oe = d.get("origin");
                    if (oe != null && oe.isJsonArray()) {
                        for (JsonElement x : oe.getAsJsonArray()) {
                            origins.add(x.getAsString());
                        }
                    } else if (oe != null || r.param("origin") != null) {
                        for (String x : (oe != null ? oe.getAsString() : r.param("origin")).split(",")) {
                            origins.add(x);
                        }
                    }
                    JsonArray out = new JsonArray();
                    if (wanted != null) {
                        for (JsonElement id : wanted) {
                            JsonObject l = label(id.getAsString());
                            if (visible(r.userid, l)) {
                                out.add(pub(r.userid, l));
                            }
                        }
                    } else {
                        for (Map.Entry<String, JsonElement> e : labels().entrySet()) {
                            JsonObject l = e.getValue().getAsJsonObject();
                            if (visible(r.userid, l)) {
                                JsonObject p = pub(r.userid, l);
                                if (origins.isEmpty() || origins.contains(Db.str(p, "origin"))) {
                                    out.add(p);
                                }
                            }
                        }
                    }
                    if (out.size() == 0 && wanted != null) {
                        throw new ApiError("LAB-1000", "Unknown label");
                    }
                    return o("labels", out);
                }
                case "save": {
                    String id = Db.str(d, "labelid");
                    JsonObject l;
                    if (id == null) {
                        if (Db.str(d, "name") == null) {
                            throw new ApiError("LAB-1002", "A label needs a name");
                        }
                        id = String.valueOf(db.nextId());
                        l = o("labelid", id, "name", Db.str(d, "name"), "origin", Db.str(d, "origin") == null ? "omh" : Db.str(d, "origin"),
                                "owner", r.userid, "items", new JsonArray(), "members", new JsonArray(), "left", new JsonArray(), "coverid", 0,
                                "collaborative", Db.str(d, "collaborative") == null ? "false" : Db.str(d, "collaborative"), "creationdate", now());
                        addItems(r, l, ids(d));
                        labels().add(id, l);
                    } else {
                        l = editable(r, id, true);
                        for (String k : new String[]{"name", "origin", "collaborative"}) {
                            if (Db.str(d, k) != null) {
                                l.addProperty(k, Db.str(d, k));
                            }
                        }
                    }
                    touch(l);
                    return o("labelid", id, "coverid", Db.num(l, "coverid", 0), "name", Db.str(l, "name"),
                            "collaborative", Db.str(l, "collaborative"));
                }
                case "add-item": {
                    JsonObject l = editable(r, Db.str(d, "labelid"), false);
                    addItems(r, l, ids(d));
                    touch(l);
                    return o("labelid", Db.str(l, "labelid"), "coverid", Db.num(l, "coverid", 0));
                }
                case "remove-item": {
                    JsonObject l = editable(r, Db.str(d, "labelid"), false);
                    for (String id : ids(d)) {
                        removeItem(l, id);
                    }
                    touch(l);
                    return o("labelid", Db.str(l, "labelid"), "coverid", Db.num(l, "coverid", 0));
                }
                case "set-cover": {
                    JsonObject l = editable(r, Db.str(d, "labelid"), false);
                    String cover = Db.str(d, "coverid");
                    if (cover == null || !l.getAsJsonArray("items").contains(new JsonPrimitive(cover))) {
                        throw new ApiError("LAB-1003", "The cover must be an item of the label");
                    }
                    l.addProperty("coverid", Long.parseLong(cover));
                    touch(l);
                    return o("coverid", Long.parseLong(cover));
                }
                case "delete": {
                    String id = r.param("labelid") != null ? r.param("labelid") : Db.str(d, "labelid");
                    JsonObject l = label(id);
                    if (!visible(r.userid, l)) {
                        throw new ApiError("LAB-1000", "Unknown label " + id);
                    }
                    if (isOwner(r.userid, l)) {
                        l.addProperty("deleted", true);
                    } else {
                        l.getAsJsonArray("members").remove(new JsonPrimitive(r.userid));
                        l.getAsJsonArray("left").add(r.userid);
                    }
                    touch(l);
                    return new JsonObject();
                }
                case "join": {
                    String token = r.param("token") != null ? r.param("token") : Db.str(d, "token");
                    JsonObject l = byToken(token);
                    if (l == null) {
                        throw new ApiError("LAB-1004", "Unknown or revoked invitation");
                    }
                    if (!isOwner(r.userid, l) && !isMember(r.userid, l)) {
                        l.getAsJsonArray("members").add(r.userid);
                    }
                    touch(l);
                    return o("labelid", Long.parseLong(Db.str(l, "labelid")));
                }
                case "get-members":
                case "members": {
                    String id = r.param("labelid") != null ? r.param("labelid") : Db.str(d, "labelid");
                    JsonObject l = label(id);
                    if (!visible(r.userid, l)) {
                        throw new ApiError("LAB-1000", "Unknown label " + id);
                    }
                    return o("labelid", Long.parseLong(id), "members", members(l));
                }
                case "remove-member": {
                    JsonObject l = editable(r, r.param("labelid") != null ? r.param("labelid") : Db.str(d, "labelid"), true);
                    String who = r.param("userid") != null ? r.param("userid") : Db.str(d, "userid");
                    l.getAsJsonArray("members").remove(new JsonPrimitive(String.valueOf(who)));
                    touch(l);
                    return new JsonObject();
                }
                case "merge": {
                    // {"data":{"labelid":<master>,"labelids":[<others>]}}: the master gets the
                    // others' items, the others are deleted
                    JsonObject master = editable(r, Db.str(d, "labelid") != null ? Db.str(d, "labelid") : Db.str(d, "id"), true);
                    JsonElement others = d.has("labelids") ? d.get("labelids") : d.get("ids");
                    if (others == null || !others.isJsonArray()) {
                        throw new ApiError("LAB-1002", "No labels to merge");
                    }
                    List<JsonObject> merged = new ArrayList<>();
                    for (JsonElement id : others.getAsJsonArray()) {
                        JsonObject l = editable(r, id.getAsString(), true);
                        if (l != master) {
                            merged.add(l);
                        }
                    }
                    for (JsonObject l : merged) {
                        for (JsonElement item : l.getAsJsonArray("items")) {
                            if (!master.getAsJsonArray("items").contains(item)) {
                                master.getAsJsonArray("items").add(item);
                            }
                        }
                        l.addProperty("deleted", true);
                        touch(l);
                    }
                    if (Db.num(master, "coverid", 0) == 0 && master.getAsJsonArray("items").size() > 0) {
                        master.addProperty("coverid", Long.parseLong(master.getAsJsonArray("items").get(0).getAsString()));
                    }
                    touch(master);
                    return o("labels", arr(pub(r.userid, master)));
                }
                case "remove-from-sets": {
                    JsonObject l = editable(r, Db.str(d, "labelid"), true);
                    l.remove("token");
                    l.remove("setid");
                    l.remove("seturl");
                    touch(l);
                    return new JsonObject();
                }
                case "count": {
                    String origin = r.param("origin") != null ? r.param("origin") : Db.str(d, "origin");
                    int n = 0;
                    for (Map.Entry<String, JsonElement> e : labels().entrySet()) {
                        JsonObject l = e.getValue().getAsJsonObject();
                        if (visible(r.userid, l) && (origin == null || origin.equals(Db.str(pub(r.userid, l), "origin")))) {
                            n++;
                        }
                    }
                    return o("count", n);
                }
                case "share":
                case "get-share-link":
                case "create-set":
                    return mediaSet(r);
                default:
                    throw StubServer.unknownAction(r);
            }
        }
    }

    /** The label's owner, then its members, with their names. */
    private JsonArray members(JsonObject l) {
        JsonArray members = new JsonArray();
        members.add(member(Db.str(l, "owner"), true));
        for (JsonElement m : l.getAsJsonArray("members")) {
            members.add(member(m.getAsString(), false));
        }
        return members;
    }

    private JsonObject member(String userid, boolean owner) {
        JsonObject u = s.accounts.user(userid);
        return o("userid", userid, "firstname", Db.str(u, "firstname"), "lastname", Db.str(u, "lastname"), "owner", owner);
    }

    private JsonObject byToken(String token) {
        if (token == null) {
            return null;
        }
        for (Map.Entry<String, JsonElement> e : labels().entrySet()) {
            JsonObject l = e.getValue().getAsJsonObject();
            if (!l.has("deleted") && token.equals(Db.str(l, "token"))) {
                return l;
            }
        }
        return null;
    }

    private static void removeItem(JsonObject l, String id) {
        l.getAsJsonArray("items").remove(new JsonPrimitive(id));
        if (id.equals(Db.str(l, "coverid"))) {
            JsonArray items = l.getAsJsonArray("items");
            l.addProperty("coverid", items.size() == 0 ? 0 : Long.parseLong(items.get(0).getAsString()));
        }
    }

    /**
     * A public link: {"data":{"set":{"description", "labelid"}}} shares a label (the link is the label's
     * join link, with its name and media types), {"data":{"set":{"description", "items":[...]}}} a set
     * of items (a landing page).
     * Answers {url, setid}.
     */
    Object mediaSet(Req r) throws Exception {
        JsonObject d = r.data();
        JsonObject set = Db.obj(d, "set") != null ? Db.obj(d, "set") : d;
        synchronized (db) {
            String setid = String.valueOf(db.nextId());
            String url;
            if (Db.str(set, "labelid") != null) {
                JsonObject l = editable(r, Db.str(set, "labelid"), false);
                if (Db.str(l, "token") == null) {
                    l.addProperty("token", StubServer.token(12));
                    l.addProperty("setid", setid);
                    touch(l);
                }
                List<String> types = new ArrayList<>();
                for (JsonElement t : pub(r.userid, l).getAsJsonArray("types")) {
                    types.add(t.getAsString());
                }
                url = r.base() + "/client-action/label/join/?token=" + Db.str(l, "token") + "&sourceName="
                        + URLEncoder.encode(Db.str(l, "name"), "UTF-8") + "&sourceTypes=" + String.join(",", types);
                setid = Db.str(l, "setid");
            } else {
                List<String> ids = ids(set);
                for (String id : ids) {
                    JsonObject it = s.media.item(id);
                    if (!Media.live(it) || !s.media.canSee(r.userid, it)) {
                        throw new ApiError("MED-1000", "Unknown item " + id);
                    }
                }
                url = r.base() + "/shared/" + setid;
                db.table("sets").add(setid, o("setid", setid, "owner", r.userid, "description", Db.str(set, "description"),
                        "items", arr(ids.toArray()), "creationdate", now()));
                db.save("sets");
            }
            return o("url", url, "id", setid, "setid", setid);
        }
    }

    /** The landing page of a set: links to its items' content. */
    Object setPage(Req r) {
        JsonObject set = Db.obj(db.table("sets"), r.resource.substring(r.resource.indexOf('/') + 1));
        if (set == null) {
            return new StubServer.Raw(404, "text/plain", "No such set".getBytes(StandardCharsets.UTF_8));
        }
        // Without a description of its own, the set is named after its one item, or its owner and item count
        JsonArray items = set.getAsJsonArray("items");
        String title = Db.str(set, "description") != null ? Db.str(set, "description") : items.size() == 1
                ? String.valueOf(Db.str(s.media.item(items.get(0).getAsString()), "name")) : Db.str(set, "owner") + " shared " + items.size() + " items";
        StringBuilder html = new StringBuilder("<html><head><title>").append(title).append("</title></head><body>");
        for (JsonElement id : items) {
            JsonObject it = s.media.item(id.getAsString());
            if (Media.live(it)) {
                JsonObject p = s.media.pub(it, r.base());
                html.append("<p><a href=\"").append(Db.str(p, "url")).append("\">").append(Db.str(p, "name")).append("</a></p>");
            }
        }
        return new StubServer.Raw(200, "text/html; charset=UTF-8", html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Whether a label the user joined (not owns) holds this item. */
    boolean sharedWith(String userid, String itemId) {
        synchronized (db) {
            for (Map.Entry<String, JsonElement> e : labels().entrySet()) {
                JsonObject l = e.getValue().getAsJsonObject();
                if (!l.has("deleted") && isMember(userid, l) && l.getAsJsonArray("items").contains(new JsonPrimitive(itemId))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Takes a deleted or trashed item out of every label. */
    void forgetItem(String itemId) {
        for (Map.Entry<String, JsonElement> e : labels().entrySet()) {
            JsonObject l = e.getValue().getAsJsonObject();
            if (l.getAsJsonArray("items").contains(new JsonPrimitive(itemId))) {
                removeItem(l, itemId);
                l.addProperty("modificationdate", now());
            }
        }
        db.save("labels");
    }

    boolean changedSince(String userid, long from) {
        synchronized (db) {
            for (Map.Entry<String, JsonElement> e : labels().entrySet()) {
                JsonObject l = e.getValue().getAsJsonObject();
                boolean concerned = isOwner(userid, l) || isMember(userid, l) || l.getAsJsonArray("left").contains(new JsonPrimitive(userid));
                if (concerned && Db.num(l, "modificationdate", 0) >= from) {
                    return true;
                }
            }
        }
        return false;
    }
}
