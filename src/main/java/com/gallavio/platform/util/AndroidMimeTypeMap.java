/*
 * Answers MIME questions for the platform layer: extension lookups go to Android's own
 * MimeTypeMap, and a fixed list names the image, video and audio types treated as supported
 * without checks.
 */
package com.gallavio.platform.util;

import com.gallavio.platform.BaseMimeTypeMap;

import java.util.Locale;

/**
 * MIME types from the Android MIME type map.
 */
public class AndroidMimeTypeMap extends BaseMimeTypeMap {

    @Override
    public String getMimeTypeFromExtension(String extension) {
        // Null input yields null instead of reaching the platform map.
        if (extension == null) {
            return null;
        }
        // Lowercased with the English locale, so "JPG" finds the same entry as "jpg" under any
        // device locale.
        return android.webkit.MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(extension.toLowerCase(Locale.ENGLISH));
    }

    /**
     * Images, videos and audio the platform can always show or play.
     */
    @Override
    public boolean isAlwaysSupportedMimeType(String mimeType) {
        if (mimeType == null) {
            return false;
        }
        // Case-insensitive match: "Image/PNG" passes, but a type with parameters such as
        // "audio/mpeg; x=1" fails.
        String m = mimeType.toLowerCase(Locale.ENGLISH);
        return m.equals("image/jpeg") || m.equals("image/png") || m.equals("image/gif")
                || m.equals("image/bmp") || m.equals("image/webp")
                || m.equals("video/mp4") || m.equals("video/3gpp") || m.equals("video/webm")
                || m.equals("audio/mpeg") || m.equals("audio/mp4") || m.equals("audio/ogg")
                || m.equals("audio/wav") || m.equals("audio/aac") || m.equals("audio/flac");
    }
}
