package com.gallavio.client.share.common;

import android.net.Uri;

import com.gallavio.util.MediaUtils;

import java.io.File;

/**
 * The content URI another app can read a local file through (the app's FileProvider).
 */
public class ShareUriProvider {

    private final MediaUtils mediaUtils;

    public ShareUriProvider(MediaUtils mediaUtils) {
        this.mediaUtils = mediaUtils;
    }

    public Uri retrieveShareUriForFile(File file) {
        return mediaUtils.getUriFromFileProvider(file);
    }
}
