/*
 * The account form used for login; it adds nothing to AccountScreen.
 */
package com.gallavio.client.ui;

public interface LoginScreen extends AccountScreen {
}
