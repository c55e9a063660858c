/*
 * Supplies basic credentials only. It holds one BasicCredentials that updateBasicCredentials can
 * replace and reports the basic type. The OAuth2 and Firebase getters and updaters all throw
 * UnsupportedOperationException, so callers should check isBasicCredentials, or the type, before
 * asking for credentials.
 */
package com.gallavio.sync;

/**
 * The credentials provider for basic authentication
 */
public class BasicCredentialsProvider extends CredentialsProvider {

    private BasicCredentials basicCredentials;

    public BasicCredentialsProvider(BasicCredentials basicCredentials) {
        this.basicCredentials = basicCredentials;
    }

    @Override
    public BasicCredentials getBasicCredentials() {
        return basicCredentials;
    }

    @Override
    public OAuth2Credentials getOAuth2Credentials() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    @Override
    public FirebaseCredentials getFirebaseCredentials() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    @Override
    public void updateBasicCredentials(BasicCredentials basicCredentials) {
        this.basicCredentials = basicCredentials;
    }

    @Override
    public void updatOAuth2Credentials(OAuth2Credentials oAuth2Credentials) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    @Override
    public void updateFirebaseCredentials(FirebaseCredentials firebaseCredentials) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    @Override
    public int getCredType() {
        // Makes the base class's isBasicCredentials return true and the other type checks false.
        return CRED_TYPE_BASIC;
    }
}
