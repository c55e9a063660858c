/*
 * Builds, on demand, the ordered view of all items of one refreshable plugin, and can travel in a
 * Parcel so another component rebuilds it from three values. provide looks up the plugin by id
 * through the controller's plugin manager on each call, then uses either the label items order or
 * the chosen view order, depending on the flag. The Parcel constructor reads the fields in the
 * same order writeToParcel writes them, each time after the superclass's own fields.
 */
package com.gallavio.android.controller;

import android.os.Parcel;
import android.os.Parcelable;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.order.MediaOrderedView;

/**
 * The items of a full source view, in the order the view shows them: the label items order for
 * albums and highlights, else the order chosen in the view.
 */
public class AndroidFullSourceQueryResultProvider extends AndroidQueryResultProvider {

    /**
     * Only the id is kept and parcelled; the plugin itself is looked up again on every provide
     * call.
     */
    private final int refreshablePluginId;
    private final boolean albumOrHighlightOrFolder;
    private final ThumbnailsGridViewController.ViewOrder viewOrder;

    public AndroidFullSourceQueryResultProvider(int refreshablePluginId, boolean albumOrHighlightOrFolder,
                                                ThumbnailsGridViewController.ViewOrder viewOrder) {
        super();
        this.refreshablePluginId = refreshablePluginId;
        this.albumOrHighlightOrFolder = albumOrHighlightOrFolder;
        this.viewOrder = viewOrder;
    }

    AndroidFullSourceQueryResultProvider(Parcel in) {
        super(in);
        refreshablePluginId = in.readInt();
        // The boolean travels as an int: 1 reads back as true and any other value as false,
        // matching the 1/0 written in writeToParcel.
        albumOrHighlightOrFolder = in.readInt() == 1;
        // The enum travels as its ordinal, so both sides need the same constant order in
        // ViewOrder; for example, ordinal 1 reads back as the second constant.
        viewOrder = ThumbnailsGridViewController.ViewOrder.values()[in.readInt()];
    }

    @Override
    protected MediaOrderedView provide(Object extra) {
        RefreshablePlugin refreshablePlugin = Controller.getInstance().getRefreshablePluginManager()
                .getRefreshablePlugin(refreshablePluginId);
        // When the flag is set, viewOrder plays no part in the result.
        if (albumOrHighlightOrFolder) {
            return refreshablePlugin.createDetailedMediaOrderedViewForLabelItems(refreshablePlugin.getMetadataTable());
        }
        return refreshablePlugin.createDetailedMediaOrderedView(refreshablePlugin.getMetadataTable(), viewOrder);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The superclass writes first because the Parcel constructor calls super(in) before
        // reading these three ints; any other order would put the values into the wrong fields.
        super.writeToParcel(out, flags);
        out.writeInt(refreshablePluginId);
        out.writeInt(albumOrHighlightOrFolder ? 1 : 0);
        out.writeInt(viewOrder.ordinal());
    }

    /**
     * Android's Parcelable machinery looks up this static field by name to rebuild instances.
     */
    public static final Parcelable.Creator<AndroidFullSourceQueryResultProvider> CREATOR =
            new Parcelable.Creator<AndroidFullSourceQueryResultProvider>() {
                @Override
                public AndroidFullSourceQueryResultProvider createFromParcel(Parcel source) {
                    return new AndroidFullSourceQueryResultProvider(source);
                }

                @Override
                public AndroidFullSourceQueryResultProvider[] newArray(int size) {
                    return new AndroidFullSourceQueryResultProvider[size];
                }
            };
}
