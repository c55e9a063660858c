package com.google.android.gms.cast;

/**
 * Stand-in for Google Play services Cast's CastMediaControlIntent: the media route category of
 * the receivers running a given Cast application.
 */
public final class CastMediaControlIntent {

    private static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";

    private CastMediaControlIntent() {
    }

    public static String categoryForCast(String applicationId) {
        return CATEGORY_CAST + "/" + applicationId;
    }
}
