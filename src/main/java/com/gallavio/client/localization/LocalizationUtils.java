package com.gallavio.client.localization;

import com.gallavio.sapisync.SapiException;
import com.gallavio.util.StringUtil;

public class LocalizationUtils {

    private static final String APP_NAME_PLACEHOLDER = "${APP_NAME}";

    /**
     * The text of the key with every ${APP_NAME} replaced by the localized app name.
     */
    public static String getMessageWithAppName(Localization localization, String key) {
        String message = localization.getLanguage(key);
        return StringUtil.replaceAll(message, APP_NAME_PLACEHOLDER, localization.getLanguage("app_name"));
    }

    /**
     * The text to show for a failure: the text of the server error code for a SapiException,
     * the generic error text otherwise.
     */
    public static String getMessageFromException(Exception e, Localization localization) {
        if (e instanceof SapiException && ((SapiException) e).getCode() != null) {
            return localization.getLanguageWithErrorCode(((SapiException) e).getCode());
        }
        return localization.getLanguageWithErrorCode(null);
    }
}
