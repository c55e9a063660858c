/*
 * Shows a toast-style message whose text is looked up by localization key through the singleton
 * controller.
 */
package com.gallavio.client.controller;

public class ToastUtils {

    public static void showToastMessageForLocalizationKey(String localizationKey) {
        Controller.getInstance().getDisplayManager().showMessage(
                Controller.getInstance().getLocalization().getLanguage(localizationKey)
        );
    }
}
