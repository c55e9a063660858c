package com.gallavio.sync;

/**
 * Where and as whom to sync; filled from the configuration before each sync. The client nonce
 * is kept for MD5 authentication.
 */
public class SyncConfig {

    public String syncUrl;
    public String userName;
    public String password;
    public String userAgent;
    public String clientNonce;
}
