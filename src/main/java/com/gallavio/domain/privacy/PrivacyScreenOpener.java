package com.gallavio.domain.privacy;

/**
 * Opens the privacy page (a web page at url) with the given title.
 */
public interface PrivacyScreenOpener {

    void showPrivacyScreen(String url, String title);
}
