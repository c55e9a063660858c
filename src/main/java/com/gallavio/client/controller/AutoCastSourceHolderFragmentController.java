/*
 * Source holder controller that casts the shown item once its view is displayed. It looks up the
 * item's tuple in the plugin's metadata table. With no cast session active it sets the item up for
 * auto-cast; otherwise it casts the item straight into the current session. Items of the family
 * plugin are never cast.
 */
package com.gallavio.client.controller;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.view.FaceDetectionView;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.Tuple;

public class AutoCastSourceHolderFragmentController extends SourceHolderFragmentController {

    public AutoCastSourceHolderFragmentController(FaceDetectionView faceDetectionView,
                                                  RefreshablePlugin plugin,
                                                  Long itemId) {
        super(faceDetectionView, plugin, itemId);
    }

    @Override
    public void onDisplayed() {
        super.onDisplayed();
        // Runs after the base display logic, so casting starts only once the fragment is shown.
        castItem();
    }
    
    private void castItem() {
        // No casting for the plugin with id 1024
        if(getRefreshablePlugin().getId() == RefreshablePluginManager.FAMILY_ID) {
            return;
        }
        Cast cast = PlatformFactory.getCastController();
        Tuple item = MediaMetadataUtils.retrieveItemTuple(getItemId(), getRefreshablePlugin().getMetadataTable());
        // Without an active session the item is handed to auto-cast instead of being cast
        // directly.
        if (!cast.isCasting()) {
            cast.setAutoCast(getRefreshablePlugin(), item);
        } else {
            cast.castItem(getRefreshablePlugin(), item);
        }
    }

    
}
