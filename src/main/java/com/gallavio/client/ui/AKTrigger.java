package com.gallavio.client.ui;

/**
 * Starts the Account Kit login activity.
 */
public interface AKTrigger {

    void showAccountKitActivity();
}
