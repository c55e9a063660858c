package com.gallavio.platform;

/**
 * Maps file extensions to MIME types.
 */
public interface MimeTypeMap {

    String getFileExtensionFromUrl(String url);

    String getFileExtensionFromFileName(String filename);

    String getMimeTypeFromExtension(String extension);

    boolean isAlwaysSupportedMimeType(String mimeType);
}
