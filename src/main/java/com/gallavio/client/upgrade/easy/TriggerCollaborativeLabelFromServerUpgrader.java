package com.gallavio.client.upgrade.easy;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.Labels;

/**
 * Fetches the shared labels again, so that the new collaborative column gets its server value.
 * Pending while the labels were never synced.
 */
class TriggerCollaborativeLabelFromServerUpgrader implements EasyUpgrader {

    @Override
    public boolean upgrade() {
        if (Controller.getInstance().getLabelsSyncManager().getSyncAnchor() == 0) {
            return false;
        }
        Controller.getInstance().getConfiguration().addPendingLabelOriginRefetch(Labels.Origin.SHARED);
        return true;
    }
}
