package com.gallavio.util;

import com.gallavio.client.controller.Controller;
import com.gallavio.platform.PlatformFactory;

/**
 * State shared by several screens about what needs the user's attention.
 */
public class UIUtils {

    /**
     * Some items of the device are not on the cloud yet (as the secure stuff screen last found).
     */
    public static boolean isDisplaySecureStuffAttentionIcon() {
        return Controller.getInstance().getConfiguration().isSecureStuffHasUnprotectedItem();
    }

    /**
     * The device is low on storage.
     */
    public static boolean isDisplayExpandPhoneAttentionIcon() {
        return PlatformFactory.isLowSpace();
    }
}
