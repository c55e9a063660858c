package com.google.firebase.iid;

/**
 * Stand-in for Firebase's instance id: push messaging is a service that is not rebuilt here, so
 * this device never holds a push token.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return null;
    }
}
