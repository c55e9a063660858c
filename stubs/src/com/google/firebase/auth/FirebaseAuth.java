package com.google.firebase.auth;

/**
 * Stand-in for Firebase Auth (no sign-in service here): no user is ever signed in.
 */
public final class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** Always null: nobody can sign in. */
    public FirebaseUser getCurrentUser() {
        return null;
    }

    public void signOut() {
        // nobody is signed in
    }
}
