/*
 * Keeps the display manager, controller, localization and refreshable plugin manager, the last two
 * taken from the controller at construction. It can show a single-button OK alert, and its nested
 * option type runs a caller-supplied action when chosen.
 */
package com.gallavio.client.controller;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.PlatformFactory;

public class DialogController {

    private static final String TAG_LOG = "DialogController";

    protected DisplayManager displayManager;

    private Controller controller;

    protected Localization localization;

    private RefreshablePluginManager refreshablePluginManager;

    public DialogController(DisplayManager displayManager, Controller controller) {

        this.displayManager = displayManager;
        this.controller = controller;

        this.localization = controller.getLocalization();
        this.refreshablePluginManager = controller.getRefreshablePluginManager();
    }

    public void showOkDialog(Screen previousScreen, String message) {
        // The alert has an empty title, a localized OK label, and a dismiss action that does
        // nothing.
        PlatformFactory.getDialogManager().showAlertDialog(
                previousScreen,
                "",
                message,
                localization.getLanguage("dialog_ok"),
                () -> {});
    }

    public static class RunnableDialogOption extends DialogOption {
        private Runnable runnable;

        public RunnableDialogOption(DisplayManager displayManager,
                                    Screen screen,
                                    String description,
                                    int value,
                                    Runnable runnable) {
            super(displayManager, screen, description, value);
            this.runnable = runnable;
        }

        /**
         * DialogOption.run dismisses the dialog when an id is set and dismissOnClick is true,
         * marks the option chosen, then calls this, so a null runnable leaves just the dismissal.
         */
        public void onClick() {
            if (runnable != null) {
                runnable.run();
            }
        }
    }
}
