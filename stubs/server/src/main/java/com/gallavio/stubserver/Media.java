/*
 * Stand-in for the Gallavio server: media items (picture, video, file, audio) with their bytes and
 * metadata: upload, listing, changes since a time, download of content and thumbnails, delete to
 * trash, empty trash, quota, save-metadata, transcode, validation status, import and export, folders.
 * Items live in the "items" table; their bytes under users/<userid>/content/<id>.
 */
package com.gallavio.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javax.imageio.ImageIO;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.gallavio.stubserver.StubServer.now;
import static com.gallavio.stubserver.StubServer.o;

class Media {
    static final List<String> TYPES = Arrays.asList("picture", "video", "file", "audio");
    /** Storage of a user on the free plan, bytes. */
    static final long DEFAULT_QUOTA = 5L * 1024 * 1024 * 1024;
    static final int SMALL_THUMB = 176;
    static final int PREVIEW_THUMB = 1024;
    /** Keys of an item that stay on the server. */
    private static final Set<String> INTERNAL = new HashSet<>(Arrays.asList("key", "owner", "deleted", "softdeleted", "deletedate", "hash"));

    private final StubServer s;
    private final Db db;

    Media(StubServer s) {
        this.s = s;
        this.db = s.db;
    }

    static String plural(String type) {
        return type + "s";
    }

    static String typeOf(String resource) {
        int slash = resource.indexOf('/');
        return slash < 0 ? null : resource.substring(slash + 1);
    }

    JsonObject items() {
        return db.table("items");
    }

    JsonObject item(String id) {
        return id == null ? null : Db.obj(items(), id.trim());
    }

    File contentFile(JsonObject it) {
        return new File(db.userDir(Db.str(it, "owner"), "content"), Db.str(it, "id"));
    }

    static boolean live(JsonObject it) {
        return it != null && !it.has("deleted") && !it.has("softdeleted");
    }

    /** Whether the user may read the item: own items, items of labels shared with them, items of their family hub. */
    boolean canSee(String userid, JsonObject it) {
        if (it == null || it.has("deleted")) {
            return false;
        }
        return userid.equals(Db.str(it, "owner")) || s.labels.sharedWith(userid, Db.str(it, "id"))
                || s.social.inFamilyHub(userid, Db.str(it, "id"));
    }

    /** The item as the client reads it: absolute URLs, no server-side keys. */
    JsonObject pub(JsonObject it, String base) {
        JsonObject p = new JsonObject();
        for (Map.Entry<String, JsonElement> e : it.entrySet()) {
            if (!INTERNAL.contains(e.getKey())) {
                p.add(e.getKey(), e.getValue());
            }
        }
        String id = Db.str(it, "id");
        String key = Db.str(it, "key");
        if (Db.str(it, "status") != null && !"A".equals(Db.str(it, "status"))) {
            String url = base + "/content/" + id + "?k=" + key;
            p.addProperty("url", url);
            String type = Db.str(it, "mediatype");
            if ("video".equals(type) || "audio".equals(type)) {
                p.addProperty("playbackurl", url);
                p.addProperty("playbackcontenttype", Db.str(it, "contenttype"));
            }
            if ("picture".equals(type) || "video".equals(type)) {
                JsonArray thumbs = new JsonArray();
                for (int size : new int[]{SMALL_THUMB, PREVIEW_THUMB}) {
                    thumbs.add(o("size", String.valueOf(size), "url", base + "/thumbnail/" + id + "?size=" + size + "&k=" + key,
                            "etag", Db.str(it, "etag") + "-" + size));
                }
                p.add("thumbnails", thumbs);
            }
        }
        return p;
    }

    // ---- upload/<type> ----

    Object upload(Req r) throws Exception {
        String type = typeOf(r.resource);
        if (type == null || !TYPES.contains(type)) {
            throw StubServer.unknownAction(r);
        }
        switch (r.action) {
            case "save-metadata":
                return saveMetadata(r, type, r.data());
            case "save":
            case "upload":
            case "upload-content":
            case "save-content":
                return saveContent(r, type);
            default:
                throw StubServer.unknownAction(r);
        }
    }

