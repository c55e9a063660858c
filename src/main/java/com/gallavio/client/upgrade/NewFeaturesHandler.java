package com.gallavio.client.upgrade;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.source.Labels;
import com.gallavio.client.upgrade.easy.TriggerLabelCountFixer;
import com.gallavio.util.Log;

import java.util.List;

/**
 * When the server starts supporting a feature the stored data lacks, fetches that data again:
 * the shared labels for collaborative labels, the label counts for the label count.
 */
public class NewFeaturesHandler implements INewFeaturesHandler {

    private static final String TAG_LOG = NewFeaturesHandler.class.getSimpleName();

    public static NewFeaturesHandler getNewInstance() {
        return new NewFeaturesHandler();
    }

    @Override
    public void handleNewFeatures(List<ServerCaps.Feature> features) {
        for (ServerCaps.Feature feature : features) {
            Log.info(TAG_LOG, "New server feature " + feature);
            switch (feature) {
                case COLLABORATIVE_LABEL:
                    Controller.getInstance().getConfiguration().addPendingLabelOriginRefetch(Labels.Origin.SHARED);
                    break;
                case LABEL_COUNT:
                    new TriggerLabelCountFixer().upgrade();
                    break;
                default:
                    break;
            }
        }
    }
}
