package com.gallavio.client.share.intent.impl;

import android.net.Uri;

/**
 * One file to share: its content URI and the media type of its item ("picture", "video", ...).
 */
public class ShareItemInfo {

    private final Uri uri;
    private final String mediaType;

    public ShareItemInfo(Uri uri, String mediaType) {
        this.uri = uri;
        this.mediaType = mediaType;
    }

    public Uri getUri() {
        return uri;
    }

    public String getMediaType() {
        return mediaType;
    }
}
