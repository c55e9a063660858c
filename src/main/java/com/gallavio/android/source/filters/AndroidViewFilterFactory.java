/*
 * Turns a filter ID and its raw value into a configured ViewFilter. getFilterById chooses the
 * concrete subclass and casts the value to the type that ID expects. createFilter then attaches
 * the full-source controller, plugin, main controller and customization held since construction.
 * The filters read those injected objects later, for example the plugin and customization for
 * placeholder icons and the controller for item counts.
 */
package com.gallavio.android.source.filters;

import android.support.annotation.Nullable;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ExtensionsFilter;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.DateRange;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.Device;
import com.gallavio.client.source.Folder;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.filters.ViewFilter;
import com.gallavio.client.source.filters.ViewFilterFactory;

public class AndroidViewFilterFactory implements ViewFilterFactory {

    private FullSourceViewController mFullSourceController;
    private RefreshablePlugin mPlugin;
    private Customization mCustomization;
    private Controller mController;

    public AndroidViewFilterFactory(FullSourceViewController fullSourceController,
                                    RefreshablePlugin plugin,
                                    Customization customization,
                                    Controller controller){
        mFullSourceController = fullSourceController;
        mPlugin = plugin;
        mCustomization = customization;
        mController = controller;
    }

    /**
     * A null value returns null without building a filter, so callers must handle the Nullable
     * result. Otherwise the four collaborators are chained onto the new filter before it is
     * returned.
     */
    @Override
    @Nullable
    public ViewFilter createFilter(final ViewFilter.ID filterID, final Object filter) {
        if(filter == null) return null;
        final ViewFilter viewFilter = getFilterById(filterID, filter);

        return viewFilter
                .setController(mFullSourceController)
                .setPlugin(mPlugin)
                .setMainController(mController)
                .setCustomization(mCustomization);
    }

    /**
     * The value's runtime type must match the ID, or the cast throws ClassCastException. For
     * example, FOLDER needs a Folder and becomes a ViewFolderFilter, while FAVORITE, SHARED,
     * LOCAL_ONLY and ALREADY_UPLOADED all take a Boolean. IDs not listed get a plain
     * AndroidViewFilter around the uncast value.
     */
    private ViewFilter getFilterById(final ViewFilter.ID id, final Object filter) {
        switch (id) {
            case ALREADY_UPLOADED:
                return new AlreadyUploadedFilter((Boolean)filter);
            case ARTISTS:
                return new ViewArtistFilter((String)filter);
            case DATE_RANGE:
                return new DateRangeFilter((DateRange) filter);
            case DEVICE:
                return new ViewDeviceFilter((Device) filter);
            case FILE_EXTENSION:
                return new ViewFileExtensionFilter((ExtensionsFilter) filter);
            case FAVORITE:
                return new ViewFavoriteFilter((Boolean)filter);
            case FOLDER:
                return new ViewFolderFilter((Folder)filter);
            case FOLDER_TREE:
                return new ViewFolderTreeFilter((FullSourceViewController.FolderTree)filter);
            case LABEL:
                return new ViewLabelFilter((Label)filter);
            case LOCAL_ONLY:
                return new LocalOnlyFilter((Boolean)filter);
            case MEDIA_TYPE:
                return new ViewMediaTypeFilter((String)filter);
            case SERVICE:
                return new ViewServiceFilter((Service)filter);
            case SHARED:
                return new ViewSharedFilter((Boolean)filter);
            default:
                return new AndroidViewFilter<>(filter);
        }
    }
}
