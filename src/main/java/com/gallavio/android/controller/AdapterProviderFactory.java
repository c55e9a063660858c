package com.gallavio.android.controller;

import com.gallavio.android.activities.adapter.DetailedAlbumRVAdapter;
import com.gallavio.android.activities.adapter.LabelsListRVAdapter;
import com.gallavio.android.activities.adapter.LabelsRVAdapter;
import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Screen;

/**
 * Gives the labels adapter of a labels view by its type name (the EXTRA_LABELS_PROVIDER_TYPE
 * argument of LabelsFragment).
 */
public class AdapterProviderFactory {

    public interface AdapterProvider {
        LabelsRVAdapter createAdapter(Screen screen, LabelsViewController labelsViewController,
                                      SourcePlugin sourcePlugin, boolean isLabelSharingAvailable);
    }

    private AdapterProviderFactory() {
    }

    /**
     * "ALBUMS_DETAILED": album cards; "PROVIDER_LABELS_LIST_NO_MENU": label rows without their
     * menu; any other type ("LABELS_LIST"): label rows with their menu.
     */
    public static AdapterProvider getAdapterProvider(String type) {
        switch (type) {
            case "ALBUMS_DETAILED":
                return DetailedAlbumRVAdapter::new;
            case "PROVIDER_LABELS_LIST_NO_MENU":
                return (screen, labelsViewController, sourcePlugin, isLabelSharingAvailable) ->
                        new LabelsListRVAdapter(screen, labelsViewController, sourcePlugin, isLabelSharingAvailable, false);
            default:
                return (screen, labelsViewController, sourcePlugin, isLabelSharingAvailable) ->
                        new LabelsListRVAdapter(screen, labelsViewController, sourcePlugin, isLabelSharingAvailable);
        }
    }
}
