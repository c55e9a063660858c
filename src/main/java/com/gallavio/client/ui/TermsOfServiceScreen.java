/*
 * Terms of service screen the controller can advance, close, update or reload.
 */
package com.gallavio.client.ui;

public interface TermsOfServiceScreen extends Screen {

    void goToNextScreen();

    void finish();

    void updateTermsOfUse();

    void reloadWebview();
}
