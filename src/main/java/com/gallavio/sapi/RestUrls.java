package com.gallavio.sapi;

/**
 * Retrofit needs base URLs ending with '/'.
 */
class RestUrls {

    static String withTrailingSlash(String baseUrl) {
        return baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
    }
}
