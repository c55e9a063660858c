/*
 * Account form screen: the controller fills and reads the server url, username and password, then
 * moves on.
 */
package com.gallavio.client.ui;

public interface AccountScreen extends Screen {

    void setServerUrl(String serverUrl);

    String getServerUrl();

    void setUsername(String username);

    String getUsername();

    void setPassword(String password);

    String getPassword();

    void goToNextScreen();
}
