/*
 * Chronological gallery screen tied to the gallery refreshable plugin. It picks its thumbnail
 * layout from the fragment arguments, and adds upload and view-by menu entries only while the
 * controller is not filtered.
 */
package com.gallavio.android.source.media.gallery;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import com.gallavio.android.activities.AndroidChronologicalSourceView;
import com.gallavio.client.controller.FeaturesHelper;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.jazz.androidsync.R;

public class GalleryChronologicalView extends AndroidChronologicalSourceView {

    public GalleryChronologicalView() {
        setRefreshablePlugin(RefreshablePluginManager.GALLERY_ID);
    }

    @Override
    public ThumbnailsGridView.LayoutType getLayoutType() {
        Bundle extras = getArguments();
        
        // The keys are checked in order, and only the device filter yields Grid. Arguments holding
        // both the label and device keys still give Mosaic, as do missing arguments or none of
        // these keys.
        if (extras != null) {
            if (extras.containsKey("EXTRA_FILTER_BY_LABEL")) {
                return ThumbnailsGridView.LayoutType.Mosaic;
            } else if (extras.containsKey("EXTRA_FILTER_BY_DEVICE")) {
                return ThumbnailsGridView.LayoutType.Grid;
            } else if (extras.containsKey("EXTRA_FILTER_BY_SERVICE")) {
                return ThumbnailsGridView.LayoutType.Mosaic;
            }  else if (extras.containsKey("EXTRA_FILTER_BY_MEDIA_TYPE")) {
                return ThumbnailsGridView.LayoutType.Mosaic;
            }
        }
        return ThumbnailsGridView.LayoutType.Mosaic;
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Filtered views skip the upload menu, though the superclass menu is still built first.
        if(!getController().isFiltered()){
            inflater.inflate(R.menu.fullsource_upload, menu);
        }
    }


    @Override
    protected void setVisibilityForViewByItem() {
        // While filtered, the view-by item is left as it was; otherwise it shows only if the
        // server supports the uploaded field.
        if(!getController().isFiltered()) {
            mViewByMenuItem.setVisible(FeaturesHelper.isFeatureSupported(ServerCaps.Feature.UPLOADED_FIELD_ON_SERVER));
        }
    }
}
