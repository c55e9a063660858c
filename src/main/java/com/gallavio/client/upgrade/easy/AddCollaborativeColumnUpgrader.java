/*
 * Adds the collaborative column to the labels store as a one-off upgrade step, returning true on
 * success, or logging and returning false when any exception escapes.
 */
package com.gallavio.client.upgrade.easy;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.Labels;
import com.gallavio.util.Log;

public class AddCollaborativeColumnUpgrader implements EasyUpgrader {

    private static final String TAG_LOG = "AddCollaborativeColumnUpgrader";

    @Override
    public boolean upgrade() {
        try {
            getLabels().addCollaborativeColumn();
            return true;
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Error upgrading", e);
            return false;
        }
    }

    /**
     * Protected so a subclass can supply a different Labels instance.
     */
    protected Labels getLabels() {
        return Controller.getInstance().getLabels();
    }



}
