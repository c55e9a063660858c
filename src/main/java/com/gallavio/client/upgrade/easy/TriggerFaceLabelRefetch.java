/*
 * Queues a refetch of face-origin labels, but only when face features are supported and label sync
 * has a nonzero anchor; otherwise it returns false, leaving the upgrade pending.
 */
package com.gallavio.client.upgrade.easy;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.Labels;
import com.gallavio.dal.FaceFeatureCompat;

class TriggerFaceLabelRefetch implements EasyUpgrader{

    @Override
    public boolean upgrade() {
        // blockingGet waits on the calling thread for the support check.
        if(!new FaceFeatureCompat().isFaceFeatureSupportedImmediate().blockingGet()) {
            return false;
        }
        if (Controller.getInstance().getLabelsSyncManager().getSyncAnchor() == 0) {
            return false;
        }
        Controller.getInstance().getConfiguration().addPendingLabelOriginRefetch(Labels.Origin.FACE);
        return true;
    }
}
