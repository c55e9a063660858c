package com.gallavio.sapisync.sapi;

/**
 * Holds the SAPI session state shared by every SAPI call: the validation key the server gives on
 * login, appended to each later call.
 */
public class SapiStore {

    private static final SapiStore instance = new SapiStore();

    private volatile String validationKey;

    private SapiStore() {
    }

    public static SapiStore getInstance() {
        return instance;
    }

    public String getValidationKey() {
        return validationKey;
    }

    public void updateValidationKey(String validationKey) {
        this.validationKey = validationKey;
    }

    public void reset() {
        validationKey = null;
    }
}