    /** Updates an item's name, favourite and other metadata; without an id, creates the item (content follows). */
    private Object saveMetadata(Req r, String type, JsonObject d) throws ApiError {
        synchronized (db) {
            String id = Db.str(d, "id");
            JsonObject it;
            if (id == null || id.isEmpty()) {
                it = newItem(r, type, d);
            } else {
                it = item(id);
                if (!live(it) || !r.userid.equals(Db.str(it, "owner"))) {
                    throw new ApiError("MED-1000", "Unknown item " + id);
                }
                if (!type.equals(Db.str(it, "mediatype"))) {
                    throw new ApiError("MED-1000", "Item " + id + " is not a " + type);
                }
                copyMetadata(d, it);
            }
            it.addProperty("date", now());
            db.save("items");
            return pub(it, r.base());
        }
    }

    private static void copyMetadata(JsonObject from, JsonObject to) {
        for (String k : new String[]{"name", "favorite", "creationdate", "modificationdate", "folder", "exif", "metadata", "videometadata",
                "audiometadata", "contenttype", "size"}) {
            if (from.has(k) && !from.get(k).isJsonNull()) {
                to.add(k, from.get(k));
            }
        }
        if (from.has("folderid")) {
            to.add("folder", from.get("folderid"));
        }
    }

    private JsonObject newItem(Req r, String type, JsonObject d) throws ApiError {
        long size = Db.num(d, "size", 0);
        checkQuota(r.userid, size);
        long id = db.nextId();
        long now = now();
        JsonObject it = o("id", String.valueOf(id), "mediatype", type, "userid", r.userid, "owner", r.userid,
                "key", StubServer.token(12), "name", type + "-" + id, "creationdate", now, "modificationdate", now, "date", now,
                "uploaded", now, "size", size, "favorite", false, "shared", false, "status", "A",
                "origin", o("name", "omh"));
        copyMetadata(d, it);
        if (!it.has("origin") || Db.obj(d, "origin") != null) {
            it.add("origin", Db.obj(d, "origin") != null ? Db.obj(d, "origin") : o("name", "omh"));
        }
        items().add(String.valueOf(id), it);
        return it;
    }

    /** A new item of the user from a file of an outside service's account (an import), with that service as origin. */
    JsonObject importFile(Req r, File f, String origin) throws Exception {
        byte[] bytes = Files.readAllBytes(f.toPath());
        String contentType = String.valueOf(java.net.URLConnection.guessContentTypeFromName(f.getName()));
        String type = contentType.startsWith("image/") ? "picture" : contentType.startsWith("video/") ? "video"
                : contentType.startsWith("audio/") ? "audio" : "file";
        JsonObject it = newItem(r, type, o("name", f.getName(), "size", bytes.length, "contenttype", contentType, "origin", o("name", origin)));
        Files.write(contentFile(it).toPath(), bytes);
        it.addProperty("etag", sha1(bytes));
        it.addProperty("status", "U");
        it.addProperty("date", now());
        return it;
    }

    private void checkQuota(String userid, long more) throws ApiError {
        JsonObject q = storage(userid);
        if (!q.get("nolimit").getAsBoolean() && q.get("used").getAsLong() + more > q.get("quota").getAsLong()) {
            throw new ApiError("MED-1007", "Storage space exhausted");
        }
    }

