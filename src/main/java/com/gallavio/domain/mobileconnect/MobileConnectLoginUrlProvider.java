package com.gallavio.domain.mobileconnect;

/**
 * Gives the Mobile Connect login page the web view opens first.
 */
public interface MobileConnectLoginUrlProvider {

    String getLoginUrl();
}
