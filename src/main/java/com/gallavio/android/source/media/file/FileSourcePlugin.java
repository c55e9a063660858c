/*
 * Sets up the files media source under the FILES_ID plugin with the "files" tag. init marks its
 * setup complete, getSapiMediaTypes gives the single type "file", and the source creates the files
 * chronological and selective-upload views, with items ordered by last modification date. Its size
 * cap comes from the customization and its default folder from the "file" media type plugin. List
 * layout is the default, and the flags keep the source playable while turning off share previews,
 * casting and faces.
 */
package com.gallavio.android.source.media.file;

import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.order.LastModificationDateOrderedView;
import com.gallavio.client.source.order.MediaOrderedView;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.Widget;
import com.gallavio.storage.Table;

import java.util.Vector;

/**
 * Files source (documents and any other file that is not a picture, a video or a track).
 */
public class FileSourcePlugin extends MediaSourcePlugin {

    public FileSourcePlugin() {
        super(RefreshablePluginManager.FILES_ID, "files");
    }

    @Override
    public void init(Controller controller) {
        super.init(controller);

        // No separate setup step for files
        getConfig().sourceSetupCompleted();
    }

    @Override
    public Vector<String> getSapiMediaTypes() {
        // A new Vector is made on each call, so a caller that changes it does not affect later
        // calls.
        Vector<String> mediaTypes = new Vector<>();
        mediaTypes.add("file");
        return mediaTypes;
    }

    @Override
    public Widget createSourceDetailedWidget() {
        return new FileChronologicalView();
    }

    @Override
    public Widget createSourceSelectiveUploadWidget() {
        return new FileSelectiveUploadView();
    }

    @Override
    public MediaOrderedView createDetailedMediaOrderedView(Table items) {
        // Files are listed by last modification, newest first
        return new LastModificationDateOrderedView(items, this, controller);
    }

    @Override
    protected long getMaxItemSize() {
        // The cap is the customization's limit for any item, not a value specific to files.
        return customization.getMaxAllowedFileSizeForItems();
    }

    @Override
    public String getDefaultStoreToDirectory() {
        return checkDirectory(MediaTypePluginManager.getMediaTypePlugin("file").getLocalDefaultDirectory());
    }

    @Override
    public ThumbnailsGridView.LayoutType getLayoutTypeDefault() {
        // Matches the list layout that both views of this source force.
        return ThumbnailsGridView.LayoutType.List;
    }

    @Override
    public String getLabelType() {
        return "docs";
    }

    @Override
    public boolean isSourcePlayable() {
        return true;
    }

    @Override
    public boolean supportPreviewsWhenSharingItems() {
        return false;
    }

    @Override
    public boolean supportsItemCast() {
        return false;
    }

    @Override
    public boolean hasFace() {
        return false;
    }
}
