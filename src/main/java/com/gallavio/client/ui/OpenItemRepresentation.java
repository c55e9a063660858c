/*
 * Describes which version of an opened item to show: a required suggested version given as a Box
 * or a URL string, an optional neater version and an optional callback that yields a remote one.
 * The with methods set one field and return the same instance, so they can be chained after a
 * constructor.
 */
package com.gallavio.client.ui;

/**
 * Class used to keep the representation of an item when it is opened.
 * It holds a suggested version, an optional neater version and an optional
 * provider of a remote neater version.
 */
public class OpenItemRepresentation {

    private Object suggestedVersion = null;
    private Object neaterVersion = null;
    private RemoteNeaterVersion remoteNeaterVersion = null;

    public interface RemoteNeaterVersion {
        Object get();
    }

    public OpenItemRepresentation(Box box) {
        this.suggestedVersion = box;
    }

    public OpenItemRepresentation(String url) {
        this.suggestedVersion = url;
    }

    public OpenItemRepresentation withNeaterVersion(Box box) {
        this.neaterVersion = box;
        return this;
    }

    public OpenItemRepresentation withNeaterVersion(String url) {
        this.neaterVersion = url;
        return this;
    }

    public OpenItemRepresentation withRemoteNeaterVersion(RemoteNeaterVersion reference) {
        this.remoteNeaterVersion = reference;
        return this;
    }

    public Object getSuggestedVersion() {
        return suggestedVersion;
    }

    public RemoteNeaterVersion getRemoteNeaterVersion() {
        return remoteNeaterVersion;
    }

    /**
     * Compares other with equals against the suggested and neater versions only; the remote neater
     * version is not considered. For example, one built from url A with neater url B returns true
     * for A or B and false for any other string.
     */
    public boolean isTheSameOrBetterThan(Object other) {
        if(suggestedVersion != null && suggestedVersion.equals(other)) return true;
        if(neaterVersion != null && neaterVersion.equals(other)) return true;

        return false;
    }

    public boolean isValid() {
        if(suggestedVersion == null) return false;
        // A Box is valid whenever it is non-null, while a String must also be non-empty, so an
        // empty URL makes the representation invalid.
        if((suggestedVersion instanceof String) && ((String)suggestedVersion).length() == 0) return false;
        return true;
    }

    @Override
    public String toString() {
        return "suggestedversion: " + suggestedVersion + " neaterversion: " + neaterVersion;
    }
}
