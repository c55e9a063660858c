/*
 * Lazily created single instance holding the connection factory; until a factory is set,
 * connections come from the platform defaults.
 */
package com.gallavio.util;

import com.gallavio.platform.HttpConnectionAdapter;
import com.gallavio.platform.PlatformFactory;

import java.io.IOException;

/**
 * Opens HTTP connections through the factory set at start.
 */
public class ConnectionManager {

    private static ConnectionManager instance = null;

    private HttpConnectionFactory httpConnectionFactory;

    private ConnectionManager() {
    }

    /**
     * Synchronized so two first callers cannot create two instances.
     */
    public static synchronized ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager();
        }
        return instance;
    }

    public void setHttpConnectionFactory(HttpConnectionFactory factory) {
        this.httpConnectionFactory = factory;
    }

    /**
     * Null until setHttpConnectionFactory is called.
     */
    public HttpConnectionFactory getHttpConnectionFactory() {
        return httpConnectionFactory;
    }

    /**
     * A plain connection opened on url.
     */
    public HttpConnectionAdapter openHttpConnection(String url) throws IOException {
        // The connection is returned already opened on url; the caller sets the method, executes
        // and closes it, as HttpUtil does.
        HttpConnectionAdapter conn = httpConnectionFactory != null
                ? httpConnectionFactory.createNormalHttpConnection()
                : PlatformFactory.createNormalHttpConnectionAdapter();
        conn.open(url);
        return conn;
    }
}
