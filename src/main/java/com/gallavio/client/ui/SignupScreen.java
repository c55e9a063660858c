package com.gallavio.client.ui;

/**
 * The native signup form: the account fields plus the captcha the server asks to be read back.
 */
public interface SignupScreen extends AccountScreen {

    /**
     * Shows the captcha image at the given url.
     */
    void setCaptchaUrl(String captchaUrl);

    /**
     * The text the user read in the captcha image.
     */
    String getCaptchaText();
}
