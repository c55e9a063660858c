package com.gallavio.android.source.media;

import android.net.Uri;
import android.support.annotation.NonNull;

/**
 * Receives what another app shares with us: files by uri, and text that is first stored in a
 * new file.
 */
public interface FileCreatorAndSharer {

    /**
     * Shares (imports) the file referenced by the given uri.
     */
    void share(@NonNull Uri fileUri);

    /**
     * Stores the given text in a new file named after fileName, then shares that file.
     */
    void createFileAndShare(String textToBeShare, String fileName);
}
