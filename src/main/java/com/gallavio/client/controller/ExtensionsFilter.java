package com.gallavio.client.controller;

import java.io.Serializable;

/**
 * Filters the files of a source by their extensions. It travels in Bundles, so it is Serializable.
 */
public class ExtensionsFilter implements Serializable {

    private final String visibleName;
    private final int iconId;
    private final String[] extensions;

    public ExtensionsFilter(String visibleName, int iconId, String... extensions) {
        this.visibleName = visibleName;
        this.iconId = iconId;
        this.extensions = extensions;
    }

    public String getVisibleName() {
        return visibleName;
    }

    public int getIconId() {
        return iconId;
    }

    public String[] getExtensions() {
        return extensions;
    }

    /**
     * The extensions separated by commas, e.g. "jpg,png".
     */
    public String getExtensionsString() {
        StringBuilder sb = new StringBuilder();
        for (String extension : extensions) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(extension);
        }
        return sb.toString();
    }
}
