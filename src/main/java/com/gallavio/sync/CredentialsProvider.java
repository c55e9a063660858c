/*
 * Abstract source of credentials for a single auth kind. Each subclass reports its kind through
 * getCredType, and the is* checks compare that value against the constants below. Callers can then
 * choose the matching getter or updater, since a subclass may reject the kinds it does not hold.
 */
package com.gallavio.sync;

/**
 * The class is used to provide credentials for different types of auth.
 */
public abstract class CredentialsProvider {

    /**
     * Negative so it can't clash with the three real kinds, numbered 0 to 2.
     */
    public static final int CRED_TYPE_NONE = -1;
    public static final int CRED_TYPE_BASIC = 0;
    public static final int CRED_TYPE_OAUTH2 = 1;
    public static final int CRED_TYPE_FIREBASE = 2;

    public boolean isNoCredentials() {
        return getCredType() == CRED_TYPE_NONE;
    }

    public boolean isBasicCredentials() {
        return getCredType() == CRED_TYPE_BASIC;
    }

    public boolean isFirebaseCredentials() {
        return getCredType() == CRED_TYPE_FIREBASE;
    }

    public boolean isOAuth2Credentials() {
        return getCredType() == CRED_TYPE_OAUTH2;
    }

    /**
     * A subclass may throw from the getters and updaters of kinds it does not support.
     */
    public abstract BasicCredentials getBasicCredentials();

    public abstract OAuth2Credentials getOAuth2Credentials();

    public abstract FirebaseCredentials getFirebaseCredentials();

    public abstract void updateBasicCredentials(BasicCredentials basicCredentials);

    public abstract void updatOAuth2Credentials(OAuth2Credentials oAuth2Credentials);

    public abstract void updateFirebaseCredentials(FirebaseCredentials firebaseCredentials);

    public abstract int getCredType();

}
