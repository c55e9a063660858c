/*
 * A one-method callback for a successful login.
 */
package com.gallavio.client.controller;

public interface LoginSuccessfulListener {

    void onLoginSuccessful();
}
