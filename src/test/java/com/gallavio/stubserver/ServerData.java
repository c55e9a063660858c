package com.gallavio.stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * For tests: writes into the replacement server's data what only its operator could: a user's plan
 * (the server has no billing) and the files of an outside service's account; and says where it keeps an item's content.
 */
public final class ServerData {

    private ServerData() {
    }

    public static void setPlan(StubServer server, String userid, String plan) {
        synchronized (server.db) {
            server.db.table("users").getAsJsonObject(userid).add("subscription", StubServer.o("plan", plan, "status", "active"));
            server.db.save("users");
        }
    }

    public static void accountFile(StubServer server, String service, String account, String name, byte[] bytes) throws IOException {
        File dir = new File(server.db.dir, "services/" + service + "/" + account);
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), bytes);
    }

    public static File contentFile(StubServer server, String id) {
        synchronized (server.db) {
            return server.media.contentFile(server.media.item(id));
        }
    }
}
