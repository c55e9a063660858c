/*
 * Screen whose email field the controller fills and reads before moving on.
 */
package com.gallavio.client.ui;

public interface EmailRequestScreen extends Screen {

    String getEmail();

    void setEmail(String email);

    void goToNextScreen();
}
