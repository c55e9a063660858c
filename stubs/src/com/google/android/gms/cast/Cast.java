/*
 * Unlike Play services, nothing here reaches a device: the client builder throws, and the receiver
 * calls return fixed values or fail.
 */
package com.google.android.gms.cast;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.ClientSettings;

import java.io.IOException;

/**
 * Stand-in for Google Play services Cast (Chromecast is a device, and none is ever found here):
 * the Cast API entry points the app names. There is no Cast connection, so every call answers
 * "not connected".
 */
public final class Cast {

    /** Set in the connection hint when the receiver application has stopped. */
    public static final String EXTRA_APP_NO_LONGER_RUNNING = "com.google.android.gms.cast.EXTRA_APP_NO_LONGER_RUNNING";

    /** The Cast API for GoogleApiClient.Builder.addApi; it has no client to build. */
    public static final Api<CastOptions> API = new Api<>("Cast.API",
            new Api.AbstractClientBuilder<Api.Client, CastOptions>() {
                @Override
                public Api.Client buildClient(Context context, Looper looper, ClientSettings settings, CastOptions options,
                                              GoogleApiClient.ConnectionCallbacks callbacks,
                                              GoogleApiClient.OnConnectionFailedListener listener) {
                    // The real Cast API builds its client here; this stub throws instead.
                    throw new UnsupportedOperationException("Cast is not available");
                }
            }, new Api.ClientKey<>());

    public static final CastApi CastApi = new CastApi();

    private Cast() {
    }

    public abstract static class Listener {

        public void onApplicationDisconnected(int statusCode) {
        }
    }

    public interface MessageReceivedCallback {

        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }

    public interface ApplicationConnectionResult extends Result {
    }

    public static final class CastOptions implements Api.ApiOptions.HasOptions {

        private CastOptions() {
        }

        /**
         * Both arguments are ignored, as is verbose logging below; the real builder keeps them.
         */
        public static Builder builder(CastDevice castDevice, Listener listener) {
            return new Builder();
        }

        public static final class Builder {

            private Builder() {
            }

            public Builder setVerboseLoggingEnabled(boolean enabled) {
                return this;
            }

            public CastOptions build() {
                return new CastOptions();
            }
        }
    }

    /** The calls on a connected receiver; there never is one. */
    public static final class CastApi {

        private CastApi() {
        }

        /**
         * These are fixed values, whatever the client, where the real calls read the connected
         * receiver's volume and mute state.
         */
        public double getVolume(GoogleApiClient client) {
            return 0.0;
        }

        public void setVolume(GoogleApiClient client, double volume) throws IOException {
            throw new IOException("Cast is not available");
        }

        public boolean isMute(GoogleApiClient client) {
            return false;
        }

        public void setMute(GoogleApiClient client, boolean mute) throws IOException {
            throw new IOException("Cast is not available");
        }

        public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId,
                                                                           boolean relaunchIfRunning) {
            ApplicationConnectionResult result = () -> new Status(CommonStatusCodes.API_NOT_CONNECTED);
            return PendingResults.immediatePendingResult(result);
        }

        public PendingResult<Status> leaveApplication(GoogleApiClient client) {
            return PendingResults.immediatePendingResult(new Status(CommonStatusCodes.API_NOT_CONNECTED));
        }

        public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace,
                                                MessageReceivedCallback callbacks) throws IOException {
            throw new IOException("Cast is not available");
        }

        public void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException {
            throw new IOException("Cast is not available");
        }
    }
}
