package com.gallavio.platform;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;

public abstract class BaseMimeTypeMap implements MimeTypeMap {

    @Override
    public String getFileExtensionFromUrl(String url) {
        if (url == null) {
            return "";
        }

        // Parse the URL to get the file name
        try {
            URI uri = new URI(url);
            String filename = uri.getRawPath();
            if (filename == null) {
                return "";
            }

            // Check and remove trailing slash
            if (filename.endsWith("/")) {
                filename = filename.substring(0, filename.length()-1);
            }
            filename = filename.substring(filename.lastIndexOf('/') + 1);

            // Unescape the file name
            try {
                // If decoding fails, the file name is used as it was. Decoding means an escaped dot
                // (%2E) is found as a real dot.
                filename = URLDecoder.decode(filename, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // Never mind
            }

            return getFileExtensionFromFileName(filename);
        } catch (URISyntaxException e) {
           return "";
        }
    }

    @Override
    public String getFileExtensionFromFileName(String filename) {
        if (filename == null) {
            return "";
        }

        // Only the last dot counts: "a.tar.gz" gives "gz", "name." gives "", and a name with no
        // dot gives "".
        int dotPos = filename.lastIndexOf('.');
        if (0 <= dotPos) {
            return filename.substring(dotPos + 1);
        }
        return "";
    }

}
