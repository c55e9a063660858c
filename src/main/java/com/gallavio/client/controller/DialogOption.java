package com.gallavio.client.controller;

import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;

import java.util.Vector;

/**
 * Runnable so it can be handed to a dialog as the click handler. run() dismisses the dialog when
 * allowed, marks the option chosen, then calls onClick().
 */
public class DialogOption implements Runnable {

    protected int value = 0;
    protected boolean chosen = false;
    /**
     * -1 means no dialog id is set yet, so run() will not dismiss anything until setDialogId is
     * called.
     */
    protected int dialogId = -1;
    private boolean dark = false;
    private boolean enabled = true;
    /**
     * Defaults to true; only the five-argument constructor can turn it off.
     */
    private boolean dismissOnClick = true;

    protected DisplayManager displayManager;

    protected String description;
    protected Screen screen;


    /**
     * Constructor
     * @param displayManager The display manager
     * @param screen  The screen belonging to the option
     * @param description The description of the option
     * @param value  The value of the option
     */
    public DialogOption(DisplayManager displayManager, Screen screen, String description, int value) {
        this.displayManager = displayManager;
        this.description = description;
        this.value = value;
        this.screen = screen;
    }

    /**
     * Constructor
     * @param displayManager The display manager
     * @param screen  The screen belonging to the option
     * @param description The description of the option
     * @param value  The value of the option
     * @param dismissOnClick If true the dialog gets dismissed after the option has been selected.
     */
    public DialogOption(DisplayManager displayManager,
                        Screen screen,
                        String description,
                        int value,
                        boolean dismissOnClick) {
        // Sets the same fields as the four-argument constructor, plus dismissOnClick.
        this.displayManager = displayManager;
        this.description = description;
        this.value = value;
        this.screen = screen;
        this.dismissOnClick = dismissOnClick;
    }


    /**
     * Get the description of this dialog option
     * @return  The description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Get the value of this dialog option
     * @return The value
     */
    public int getValue() {
        return value;
    }

    /**
     * Get the screen instance associated with this dialog option
     * @return The screen
     */
    public Screen getScreen() {
        return screen;
    }

    /**
     * Sets the id of the dialog
     * @param id The id of the dialog
     */
    public void setDialogId(int id) {
        dialogId = id;
    }

    /**
     * Called when the option is selected
     */
    public void run() {
        // Dismiss the dialog (if the flag says so)
        if(dialogId != -1 && dismissOnClick) {
            displayManager.dismissSelectionDialog(screen, dialogId);
        }
        // Set after any dismissal and before onClick, so an onClick override already sees the
        // option as chosen.
        chosen = true;

        // Run the handler
        onClick();
    }

    /**
     * This function is called when the user selects this dialog option
     */
    public void onClick() {
    }

    /**
     * This function is called when the user selects this dialog option and
     * passes a list of items.
     */
    public void onClick(Vector<Long> items) {
    }


    /**
     * Sets a dark background for the option
     * @param isDark Whether it is dark or not
     */
    public void setDark(boolean isDark) {
        this.dark = isDark;
    }

    /**
     * Returns true if the background for this option is dark
     * @return Whether the background is dark or not
     */
    public boolean isDark() {
        return dark;
    }

    /**
     * Sets the option enabled or disabled
     * @param enabled Whether this option is enabled or not
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns true if the option is enabled
     * @return Whether the option is enabled or not
     */
    public boolean isEnabled() {
        return enabled;
    }
}
