package com.gallavio.stubserver;

/**
 * For tests: writes into the replacement server's data what only its operator could, as the
 * server has no billing: a user's plan.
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
}
