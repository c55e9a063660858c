package com.gallavio.client.entity;

/**
 * The server's answer to the creation of a media set: the public landing page of the set and the
 * set id.
 */
public class MediaSetLandingPageResponse {

    private String url;
    private String setId;

    public MediaSetLandingPageResponse(String url, String setId) {
        this.url = url;
        this.setId = setId;
    }

    public String getUrl() {
        return url;
    }

    public String getSetId() {
        return setId;
    }
}
