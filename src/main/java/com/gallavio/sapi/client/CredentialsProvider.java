package com.gallavio.sapi.client;

/**
 * Holds the value of the Authorization header of a LightClient (e.g. "Basic dXNlcjpwdw==").
 */
public class CredentialsProvider {

    private String credentials;

    public String get() {
        return credentials;
    }

    public void set(String credentials) {
        this.credentials = credentials;
    }
}
