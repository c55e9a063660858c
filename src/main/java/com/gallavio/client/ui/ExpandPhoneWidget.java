/*
 * A widget its controller drives through setters that show or hide the welcome, computed space,
 * cleanup and progress parts and set their texts. It can also start the space update and sync
 * check tasks, set the alert checkbox, and reach or close its screen.
 */
package com.gallavio.client.ui;

public interface ExpandPhoneWidget extends Widget {

    Screen getScreen();

    void closeScreen();

    void launchUpdateSpaceTask();

    void launchCheckIfSyncIsNeededTask();

    void setExpandPhoneAlertCheckbox(boolean checkEnabled);

    void setWelcomeScreenVisible(boolean visible);

    void setWelcomeScreenMessage(String message);

    void setSpaceComputedVisible(boolean visible);

    void setFreeableSpaceMessage(String message);

    void setCleanupButtonVisible(boolean visible);

    void setCleanupPerformedVisible(boolean visible);

    void setCleanupPerformedMessage(String message);

    void setProgressVisible(boolean visible);

    void setProgressMessage(String message);
}
