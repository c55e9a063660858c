package com.gallavio.platform;

import java.io.IOException;

/**
 * Gives the push messaging token of this installation.
 */
public interface GoogleCloudMessagingTokenProvider {

    String getToken() throws IOException;
}
