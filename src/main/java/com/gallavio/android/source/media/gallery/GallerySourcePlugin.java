/*
 * Configures the gallery media source, which covers pictures and videos. The constructor builds a
 * two-level table of metadata factories, keyed by media type and then by origin. getMetadataInfo
 * reads that table and falls back to the media type's generic factory. The other overrides choose
 * the folders to scan and monitor (the DCIM buckets), build creation-date ordered views, and
 * create the labels fragment with its argument bundle. The rest return constant capability flags
 * and defaults.
 */
package com.gallavio.android.source.media.gallery;

import android.os.Bundle;

import com.gallavio.android.activities.LabelsFragment;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.metadata.GalleryMetadata;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MetadataItemInfoFactory;
import com.gallavio.client.source.order.CreationDateOrderedView;
import com.gallavio.client.source.order.LastModificationDateOrderedView;
import com.gallavio.client.source.order.MediaOrderedView;
import com.gallavio.client.source.origin.dropbox.DropboxPicturesMetadataItemInfoFactory;
import com.gallavio.client.source.origin.dropbox.DropboxVideosMetadataItemInfoFactory;
import com.gallavio.client.source.origin.facebook.FacebookMetadataItemInfoFactory;
import com.gallavio.client.source.origin.facebook.FacebookVideoMetadataItemInfoFactory;
import com.gallavio.client.source.origin.gmail.GmailPicturesMetadataItemInfoFactory;
import com.gallavio.client.source.origin.gmail.GmailVideosMetadataItemInfoFactory;
import com.gallavio.client.source.origin.instagram.InstagramMetadataItemInfoFactory;
import com.gallavio.client.source.scanner.NumberOfItemToImport;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.Widget;
import com.gallavio.client.ui.view.LabelsView;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.StringUtil;
import com.jazz.androidsync.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class GallerySourcePlugin extends MediaSourcePlugin {

    /**
     * Returned as is by computeSortOrder; it is the only place the gallery sort key is defined.
     */
    private final String GALLERY_SORT_ORDER = "creationdate";

    /**
     * Outer key is a media type ("picture" or "video"), inner key an origin name. It is filled
     * only in the constructor and only read afterwards, by getMetadataInfo.
     */
    private final Map<String, Map<String, MetadataItemInfoFactory>> metadataItemInfoFactories;

    public GallerySourcePlugin() {
        super(RefreshablePluginManager.GALLERY_ID, "gallery");

        this.metadataItemInfoFactories = new HashMap<>();

        // Each factory is bound to the metadata origin object of the same name, so its output can
        // draw on that origin's metadata.
        Map<String, MetadataItemInfoFactory> pictureFactories = new HashMap<>();
        pictureFactories.put("facebook", new FacebookMetadataItemInfoFactory(getOriginMetadataHandler().getMetadataOrigin("facebook")));
        pictureFactories.put("dropbox", new DropboxPicturesMetadataItemInfoFactory(getOriginMetadataHandler().getMetadataOrigin("dropbox")));
        pictureFactories.put("gmail", new GmailPicturesMetadataItemInfoFactory(getOriginMetadataHandler().getMetadataOrigin("gmail")));
        pictureFactories.put("instagram", new InstagramMetadataItemInfoFactory(getOriginMetadataHandler().getMetadataOrigin("instagram")));

        Map<String, MetadataItemInfoFactory> videoFactories = new HashMap<>();
        videoFactories.put("facebook", new FacebookVideoMetadataItemInfoFactory(getOriginMetadataHandler().getMetadataOrigin("facebook")));
        videoFactories.put("dropbox", new DropboxVideosMetadataItemInfoFactory(getOriginMetadataHandler().getMetadataOrigin("dropbox")));
        videoFactories.put("gmail", new GmailVideosMetadataItemInfoFactory(getOriginMetadataHandler().getMetadataOrigin("gmail")));
        videoFactories.put("instagram", new InstagramMetadataItemInfoFactory(getOriginMetadataHandler().getMetadataOrigin("instagram")));

        // These outer keys must equal the values stored in the media_type column, or
        // getMetadataInfo never finds an origin-specific factory.
        metadataItemInfoFactories.put("picture", pictureFactories);
        metadataItemInfoFactories.put("video", videoFactories);
    }

    @Override
    public List<MetadataItemInfoFactory.MetadataInfo> getMetadataInfo(Tuple tuple, String emptyField, Localization localization) {
        // The media_type lookup sits outside the try, so a tuple without that column throws to the
        // caller. A null media type fails containsKey on a HashMap and goes straight to the
        // generic factory.
        String mediaType = tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow("media_type"));
        if (metadataItemInfoFactories.containsKey(mediaType)) {
            String origin = null;
            // Only the origin column is optional; a failed lookup leaves origin null, which
            // selects the generic path below.
            try {
                origin = tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow("origin"));
            } catch (Exception ex) {
                // the origin column may be missing; fall back to the generic factory
            }
            // Null and empty origins both skip the specific lookup.
            if (StringUtil.isNotNullNorEmpty(origin)) {
                // Example: media_type "video" with origin "gmail" gets
                // GmailVideosMetadataItemInfoFactory. An origin not in the inner map gets null
                // from get and falls through to the generic factory.
                MetadataItemInfoFactory factory = metadataItemInfoFactories.get(mediaType).get(origin);
                if (factory != null) {
                    return factory.getMetadataInfo(tuple, emptyField, localization);
                }
            }
        }

        // there isn't an origin specific factory, so we need to call the generic one.
        return MediaTypePluginManager.getMetadataItemInfoFactory(tuple).getMetadataInfo(tuple, emptyField, localization);
    }


    @Override
    public Vector<String> getSupportedOrigins() {
        // Builds a fresh Vector on each call, so callers may change it. The names match the inner
        // keys of the factory table.
        Vector<String> origins = new Vector<>();
        origins.add("facebook");
        origins.add("dropbox");
        origins.add("gmail");
        origins.add("instagram");

        return origins;
    }

    @Override
    public Vector<String> getSapiMediaTypes() {
        // Matches the outer keys of metadataItemInfoFactories.
        Vector<String> mediaTypes = new Vector<>();
        mediaTypes.add("picture");
        mediaTypes.add("video");

        return mediaTypes;
    }

    @Override
    public void init(Controller controller) {
        // The superclass init runs first; the source is then marked as set up on its config.
        super.init(controller);

        getConfig().sourceSetupCompleted();
    }

    @Override
    public NumberOfItemToImport getNumberOfItemsToImportOnFirstScan() {
        // When the customization asks for everything, the first scan imports all items; otherwise
        // it is capped at 5.
        if(customization.getImportAllOnFirstScan()) {
            return NumberOfItemToImport.createInstanceForAllItems();
        }
        else {
            return NumberOfItemToImport.createInstanceForNumberOfItems(5);
        }
    }

    @Override
    protected MediaMetadata createMediaMetadata() {
        return new GalleryMetadata();
    }

    @Override
    public Widget createSourceDetailedWidget() {

        return new GalleryChronologicalView();

    }

    @Override
    public Widget createSourceSelectiveUploadWidget() {

        return new GallerySelectiveUploadView();

    }

    @Override
    public MediaOrderedView createDetailedMediaOrderedView(Table items) {
        // Newest first; the same choice as BY_CREATION_DATE in the overload below.
        return CreationDateOrderedView.createDescending(items, this, controller);
    }

    @Override
    public MediaOrderedView createDetailedMediaOrderedView(Table items, ThumbnailsGridViewController.ViewOrder order) {
        // Any order other than modification date, including values added to the enum later, gives
        // the descending creation-date view.
        switch (order) {
            case BY_CREATION_DATE:
                return CreationDateOrderedView.createDescending(items, this, controller);
            case BY_MODIFICATION_DATE:
                return new LastModificationDateOrderedView(items, this, controller);
            default:
                return CreationDateOrderedView.createDescending(items, this, controller);
        }
    }

    /**
     * For gallery source the grouping is done by creation date
     */
    @Override
    public MediaOrderedView createDetailedMediaOrderedViewForLabelItems(Table items) {
        // Ascending here, unlike the descending detailed views above, so label contents run oldest
        // first.
        return CreationDateOrderedView.createAscending(items, this, controller);
    }

    @Override
    protected long getMaxItemSize() {
        // The size limit comes from customization, not from the plugin.
        return customization.getMaxAllowedFileSizeForItems();
    }

    @Override
    public String computeSortOrder() {
        return GALLERY_SORT_ORDER;
    }

    @Override
    public Vector<String> getDirectoriesToScan() {
        // Only DCIM buckets are scanned; the list is rebuilt from the media utilities on every
        // call.
        Vector<String> directories = new Vector<String>();

        // Add the DCIM buckets to the scanned folders
        directories.addAll(controller.getMediaUtils().getDCIMBuckets());
        return directories;
    }

    @Override
    public Vector<String> getDirectoriesToMonitor() {
        Vector<String> directoriesToMonitor = new Vector<String>();
        directoriesToMonitor.addAll(controller.getMediaUtils().getDCIMBuckets());
        // DCIM buckets come first, then whatever the superclass monitors; Vector.addAll keeps any
        // duplicates.
        directoriesToMonitor.addAll(super.getDirectoriesToMonitor());
        return directoriesToMonitor;
    }

    @Override
    public String getDefaultStoreToDirectory() {
        // By default items are stored in the default directory of the picture media type
        return checkDirectory(MediaTypePluginManager.getMediaTypePlugin("picture").getLocalDefaultDirectory());
    }

    @Override
    public String[] createDataProjection() {
        // Each name here needs an entry in createDataProjectionMap, which supplies the SQL
        // expression that fills it.
        return new String[] {
                "_id",
                "media_type",
                "thumbnail_aspect_ratio"
        };
    }

    @Override
    public Map<String, String> createDataProjectionMap() {
        Map<String, String> projectionMap = new HashMap<String, String>();
        // Exposes the table's id column as _id, the column name Android cursor adapters expect.
        projectionMap.put("_id", "id AS _id");
        projectionMap.put("media_type", "media_type");
        projectionMap.put("thumbnail_aspect_ratio", "thumbnail_aspect_ratio");
        return projectionMap;
    }

    @Override
    public ThumbnailsGridView.LayoutType getLayoutTypeDefault() {
        return ThumbnailsGridView.LayoutType.Grid;
    }

    @Override
    public LabelsView createSourceLabelsView() {
        // These keys are read by LabelsFragment; the plugin id tells the fragment which source it
        // shows.
        Bundle args = new Bundle();
        args.putInt("REFRESHABLE_PLUGIN_ID_PARAM", getId());
        LabelsFragment labelsFragment = new LabelsFragment();

        // Limits the fragment to labels of the DEFAULT and SHARED origins.
        args.putStringArray("EXTRA_LABELS_VIEW_ORIGINS", new String[]{ Labels.Origin.DEFAULT.toString(), Labels.Origin.SHARED.toString()});
        args.putString("EXTRA_LABELS_PROVIDER_TYPE", "ALBUMS_DETAILED");
        args.putString("EXTRA_LAYOUT_TYPE", "GRID");
        // Converts the preview width dimension resource to pixels for the current display, as the
        // smallest grid cell size.
        args.putInt("EXTRA_LAYOUT_MIN_CELL_SIZE", getAppContext().getResources().getDimensionPixelSize(R.dimen.common_preview_pixel_width));

        // Fragment arguments have to be set before the fragment is attached, so they are attached
        // here, before returning.
        labelsFragment.setArguments(args);

        return labelsFragment;
    }

    @Override
    public String getLabelCoverMediaType() {
        // Label covers are taken from pictures even though the source also holds videos.
        return "picture";
    }

    @Override
    public String getLabelType() {
        return "gallery";
    }

    /**
     * This override and those below it return fixed values that no plugin state changes.
     */
    @Override
    public boolean isSourcePlayable() {
        return true;
    }

    @Override
    public boolean supportPreviewsWhenSharingItems() {
        return true;
    }

    @Override
    public boolean supportsItemCast() {
        return true;
    }

    @Override
    public boolean haveGeolocalization() {
        return true;
    }

    @Override
    public boolean hasFace() {
        return true;
    }

    @Override
    public boolean haveTags() {
        return true;
    }

    /***
    Check for protected items in gallery.
    @return True, if local validation for protectedItems is needed.
     Else, the FW will not check for unprotectedItems.
     */
    @Override
    public boolean shallCheckForUnprotectedItems() {
        return true;
    }

    @Override
    public boolean supportsEmptyItems() {
        return false;
    }

    @Override
    public boolean getSupportsPostToFamilyHub() {
        return true; // We want to support the family hub for the Gallery
    }

    @Override
    public boolean getUseAsyncMetadataAdapter() {
        return true;
    }
}
