package com.gallavio.sapisync.sapi;

import java.net.CookieManager;
import java.net.CookiePolicy;

/**
 * Gives the cookie manager of the SAPI session. Every provider hands out the same process-wide
 * manager, so the session cookie set by the login is sent with every later call.
 */
public class CookieManagerProvider {

    private static final CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

    public CookieManager getCookieManager() {
        return cookieManager;
    }
}
