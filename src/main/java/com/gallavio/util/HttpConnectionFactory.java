package com.gallavio.util;

import com.gallavio.platform.HttpConnectionAdapter;

/**
 * Creates the HTTP connections of the client, configured for their use.
 */
public interface HttpConnectionFactory {

    HttpConnectionAdapter createHttpConnectionForSapi();

    HttpConnectionAdapter createHttpConnectionForSyncML();

    HttpConnectionAdapter createNormalHttpConnection();
}
