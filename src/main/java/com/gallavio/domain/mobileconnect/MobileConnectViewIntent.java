/*
 * Two kinds of web view report. Their constructors are private, so they can only be built through
 * the static factories; consumers tell them apart with instanceof.
 */
package com.gallavio.domain.mobileconnect;

/**
 * What the Mobile Connect web view reports: a page loaded, or a page that failed to load.
 */
public abstract class MobileConnectViewIntent {

    public static MobileConnectViewIntent loaded(String url) {
        return new Loaded(url);
    }

    public static MobileConnectViewIntent loadedWithError(String url, int errorCode) {
        return new LoadedWithError(url, errorCode);
    }

    /**
     * Does not override equals, so two Loaded intents with the same url are still unequal unless
     * they are the same object.
     */
    public static final class Loaded extends MobileConnectViewIntent {
        private final String url;

        private Loaded(String url) {
            this.url = url;
        }

        public String url() {
            return url;
        }

        @Override
        public String toString() {
            return "Loaded{url=" + url + "}";
        }
    }

    public static final class LoadedWithError extends MobileConnectViewIntent {
        private final String url;
        private final int errorCode;

        /**
         * errorCode is kept as given; nothing here interprets its value.
         */
        private LoadedWithError(String url, int errorCode) {
            this.url = url;
            this.errorCode = errorCode;
        }

        public String url() {
            return url;
        }

        public int errorCode() {
            return errorCode;
        }

        @Override
        public String toString() {
            // A null url prints as null.
            return "LoadedWithError{url=" + url + ", errorCode=" + errorCode + "}";
        }
    }
}
