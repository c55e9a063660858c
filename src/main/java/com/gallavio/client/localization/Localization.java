package com.gallavio.client.localization;

import java.util.Arrays;
import java.util.Objects;

/**
 * Gives the user-visible texts of the app by key. The platform implementation looks a key up in
 * the app's string resources; the variants of a key are named "key__variant" (a double underscore
 * joins each part), and a missing variant falls back to the bare key.
 */
public interface Localization {

    String VARIANT_SEPARATOR = "__";

    /**
     * Returns the text for the given key, or the key itself when no text exists.
     */
    String getLanguage(String key);

    /**
     * Tells whether a text exists for the given key.
     */
    boolean isKeyPresent(String key);

    String getDateFormattedLikeOSSettings(long date);

    String getDateFormattedLikeOSSettingsForCover(long date);

    String getRangeDateFormattedLikeOSSettingsForCover(long startDate, long endDate);

    String getMonthYear(long date);

    String getWeekDay(long date);

    /**
     * The text of key + "__" + suffix1 + "__" + suffix2..., falling back to the key without the
     * last suffix when that variant has no text. A null suffix counts as absent.
     */
    default String getLanguageWithSuffixes(String key, String... suffixes) {
        suffixes = Arrays.stream(suffixes).filter(Objects::nonNull).toArray(String[]::new);
        String variant = key;
        for (String suffix : suffixes) {
            variant = variant + VARIANT_SEPARATOR + suffix;
        }
        for (int i = suffixes.length; i > 0; i--) {
            if (isKeyPresent(variant)) {
                return getLanguage(variant);
            }
            variant = variant.substring(0, variant.length() - VARIANT_SEPARATOR.length() - suffixes[i - 1].length());
        }
        return getLanguage(key);
    }

    /**
     * The text of the key for a source tag (gallery, music, files, contacts...).
     */
    default String getLanguageWithSource(String key, String sourceTag) {
        return getLanguageWithSuffixes(key, sourceTag);
    }

    /**
     * The text of the key for a tag (label type, transfer tag...).
     */
    default String getLanguageWithTag(String key, String tag) {
        return getLanguageWithSuffixes(key, tag);
    }

    /**
     * The text of the key for an external service (facebook, dropbox, gmail, instagram).
     */
    default String getLanguageWithService(String key, String serviceName) {
        return getLanguageWithSuffixes(key, serviceName);
    }

    default String getLanguageWithMediaType(String key, String mediaType) {
        return getLanguageWithSuffixes(key, mediaType);
    }

    /**
     * The text for a count: "key__one" when n is 1, "key__zero" when n is 0 (if present), else
     * the bare key, with ${N} replaced by the number.
     */
    default String getLanguageWithNumber(String key, int n) {
        String text;
        if (n == 1 && isKeyPresent(key + VARIANT_SEPARATOR + "one")) {
            text = getLanguage(key + VARIANT_SEPARATOR + "one");
        } else if (n == 0 && isKeyPresent(key + VARIANT_SEPARATOR + "zero")) {
            text = getLanguage(key + VARIANT_SEPARATOR + "zero");
        } else {
            text = getLanguage(key);
        }
        return text.replace("${N}", String.valueOf(n));
    }

    default String getLanguageWithNumber(String key, Integer n) {
        return getLanguageWithNumber(key, n.intValue());
    }

    /**
     * As getLanguageWithNumber(key, n) on the variant of the key for the given tag.
     */
    default String getLanguageWithNumber(String key, String tag, int n) {
        String variant = key + VARIANT_SEPARATOR + tag;
        if (isKeyPresent(variant)) {
            return getLanguageWithNumber(variant, n);
        }
        return getLanguageWithNumber(key, n);
    }

    /**
     * The text for a server error code such as "PRO-1000": key "error_code__PRO_1000".
     */
    default String getLanguageWithErrorCode(String errorCode) {
        return getLanguageWithErrorCode(errorCode, null);
    }

    /**
     * The text for a server error code within a group (for example "updateprofile"): key
     * "error_code__group__CODE" if present, else "error_code__CODE", else the generic
     * "error_code__generic" text.
     */
    default String getLanguageWithErrorCode(String errorCode, String group) {
        String code = errorCode == null ? "" : errorCode.replace('-', '_').replace('.', '_');
        String base = "error_code";
        if (group != null && isKeyPresent(base + VARIANT_SEPARATOR + group + VARIANT_SEPARATOR + code)) {
            return getLanguage(base + VARIANT_SEPARATOR + group + VARIANT_SEPARATOR + code);
        }
        if (isKeyPresent(base + VARIANT_SEPARATOR + code)) {
            return getLanguage(base + VARIANT_SEPARATOR + code);
        }
        return getLanguage(base + VARIANT_SEPARATOR + "generic");
    }
}
