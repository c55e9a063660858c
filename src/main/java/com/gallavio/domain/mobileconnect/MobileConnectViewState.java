/*
 * States of the Mobile Connect login screen, with one final subclass per kind, created only
 * through the static factories. Open, SapiError and NetworkError compare by their single value
 * through the null-safe same helper. Loading and Error carry nothing, so any two instances of
 * either are equal, and they hash to the constants 1 and 2. Validated keeps identity equality, so
 * a consumer that drops repeated equal states still sees each Validated as new.
 */
package com.gallavio.domain.mobileconnect;

import com.gallavio.org.json.me.JSONObject;

/**
 * The states of the Mobile Connect login screen. States of the same kind with the same values
 * compare equal.
 */
public abstract class MobileConnectViewState {

    public static MobileConnectViewState open(String url) {
        return new Open(url);
    }

    public static MobileConnectViewState loading() {
        return new Loading();
    }

    public static MobileConnectViewState validated(JSONObject validationResponse) {
        return new Validated(validationResponse);
    }

    /**
     * Each call returns a new instance, but all Error states are equal, so callers need not share
     * one.
     */
    public static MobileConnectViewState error() {
        return new Error();
    }

    public static MobileConnectViewState sapiError(String sapiErrorCode) {
        return new SapiError(sapiErrorCode);
    }

    public static MobileConnectViewState networkError(String url) {
        return new NetworkError(url);
    }

    /**
     * Null-safe equality: two nulls match, and a null never matches a non-null value.
     */
    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Open the given page in the web view.
     */
    public static final class Open extends MobileConnectViewState {
        private final String url;

        private Open(String url) {
            this.url = url;
        }

        public String url() {
            return url;
        }

        @Override
        public boolean equals(Object o) {
            // instanceof also rejects null and other kinds, so an Open and a NetworkError with the
            // same url are unequal even though their hashes match.
            return o instanceof Open && same(url, ((Open) o).url);
        }

        @Override
        public int hashCode() {
            return url != null ? url.hashCode() : 0;
        }

        @Override
        public String toString() {
            return "Open{url=" + url + "}";
        }
    }

    public static final class Loading extends MobileConnectViewState {
        @Override
        public boolean equals(Object o) {
            return o instanceof Loading;
        }

        @Override
        public int hashCode() {
            // A fixed hash agrees with equals, which treats every Loading as the same.
            return 1;
        }

        @Override
        public String toString() {
            return "Loading{}";
        }
    }

    /**
     * The server validated the code; its tokens are saved.
     */
    public static final class Validated extends MobileConnectViewState {
        private final JSONObject validationResponse;

        private Validated(JSONObject validationResponse) {
            this.validationResponse = validationResponse;
        }

        /**
         * Returns the stored JSONObject itself, so changes made through it show in this state.
         */
        public JSONObject validationResponse() {
            return validationResponse;
        }

        @Override
        public String toString() {
            // Prints no part of the response.
            return "Validated{}";
        }
    }

    /**
     * Inside this class the simple name Error means this nested class, not java.lang.Error.
     */
    public static final class Error extends MobileConnectViewState {
        @Override
        public boolean equals(Object o) {
            return o instanceof Error;
        }

        @Override
        public int hashCode() {
            // Differs from the Loading hash of 1, though equals alone is what separates the kinds.
            return 2;
        }

        @Override
        public String toString() {
            return "Error{}";
        }
    }

    /**
     * The server answered the validation with an error code.
     */
    public static final class SapiError extends MobileConnectViewState {
        private final String sapiErrorCode;

        private SapiError(String sapiErrorCode) {
            this.sapiErrorCode = sapiErrorCode;
        }

        public String sapiErrorCode() {
            return sapiErrorCode;
        }

        @Override
        public boolean equals(Object o) {
            // Two SapiError states with a null code are equal.
            return o instanceof SapiError && same(sapiErrorCode, ((SapiError) o).sapiErrorCode);
        }

        @Override
        public int hashCode() {
            return sapiErrorCode != null ? sapiErrorCode.hashCode() : 0;
        }

        @Override
        public String toString() {
            return "SapiError{sapiErrorCode=" + sapiErrorCode + "}";
        }
    }

    /**
     * The page at url could not be loaded.
     */
    public static final class NetworkError extends MobileConnectViewState {
        private final String url;

        private NetworkError(String url) {
            this.url = url;
        }

        public String url() {
            return url;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof NetworkError && same(url, ((NetworkError) o).url);
        }

        @Override
        public int hashCode() {
            return url != null ? url.hashCode() : 0;
        }

        @Override
        public String toString() {
            return "NetworkError{url=" + url + "}";
        }
    }
}
