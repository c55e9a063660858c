package com.gallavio.stubserver;

/**
 * For tests: writes into the replacement server's data what only its operator could: a user's plan
 * (the server has no billing) and the files of an outside service's account.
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

    public static void accountFile(StubServer server, String service, String account, String name, byte[] bytes) throws java.io.IOException {
        java.io.File dir = new java.io.File(server.db.dir, "services/" + service + "/" + account);
        dir.mkdirs();
        java.nio.file.Files.write(new java.io.File(dir, name).toPath(), bytes);
    }
}
