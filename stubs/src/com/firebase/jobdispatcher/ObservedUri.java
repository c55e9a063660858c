package com.firebase.jobdispatcher;

import android.net.Uri;

/**
 * Stand-in for firebase-jobdispatcher's ObservedUri: a content Uri whose changes start a job
 * (JobInfo.TriggerContentUri).
 */
public final class ObservedUri {

    public static final class Flags {
        /** Changes to any Uri below this one count too. */
        public static final int FLAG_NOTIFY_FOR_DESCENDANTS = 1;

        private Flags() {
        }
    }

    private final Uri uri;
    private final int flags;

    public ObservedUri(Uri uri, int flags) {
        this.uri = uri;
        this.flags = flags;
    }

    public Uri getUri() {
        return uri;
    }

    int getFlags() {
        return flags;
    }
}
