package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for Firebase's instance id: there is no push service here (messages reach the app's
 * FirebaseMessagingService as intents), so the token that names this installation is made here,
 * once per process, instead of by the Firebase servers.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }
}
