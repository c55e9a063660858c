package com.gallavio.util;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import com.gallavio.client.localization.Localization;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * String helpers shared by the whole client.
 */
public class StringUtil {

    private static final Pattern EMAIL_PATTERN = Pattern.compile(
            "^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}$");

    private static final long KB = 1024;
    private static final long MB = 1024 * KB;
    private static final long GB = 1024 * MB;

    /**
     * Replaces every occurrence of from with to. A null source gives null.
     */
    public static String replaceAll(String source, String from, String to) {
        if (source == null || isNullOrEmpty(from)) {
            return source;
        }
        return source.replace(from, to == null ? "null" : to);
    }

    public static String replaceAll(String source, char from, char to) {
        return source == null ? null : source.replace(from, to);
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotNullNorEmpty(String s) {
        return !isNullOrEmpty(s);
    }

    public static boolean areEqualOrBothNull(String a, String b) {
        if (a == null) {
            return b == null;
        }
        return a.equals(b);
    }

    /**
     * Splits s at every occurrence of sep; empty tokens are kept.
     */
    public static String[] split(String s, String sep) {
        Vector<String> tokens = new Vector<String>();
        int start = 0;
        int idx;
        while ((idx = s.indexOf(sep, start)) != -1) {
            tokens.addElement(s.substring(start, idx));
            start = idx + sep.length();
        }
        tokens.addElement(s.substring(start));
        return tokens.toArray(new String[tokens.size()]);
    }

    public static String join(Collection<?> items, String sep) {
        StringBuilder sb = new StringBuilder();
        Iterator<?> it = items.iterator();
        while (it.hasNext()) {
            sb.append(it.next());
            if (it.hasNext()) {
                sb.append(sep);
            }
        }
        return sb.toString();
    }

    public static String join(String[] items, String sep) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                sb.append(sep);
            }
            sb.append(items[i]);
        }
        return sb.toString();
    }

    public static String toCommaSeparatedList(Collection<?> items) {
        if (items == null) {
            return null;
        }
        return join(items, ",");
    }

    /**
     * The protocol of the url, without "://" (for example "https"), or null if it has none.
     */
    public static String getProtocolFromUrl(String url) {
        if (url == null) {
            return null;
        }
        int idx = url.indexOf("://");
        if (idx <= 0) {
            return null;
        }
        return url.substring(0, idx);
    }

    public static boolean isValidProtocol(String url) {
        String protocol = getProtocolFromUrl(url);
        return "http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol);
    }

    public static String removeProtocolFromUrl(String url) {
        if (url == null) {
            return null;
        }
        int idx = url.indexOf("://");
        return idx == -1 ? url : url.substring(idx + 3);
    }

    /**
     * The address of the server of a url: protocol, host and port, without the path. For example
     * "http://host:8080/sync" gives "http://host:8080".
     */
    public static String extractAddressFromUrl(String url) {
        if (url == null) {
            return null;
        }
        int start = url.indexOf("://");
        start = start == -1 ? 0 : start + 3;
        int end = url.indexOf('/', start);
        return end == -1 ? url : url.substring(0, end);
    }

    /**
     * The host (and port) of a url whose protocol is given: "https://host/path" with "https"
     * gives "host".
     */
    public static String extractAddressFromUrl(String url, String protocol) {
        if (url == null) {
            return null;
        }
        String address = url;
        if (protocol != null && address.startsWith(protocol + "://")) {
            address = address.substring(protocol.length() + 3);
        }
        int end = address.indexOf('/');
        return end == -1 ? address : address.substring(0, end);
    }

    /**
     * Joins a server address and a path with exactly one "/" between them. A path that already
     * holds a protocol is returned as it is.
     */
    public static String composeUrl(String serverUrl, String path) {
        if (path == null) {
            return null;
        }
        if (isNullOrEmpty(serverUrl) || getProtocolFromUrl(path) != null) {
            return path;
        }
        if (serverUrl.endsWith("/") && path.startsWith("/")) {
            return serverUrl + path.substring(1);
        } else if (!serverUrl.endsWith("/") && !path.startsWith("/")) {
            return serverUrl + "/" + path;
        }
        return serverUrl + path;
    }

    /**
     * The url without its query and fragment.
     */
    public static String removeParameters(String url) {
        if (url == null) {
            return null;
        }
        int idx = url.indexOf('?');
        int hash = url.indexOf('#');
        if (idx == -1 || (hash != -1 && hash < idx)) {
            idx = hash;
        }
        return idx == -1 ? url : url.substring(0, idx);
    }

    /**
     * The query parameters of a url, each name with all its values in order.
     */
    public static Map<String, Vector<String>> getUrlQueryParameters(String url) {
        Map<String, Vector<String>> params = new LinkedHashMap<String, Vector<String>>();
        if (url == null) {
            return params;
        }
        int idx = url.indexOf('?');
        if (idx == -1) {
            return params;
        }
        String query = url.substring(idx + 1);
        int hash = query.indexOf('#');
        if (hash != -1) {
            query = query.substring(0, hash);
        }
        for (String pair : split(query, "&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = decodeURLString(eq == -1 ? pair : pair.substring(0, eq));
            String value = eq == -1 ? "" : decodeURLString(pair.substring(eq + 1));
            Vector<String> values = params.get(name);
            if (values == null) {
                values = new Vector<String>();
                params.put(name, values);
            }
            values.addElement(value);
        }
        return params;
    }

    /**
     * The url of the first run and login web view with the page flag added to its query.
     */
    public static String getFirstRunAndLoginWebviewUrlWithParameters(String url, boolean isFirstPage) {
        String sep = url.indexOf('?') == -1 ? "?" : "&";
        return url + sep + "firstpage=" + isFirstPage;
    }

    /**
     * The url with the values of its query parameters masked, for logging.
     */
    public static String hideSensitiveDataInUrl(String url) {
        if (url == null) {
            return null;
        }
        int idx = url.indexOf('?');
        if (idx == -1) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url.substring(0, idx + 1));
        String[] pairs = split(url.substring(idx + 1), "&");
        for (int i = 0; i < pairs.length; i++) {
            if (i > 0) {
                sb.append('&');
            }
            int eq = pairs[i].indexOf('=');
            if (eq == -1) {
                sb.append(pairs[i]);
            } else {
                String name = pairs[i].substring(0, eq);
                sb.append(name).append('=');
                if ("action".equals(name)) {
                    sb.append(pairs[i].substring(eq + 1));
                } else {
                    sb.append("***");
                }
            }
        }
        return sb.toString();
    }

    public static String encodeURLString(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    private static String decodeURLString(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /**
     * Escapes the characters that LIKE gives a meaning to, for a LIKE ... ESCAPE '\' clause.
     */
    public static String escape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' || c == '%' || c == '_') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * The extension of a file name without the dot, or null if the name has none.
     */
    public static String getFileExtension(String fileName) {
        if (fileName == null) {
            return null;
        }
        int slash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        int dot = fileName.lastIndexOf('.');
        if (dot <= slash || dot == fileName.length() - 1) {
            return null;
        }
        return fileName.substring(dot + 1);
    }

    public static String removeExtensionFromFilename(String fileName) {
        if (fileName == null) {
            return null;
        }
        int dot = fileName.lastIndexOf('.');
        return dot <= 0 ? fileName : fileName.substring(0, dot);
    }

    /**
     * Upper-cases the first letter of every word.
     */
    public static String capitalizeFirsts(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        boolean first = true;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            sb.append(first ? Character.toUpperCase(c) : c);
            first = Character.isWhitespace(c);
        }
        return sb.toString();
    }

    public static boolean isValidEmail(String email) {
        return email != null && EMAIL_PATTERN.matcher(email.trim()).matches();
    }

    /**
     * The MD5 digest of the UTF-8 bytes of s, as lower-case hex.
     */
    public static String md5String(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The size in MB below 1 GB, else in GB, with one decimal: "12.5 MB".
     */
    public static String getFormattedSize(long size, String mbUnit, String gbUnit) {
        if (size >= GB) {
            return String.format(Locale.getDefault(), "%.1f %s", (double) size / GB, gbUnit);
        }
        return String.format(Locale.getDefault(), "%.1f %s", (double) size / MB, mbUnit);
    }

    public static String getFileSizeAsHuman(long size) {
        if (size >= GB) {
            return String.format(Locale.getDefault(), "%.1f GB", (double) size / GB);
        } else if (size >= MB) {
            return String.format(Locale.getDefault(), "%.1f MB", (double) size / MB);
        } else if (size >= KB) {
            return String.format(Locale.getDefault(), "%.1f KB", (double) size / KB);
        }
        return size + " B";
    }

    /**
     * As {@link #getFileSizeAsHuman(long)}, with the MB and GB units of the localization.
     */
    public static String getFileSizeAsHuman(Long size, Localization localization) {
        long s = size == null ? 0 : size.longValue();
        if (localization == null || s < MB) {
            return getFileSizeAsHuman(s);
        }
        return getFormattedSize(s, localization.getLanguage("accountsettings_unitsMB"),
                localization.getLanguage("accountsettings_unitsGB"));
    }

    /**
     * A duration in milliseconds as "m:ss", or "h:mm:ss" from one hour.
     */
    public static String getStringDuration(long durationMillis) {
        long totalSeconds = durationMillis / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * src with the first occurrence of part set in the given style.
     */
    public static SpannableStringBuilder setTextWithSpan(String src, String part, CharacterStyle style) {
        SpannableStringBuilder sb = new SpannableStringBuilder(src);
        int start = src.indexOf(part);
        if (start != -1) {
            sb.setSpan(style, start, start + part.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        return sb;
    }
}
