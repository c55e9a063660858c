package com.gallavio.client.collection;

/**
 * The view type of a collection item comes from its media type. A list uses the ordinal as its
 * view type and maps it back with getMediaType.
 */
public class ViewTypes {

    public enum ViewType {
        PICTURE("picture"),
        VIDEO("video"),
        AUDIO("audio"),
        FILE("file");

        private final String mediaType;

        ViewType(String mediaType) {
            this.mediaType = mediaType;
        }
    }

    /**
     * A media type with no view type of its own is shown as a file, the type that takes every
     * other item.
     */
    public static ViewType getViewType(String mediaType) {
        for (ViewType viewType : ViewType.values()) {
            if (viewType.mediaType.equals(mediaType)) {
                return viewType;
            }
        }
        return ViewType.FILE;
    }

    /**
     * viewType is a ViewType ordinal.
     */
    public static String getMediaType(int viewType) {
        return ViewType.values()[viewType].mediaType;
    }
}
