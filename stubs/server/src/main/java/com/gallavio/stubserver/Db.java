/*
 * Stand-in for the Gallavio server: its storage. Every table is a JSON object kept in memory and
 * written to <data folder>/<table>.json on each change; file contents live under
 * <data folder>/users/<userid>/.
 */
package com.gallavio.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

class Db {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    final File dir;
    private final Map<String, JsonObject> tables = new HashMap<>();

    Db(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    /** The table with this name (users, items, labels, families, ...), loaded on first use. */
    synchronized JsonObject table(String name) {
        JsonObject t = tables.get(name);
        if (t == null) {
            File f = new File(dir, name + ".json");
            t = new JsonObject();
            if (f.exists()) {
                try {
                    t = JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
                } catch (IOException e) {
                    throw new IllegalStateException("Cannot read " + f, e);
                }
            }
            tables.put(name, t);
        }
        return t;
    }

    synchronized void save(String name) {
        File f = new File(dir, name + ".json");
        File tmp = new File(dir, name + ".json.tmp");
        try {
            Files.write(tmp.toPath(), GSON.toJson(table(name)).getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + f, e);
        }
    }

    /** A new numeric id, unique over the whole server (items, labels, families, posts...). */
    synchronized long nextId() {
        JsonObject counters = table("counters");
        long id = counters.has("id") ? counters.get("id").getAsLong() + 1 : 1000;
        counters.addProperty("id", id);
        save("counters");
        return id;
    }

    File userDir(String userid, String sub) {
        File d = new File(new File(new File(dir, "users"), userid), sub);
        d.mkdirs();
        return d;
    }

    static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static long num(JsonObject o, String key, long def) {
        String s = str(o, key);
        try {
            return s == null ? def : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
