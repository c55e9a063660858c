/*
 * Account settings screen the controller drives for casting, account changes, exit, pending
 * profile changes and trash deletion.
 */
package com.gallavio.client.ui;

public interface AccountSettingsScreen extends Screen {

    void disconnectCast();

    void notifyAccountChange();

    void performExit();

    boolean hasProfileChanges();

    void endTrashDelete();
}
