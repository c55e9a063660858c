package com.gallavio.android.controller;

import com.gallavio.platform.GoogleCloudMessagingTokenProvider;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

/**
 * Gives the Firebase Cloud Messaging token of this installation.
 */
public class AndroidGoogleCloudMessagingTokenProvider implements GoogleCloudMessagingTokenProvider {

    @Override
    public String getToken() throws IOException {
        return FirebaseInstanceId.getInstance().getToken();
    }
}