    /**
     * The content of an item: upload/<type>?action=save&id=<id> (item made by save-metadata), or a new
     * item from the query parameters (name, size, creationdate, modificationdate, folderid) or from a
     * multipart "data"/"metadata" JSON part. A file of the same name in the same folder is replaced.
     */
    private Object saveContent(Req r, String type) throws Exception {
        byte[] bytes = Multipart.fileOrBody(r);
        JsonObject meta = new JsonObject();
        List<Multipart.Part> parts = Multipart.parts(r);
        if (parts != null) {
            for (Multipart.Part p : parts) {
                if (p.filename == null) {
                    String text = new String(p.bytes, StandardCharsets.UTF_8).trim();
                    if (text.startsWith("{")) {
                        JsonObject j = JsonParser.parseString(text).getAsJsonObject();
                        meta = Db.obj(j, "data") != null ? Db.obj(j, "data") : j;
                    }
                } else if (!meta.has("name")) {
                    meta.addProperty("name", p.filename);
                }
            }
        }
        for (String k : new String[]{"name", "creationdate", "modificationdate", "folderid", "contenttype", "id"}) {
            if (r.param(k) != null && k.endsWith("date") && r.param(k).matches("\\d+")) {
                meta.addProperty(k, Long.parseLong(r.param(k)));
            } else if (r.param(k) != null) {
                meta.addProperty(k, r.param(k));
            }
        }
        if (r.header("Content-Type") != null && parts == null && !meta.has("contenttype")) {
            meta.addProperty("contenttype", r.header("Content-Type"));
        }
        meta.addProperty("size", bytes.length);
        BufferedImage image = "picture".equals(type) && !meta.has("exif") ? image(bytes) : null;
        if (image != null) {
            // the picture's size, as its EXIF tells it, from which the app keeps the grid's aspect ratio
            meta.add("exif", o("width", String.valueOf(image.getWidth()), "height", String.valueOf(image.getHeight())));
        }
        synchronized (db) {
            JsonObject it = item(Db.str(meta, "id"));
            if (it == null && "file".equals(type) && meta.has("name")) {
                it = sameFile(r.userid, Db.str(meta, "name"), Db.str(meta, "folderid"));
            }
            if (it == null) {
                meta.remove("id");
                it = newItem(r, type, meta);
            } else {
                if (!live(it) || !r.userid.equals(Db.str(it, "owner"))) {
                    throw new ApiError("MED-1000", "Unknown item " + Db.str(meta, "id"));
                }
                long old = Db.num(it, "size", 0);
                checkQuota(r.userid, bytes.length - (contentFile(it).exists() ? old : 0));
                meta.remove("id");
                copyMetadata(meta, it);
            }
            Files.write(contentFile(it).toPath(), bytes);
            it.addProperty("size", bytes.length);
            it.addProperty("etag", sha1(bytes));
            it.addProperty("status", "U");
            it.addProperty("uploaded", now());
            it.addProperty("date", now());
            db.save("items");
            StubServer.log(r, "stored " + type + " " + Db.str(it, "id") + " (" + bytes.length + " bytes)");
            return pub(it, r.base());
        }
    }

    private JsonObject sameFile(String userid, String name, String folder) {
        for (Map.Entry<String, JsonElement> e : items().entrySet()) {
            JsonObject it = e.getValue().getAsJsonObject();
            if (live(it) && userid.equals(Db.str(it, "owner")) && "file".equals(Db.str(it, "mediatype"))
                    && name.equals(Db.str(it, "name")) && String.valueOf(folder).equals(String.valueOf(Db.str(it, "folder")))) {
                return it;
            }
        }
        return null;
    }

    static String sha1(byte[] bytes) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    // ---- download (public with the item key, or with a session) ----

    private JsonObject downloadable(Req r) throws ApiError {
        String id = r.resource.substring(r.resource.indexOf('/') + 1);
        JsonObject it = item(id);
        if (it == null || it.has("deleted") || !contentFile(it).exists()) {
            throw ApiError.http(404, "No content for " + id);
        }
        if (!String.valueOf(Db.str(it, "key")).equals(r.param("k"))) {
            throw ApiError.http(403, "Bad key");
        }
        return it;
    }

    Object content(Req r) throws Exception {
        JsonObject it = downloadable(r);
        String type = Db.str(it, "contenttype");
        StubServer.Raw raw = new StubServer.Raw(200, type == null || type.startsWith("multipart") ? "application/octet-stream" : type,
                Files.readAllBytes(contentFile(it).toPath()));
        raw.headers.put("ETag", String.valueOf(Db.str(it, "etag")));
        raw.headers.put("Content-Disposition", "attachment; filename=\"" + URLEncoder.encode(String.valueOf(Db.str(it, "name")), "UTF-8") + "\"");
        return raw;
    }

    /** /thumbnail/<id>?size=&k=: the thumbnail URL of the item metadata (signed with the item key). */
    Object thumbnail(Req r) throws Exception {
        JsonObject it = downloadable(r);
        return scaled(it, (int) Db.num(o("s", r.param("size")), "s", SMALL_THUMB));
    }

