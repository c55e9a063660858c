package com.gallavio.android.source.media;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.SpannableString;

import com.gallavio.client.controller.Controller;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.ArrayList;

public class MediaShareHelper {

    private static final String TAG_LOG = "MediaShareHelper";

    private final FileCreatorAndSharer fileCreatorAndSharer;

    private MediaShareHelper (FileCreatorAndSharer fileCreatorAndSharer) {
        this.fileCreatorAndSharer = fileCreatorAndSharer;
    }

    public static MediaShareHelper from(FileCreatorAndSharer fileCreatorAndSharer) {
        return new MediaShareHelper(fileCreatorAndSharer);
    }

    /**
     * Handle the EXTRA_TEXT of the intent. This is basically a string coming
     * from a share action (most probably from a browser or a selection of text
     * and choosing "share" in the menu).
     *
     * @param intent the {@link Intent} to handle.
     * @param fileName the name of the file to create; the text itself is used if empty.
     */
    public void handleExtraTextIntent(@NonNull Intent intent, @NonNull String fileName) {
        if (intent == null) {
            return;
        }

        if (intent.getExtras() == null) {
            return;
        }

        Object extra = intent.getExtras().get(Intent.EXTRA_TEXT);
        if (extra == null) {
            return;
        }

        String text = extra.toString();

        if (StringUtil.isNullOrEmpty(fileName)) {
            fileName = extra.toString();
        }

        if (extra instanceof String || extra instanceof SpannableString) {
            fileCreatorAndSharer.createFileAndShare(text, fileName);
        } else {
            Log.trace(TAG_LOG, "EXTRA_TEXT shared not supported");
            Controller controller = Controller.getInstance();
            controller.getDisplayManager().showMessage(
                    controller.getLocalization().getLanguage("share_error_generic_error"));
        }
    }

    /**
     * Handle the EXTRA_STREAM of the intent. This is basically a file or
     * several files coming from a share intent.
     *
     * @param intent the {@link Intent} to handle.
     */
    public void handleSendMultiple(Intent intent) {
        if (intent == null) {
            return;
        }

        ArrayList<Parcelable> files = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

        if (files == null) {
            return;
        }

        for (Parcelable p : files) {
            Uri fileUri = (Uri) p;
            if (fileUri == null) {
                continue;
            }
            fileCreatorAndSharer.share(fileUri);
        }
    }

}
