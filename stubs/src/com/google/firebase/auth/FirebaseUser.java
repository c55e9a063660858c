package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Firebase Auth's FirebaseUser, a signed-in user. {@link FirebaseAuth} has none, so
 * nothing implements it.
 */
public abstract class FirebaseUser {

    public abstract Task<GetTokenResult> getIdToken(boolean forceRefresh);
}