    /**
     * media/thumbnail?action=get&id=<id>&size=<big|small|pixels>: the thumbnail of an item the
     * session's user may see (big is the preview size).
     */
    private Object sessionThumbnail(Req r) throws Exception {
        if (!"get".equals(r.action)) {
            throw StubServer.unknownAction(r);
        }
        JsonObject it;
        synchronized (db) {
            it = item(r.param("id"));
            if (!canSee(r.userid, it) || !contentFile(it).exists()) {
                throw ApiError.http(404, "No thumbnail for " + r.param("id"));
            }
        }
        String size = r.param("size");
        return scaled(it, "big".equals(size) ? PREVIEW_THUMB : "small".equals(size) ? SMALL_THUMB
                : (int) Db.num(o("s", size), "s", PREVIEW_THUMB));
    }

    /** The picture in the bytes; null for content that is no picture this JDK reads. */
    private static BufferedImage image(byte[] bytes) {
        try {
            return ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** A picture scaled to fit the asked size (JPEG); other content, or pictures it cannot read, unscaled. */
    private Object scaled(JsonObject it, int size) throws Exception {
        byte[] bytes = Files.readAllBytes(contentFile(it).toPath());
        BufferedImage img = image(bytes);
        if (img == null) {
            String type = Db.str(it, "contenttype");
            return new StubServer.Raw(200, type == null ? "application/octet-stream" : type, bytes);
        }
        double scale = Math.min(1.0, (double) size / Math.max(img.getWidth(), img.getHeight()));
        int w = Math.max(1, (int) (img.getWidth() * scale));
        int h = Math.max(1, (int) (img.getHeight() * scale));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(out, "jpg", bos);
        return new StubServer.Raw(200, "image/jpeg", bos.toByteArray());
    }

    /** /sapi/download/<id>: the content of an item the session's user may see. */
    Object download(Req r) throws Exception {
        String id = r.resource.substring(r.resource.indexOf('/') + 1);
        JsonObject it = item(r.param("id") != null ? r.param("id") : id);
        if (!canSee(r.userid, it) || !contentFile(it).exists()) {
            throw ApiError.http(404, "No content for " + id);
        }
        String type = Db.str(it, "contenttype");
        return new StubServer.Raw(200, type == null ? "application/octet-stream" : type, Files.readAllBytes(contentFile(it).toPath()));
    }

    // ---- media and media/<type> ----

    Object media(Req r) throws Exception {
        String type = typeOf(r.resource);
        if ("set".equals(type)) {
            return s.labels.mediaSet(r);
        }
        if ("picoftheday".equals(type)) {
            return s.misc.picOfTheDay(r);
        }
        if ("thumbnail".equals(type)) {
            return sessionThumbnail(r);
        }
        if (type != null && !TYPES.contains(type)) {
            throw StubServer.unknownAction(r);
        }
        switch (r.action) {
            case "get-storage-space":
                synchronized (db) {
                    return storage(r.userid);
                }
            case "emptytrash":
                return emptyTrash(r);
            case "count":
                return count(r, type);
            case "delete":
                return delete(r, type);
            case "transcode":
                return transcode(r);
            case "get-validation-status":
                return validationStatus(r);
            case "import":
                return importItem(r);
            case "export":
                return s.social.export(r);
            case "get":
                return get(r, type);
            case "get-ids":
            case "get-timeline-ids":
                return ids(r, type);
            case "get-changes":
                return getChanges(r, type);
            case "save-metadata":
                return saveMetadata(r, type, r.data());
            case "restore":
                return restore(r, type);
            case "download":
                return download(r);
            default:
                throw StubServer.unknownAction(r);
        }
    }

    JsonObject storage(String userid) {
        long used = 0;
        long trash = 0;
        for (Map.Entry<String, JsonElement> e : items().entrySet()) {
            JsonObject it = e.getValue().getAsJsonObject();
            if (userid.equals(Db.str(it, "owner")) && !it.has("deleted")) {
                long size = Db.num(it, "size", 0);
                used += size;
                if (it.has("softdeleted")) {
                    trash += size;
                }
            }
        }
        long quota = s.misc.quota(userid, DEFAULT_QUOTA);
        return o("nolimit", false, "used", used, "softdeleted", trash, "quota", quota, "free", Math.max(0, quota - used));
    }

    private Object emptyTrash(Req r) {
        synchronized (db) {
            int n = 0;
            for (Map.Entry<String, JsonElement> e : items().entrySet()) {
                JsonObject it = e.getValue().getAsJsonObject();
                if (r.userid.equals(Db.str(it, "owner")) && it.has("softdeleted") && !it.has("deleted")) {
                    purge(it);
                    n++;
                }
            }
            db.save("items");
            return o("count", n);
        }
    }

    /** Removes the item's bytes and leaves a tombstone, so that changes since a time report it deleted. */
    private void purge(JsonObject it) {
        contentFile(it).delete();
        it.addProperty("deleted", true);
        if (!it.has("deletedate")) {
            it.addProperty("deletedate", now());
        }
        s.labels.forgetItem(Db.str(it, "id"));
    }

    private Object count(Req r, String type) {
        boolean trash = "true".equals(r.param("onlysoftdelete"));
        String origins = origins(r);
        int n = 0;
        synchronized (db) {
            for (Map.Entry<String, JsonElement> e : items().entrySet()) {
                JsonObject it = e.getValue().getAsJsonObject();
                if (r.userid.equals(Db.str(it, "owner")) && !it.has("deleted") && (type == null || type.equals(Db.str(it, "mediatype")))
                        && (trash ? it.has("softdeleted") : !it.has("softdeleted")) && originOk(it, origins)) {
                    n++;
                }
            }
        }
        return o("count", n);
    }

    private List<String> idList(JsonObject d, String type) {
        List<String> ids = new ArrayList<>();
        for (String k : new String[]{type == null ? "items" : plural(type), "items", "ids", "id"}) {
            JsonElement e = d.get(k);
            if (e != null && e.isJsonArray()) {
                for (JsonElement x : e.getAsJsonArray()) {
                    ids.add(x.isJsonObject() ? Db.str(x.getAsJsonObject(), "id") : x.getAsString());
                }
                return ids;
            } else if (e != null && e.isJsonPrimitive()) {
                ids.add(e.getAsString());
                return ids;
            }
        }
        return ids;
    }

    /** media/<type>?action=delete[&softdelete=true]: to the trash, or gone. */
    private Object delete(Req r, String type) throws ApiError {
        boolean soft = "true".equals(r.param("softdelete"));
        List<String> ids = idList(r.data(), type);
        if (r.param("id") != null) {
            ids.add(r.param("id"));
        }
        synchronized (db) {
            JsonArray done = new JsonArray();
            for (String id : ids) {
                JsonObject it = item(id);
                if (it == null || it.has("deleted") || !r.userid.equals(Db.str(it, "owner"))) {
                    throw new ApiError("PIC-1000", "Unknown item " + id);
                }
                if (soft) {
                    it.addProperty("softdeleted", true);
                    it.addProperty("deletedate", now());
                    s.labels.forgetItem(id);
                } else {
                    purge(it);
                }
                done.add(id);
            }
            db.save("items");
            return o(type == null ? "items" : plural(type), done);
        }
    }

    private Object restore(Req r, String type) throws ApiError {
        synchronized (db) {
            for (String id : idList(r.data(), type)) {
                JsonObject it = item(id);
                if (it == null || it.has("deleted") || !r.userid.equals(Db.str(it, "owner"))) {
                    throw new ApiError("MED-1000", "Unknown item " + id);
                }
                it.remove("softdeleted");
                it.remove("deletedate");
                it.addProperty("date", now());
            }
            db.save("items");
            return new JsonObject();
        }
    }

    /** There is no transcoder here: the original is the playback content, available at once. */
    private Object transcode(Req r) throws ApiError {
        synchronized (db) {
            JsonObject it = item(Db.str(r.data(), "id"));
            if (!live(it) || !r.userid.equals(Db.str(it, "owner")) || !"video".equals(Db.str(it, "mediatype"))) {
                throw new ApiError("MED-1000", "Unknown video " + Db.str(r.data(), "id"));
            }
            it.addProperty("transcodingstatus", "T");
            it.addProperty("date", now());
            db.save("items");
            return o("id", Db.str(it, "id"), "transcodingstatus", "T");
        }
    }

    private Object validationStatus(Req r) {
        JsonObject d = r.data();
        String listKey = "items";
        for (Map.Entry<String, JsonElement> e : d.entrySet()) {
            if (e.getValue().isJsonArray()) {
                listKey = e.getKey();
                break;
            }
        }
        JsonArray out = new JsonArray();
        synchronized (db) {
            for (String id : idList(o("items", d.get(listKey) == null ? new JsonArray() : d.get(listKey)), null)) {
                JsonObject it = item(id);
                String status = it == null || it.has("deleted") || !r.userid.equals(Db.str(it, "owner")) ? "F" : Db.str(it, "status");
                out.add(o("id", Long.parseLong(id.trim()), "status", status));
            }
        }
        return o(listKey, out);
    }

    /** media?action=import&id=&folderid=: a copy of an item the user can see (family hub) in their own account. */
    private Object importItem(Req r) throws Exception {
        synchronized (db) {
            JsonObject src = item(r.param("id"));
            if (!live(src) || !canSee(r.userid, src)) {
                throw new ApiError("MED-1000", "Unknown item " + r.param("id"));
            }
            return copyTo(r, src, r.param("folderid"));
        }
    }

    /** A copy of the item, bytes included, owned by the request's user. */
    Object copyTo(Req r, JsonObject src, String folder) throws Exception {
        synchronized (db) {
            checkQuota(r.userid, Db.num(src, "size", 0));
            JsonObject copy = src.deepCopy();
            String id = String.valueOf(db.nextId());
            copy.addProperty("id", id);
            copy.addProperty("owner", r.userid);
            copy.addProperty("userid", r.userid);
            copy.addProperty("key", StubServer.token(12));
            copy.addProperty("uploaded", now());
            copy.addProperty("date", now());
            copy.remove("exported");
            copy.add("origin", o("name", "omh"));
            if (folder != null) {
                copy.addProperty("folder", folder);
            }
            items().add(id, copy);
            if (contentFile(src).exists()) {
                Files.copy(contentFile(src).toPath(), contentFile(copy).toPath());
            }
            db.save("items");
            return pub(copy, r.base());
        }
    }

    private boolean originOk(JsonObject it, String origins) {
        if (origins == null || origins.isEmpty()) {
            return true;
        }
        String name = Db.str(Db.obj(it, "origin"), "name");
        return Arrays.asList(origins.split(",")).contains(name == null ? "omh" : name);
    }

    private List<String> typesOf(Req r, String type) {
        if (type != null) {
            return new ArrayList<>(Arrays.asList(type));
        }
        String csv = r.param("type") != null ? r.param("type") : Db.str(r.data(), "type");
        JsonElement types = r.data().get("types");
        List<String> out = new ArrayList<>();
        if (types != null && types.isJsonArray()) {
            for (JsonElement t : types.getAsJsonArray()) {
                out.add(t.getAsString());
            }
        } else if (csv != null) {
            out.addAll(Arrays.asList(csv.split(",")));
        } else {
            out.addAll(TYPES);
        }
        return out;
    }

    private String origins(Req r) {
        String o = r.param("origin");
        JsonElement e = r.data().get("origin");
        if (o == null && e != null) {
            if (e.isJsonArray()) {
                StringBuilder sb = new StringBuilder();
                for (JsonElement x : e.getAsJsonArray()) {
                    sb.append(sb.length() == 0 ? "" : ",").append(x.getAsString());
                }
                o = sb.toString();
            } else {
                o = e.getAsString();
            }
        }
        return o;
    }

    /**
     * media?action=get with ids (body data.ids / data.items, or id= parameter): those items, under
     * data.items; media/<type>?action=get: with ids those, else a page (limit, offset) of the user's
     * items of that type, newest first, under data.<plural>. shared_labelid= scopes to a shared label.
     */
    private Object get(Req r, String type) throws ApiError {
        List<String> ids = idList(r.data(), type);
        if (r.param("id") != null) {
            ids.addAll(Arrays.asList(r.param("id").split(",")));
        }
        if (r.param("ids") != null) {
            ids.addAll(Arrays.asList(r.param("ids").split(",")));
        }
        String origins = r.param("shared_labelid") != null || r.data().has("shared_labelid") ? null : origins(r);
        JsonArray out = new JsonArray();
        synchronized (db) {
            if (ids.isEmpty()) {
                for (JsonObject it : ownLive(r.userid, typesOf(r, type), origins)) {
                    out.add(it);
                }
                int offset = (int) Db.num(o("v", r.param("offset")), "v", 0);
                int limit = (int) Db.num(o("v", r.param("limit")), "v", Integer.MAX_VALUE);
                JsonArray page = new JsonArray();
                for (int i = offset; i < out.size() && i < (long) offset + limit; i++) {
                    page.add(pub(out.get(i).getAsJsonObject(), r.base()));
                }
                out = page;
            } else {
                for (String id : ids) {
                    JsonObject it = item(id);
                    JsonObject folder = it == null ? ownFolder(r.userid, id) : null;
                    if (folder != null) {
                        out.add(pubFolder(folder));
                    } else if (it != null && !it.has("softdeleted") && canSee(r.userid, it) && (type == null || type.equals(Db.str(it, "mediatype")))
                            && (origins == null || !r.userid.equals(Db.str(it, "owner")) || originOk(it, origins))) {
                        out.add(pub(it, r.base()));
                    }
                }
            }
        }
        return o(type == null ? "items" : plural(type), out, "serverurl", r.base());
    }

    /** The user's live items of these types and origins, newest first. */
    private List<JsonObject> ownLive(String userid, List<String> types, String origins) {
        List<JsonObject> list = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : items().entrySet()) {
            JsonObject it = e.getValue().getAsJsonObject();
            if (live(it) && userid.equals(Db.str(it, "owner")) && types.contains(Db.str(it, "mediatype")) && originOk(it, origins)
                    && !"A".equals(Db.str(it, "status"))) {
                list.add(it);
            }
        }
        list.sort((a, b) -> Long.compare(Db.num(b, "creationdate", 0), Db.num(a, "creationdate", 0)));
        return list;
    }

    /** media?action=get-ids&type=csv&origin=csv: ids of all the user's items, newest first. */
    private Object ids(Req r, String type) {
        JsonArray ids = new JsonArray();
        synchronized (db) {
            for (JsonObject it : ownLive(r.userid, typesOf(r, type), origins(r))) {
                ids.add(Db.str(it, "id"));
            }
            if (typesOf(r, type).contains(FOLDER)) {
                for (Map.Entry<String, JsonElement> e : db.table("folders").entrySet()) {
                    JsonObject f = e.getValue().getAsJsonObject();
                    if (r.userid.equals(Db.str(f, "owner")) && !f.has("deleted")) {
                        ids.add(Db.str(f, "id"));
                    }
                }
            }
        }
        return o("ids", ids);
    }

    /**
     * media?action=get-changes&from=<ms>&type=csv&origin=csv: per type, ids added (N), updated (U)
     * and deleted or trashed (D) since from.
     */
    private Object getChanges(Req r, String type) {
        long from = Db.num(o("v", r.param("from")), "v", 0);
        String origins = origins(r);
        JsonObject data = new JsonObject();
        synchronized (db) {
            for (String t : typesOf(r, type)) {
                JsonArray n = new JsonArray();
                JsonArray u = new JsonArray();
                JsonArray d = new JsonArray();
                for (Map.Entry<String, JsonElement> e : items().entrySet()) {
                    JsonObject it = e.getValue().getAsJsonObject();
                    if (!r.userid.equals(Db.str(it, "owner")) || !t.equals(Db.str(it, "mediatype")) || !originOk(it, origins)
                            || "A".equals(Db.str(it, "status"))) {
                        continue;
                    }
                    if (it.has("deleted") || it.has("softdeleted")) {
                        if (Db.num(it, "deletedate", 0) >= from) {
                            d.add(Db.str(it, "id"));
                        }
                    } else if (Db.num(it, "uploaded", 0) >= from) {
                        n.add(Db.str(it, "id"));
                    } else if (Db.num(it, "date", 0) >= from) {
                        u.add(Db.str(it, "id"));
                    }
                }
                if (FOLDER.equals(t)) {
                    folderChanges(r.userid, from, n, u, d);
                }
                if (n.size() + u.size() + d.size() > 0) {
                    data.add(t, o("N", n, "U", u, "D", d));
                }
            }
        }
        if ("true".equals(r.param("externalservices"))) {
            // the services whose imports changed
            data.add("externalservices", s.social.servicesChangedSince(r, from));
        }
        return data;
    }

    /** How many items of this type and origins the user has added, changed or deleted since from. */
    int changedSince(String userid, String type, String origins, long from) {
        int n = 0;
        synchronized (db) {
            for (Map.Entry<String, JsonElement> e : items().entrySet()) {
                JsonObject it = e.getValue().getAsJsonObject();
                if (userid.equals(Db.str(it, "owner")) && type.equals(Db.str(it, "mediatype")) && originOk(it, origins)
                        && Math.max(Db.num(it, "date", 0), Math.max(Db.num(it, "deletedate", 0), Db.num(it, "uploaded", 0))) >= from) {
                    n++;
                }
            }
        }
        return n;
    }

    // ---- folders ----

    /** Folders are listed with the media (media?action=get-ids|get|get-changes&type=folder). */
    static final String FOLDER = "folder";

    private JsonObject ownFolder(String userid, String id) {
        JsonObject f = Db.obj(db.table("folders"), id.trim());
        return f != null && !f.has("deleted") && userid.equals(Db.str(f, "owner")) ? f : null;
    }

    private static JsonObject pubFolder(JsonObject f) {
        JsonObject p = f.deepCopy();
        p.remove("owner");
        p.remove("created");
        p.addProperty("mediatype", FOLDER);
        return p;
    }

    private void folderChanges(String userid, long from, JsonArray n, JsonArray u, JsonArray d) {
        for (Map.Entry<String, JsonElement> e : db.table("folders").entrySet()) {
            JsonObject f = e.getValue().getAsJsonObject();
            if (!userid.equals(Db.str(f, "owner"))) {
                continue;
            }
            if (f.has("deleted")) {
                if (Db.num(f, "deletedate", 0) >= from) {
                    d.add(Db.str(f, "id"));
                }
            } else if (Db.num(f, "created", 0) >= from) {
                n.add(Db.str(f, "id"));
            } else if (Db.num(f, "date", 0) >= from) {
                u.add(Db.str(f, "id"));
            }
        }
    }

    Object folder(Req r) throws ApiError {
        JsonObject d = r.data();
        synchronized (db) {
            JsonObject folders = db.table("folders");
            switch (r.action) {
                case "get": {
                    JsonArray out = new JsonArray();
                    for (Map.Entry<String, JsonElement> e : folders.entrySet()) {
                        JsonObject f = e.getValue().getAsJsonObject();
                        if (r.userid.equals(Db.str(f, "owner")) && !f.has("deleted")) {
                            JsonObject p = f.deepCopy();
                            p.remove("owner");
                            p.remove("created");
                            out.add(p);
                        }
                    }
                    return o("folders", out);
                }
                case "save": {
                    JsonObject f = Db.str(d, "id") == null ? null : Db.obj(folders, Db.str(d, "id"));
                    if (f == null) {
                        String id = String.valueOf(db.nextId());
                        f = o("id", id, "owner", r.userid, "magic", false, "offline", false, "status", "N", "mediatypes", new JsonArray(),
                                "created", now());
                        folders.add(id, f);
                    } else if (!r.userid.equals(Db.str(f, "owner")) || f.has("deleted")) {
                        throw new ApiError("MED-1000", "Unknown folder");
                    }
                    for (String k : new String[]{"name", "parentid", "devicename", "mediatypes"}) {
                        if (d.has(k)) {
                            f.add(k, d.get(k));
                        }
                    }
                    f.addProperty("date", now());
                    db.save("folders");
                    return o("id", Db.str(f, "id"));
                }
                case "delete": {
                    String id = r.param("id") != null ? r.param("id") : Db.str(d, "id");
                    JsonObject f = id == null ? null : Db.obj(folders, id);
                    if (f == null || !r.userid.equals(Db.str(f, "owner")) || f.has("deleted")) {
                        throw new ApiError("MED-1000", "Unknown folder");
                    }
                    // a tombstone, so that changes since a time report it deleted
                    f.addProperty("deleted", true);
                    f.addProperty("deletedate", now());
                    db.save("folders");
                    return new JsonObject();
                }
                default:
                    throw StubServer.unknownAction(r);
            }
        }
    }
}
