/*
 * Provides the three-page family carousel (gallery, docs, members); the family plugin builds each
 * page widget and localization supplies the titles. The constructor registers a bus handler on the
 * family plugin's metadata table that forwards changes to the given listener, and
 * unregisterBusListener must be called to remove it. lastPosition stores the page most recently
 * created or requested, and back handling uses that page instead of the position it is given.
 */
package com.gallavio.client.controller;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.MetadataMultipleOperationsBusMessage;
import com.gallavio.client.source.family.FamilyPlugin;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.Widget;
import com.gallavio.util.bus.BusService;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.IOException;

/**
 * Manages entire page carousel config and data for FamilySourcePagerView
 */
public class FamilySourcePagerViewController extends AbstractSourcePagerViewController {

    /**
     * Positions 0 to 2 match getItemsCount, which returns 3.
     */
    private static final int GALLERY_TAB = 0;
    private static final int DOCS_TAB = 1;
    private static final int MEMBERS_TAB = 2;

    private final FamilyPlugin mFamilyPlugin;
    private final MetadataChangeListener metadataChangeListener;
    private MetadataTableEventHandler eventHandler;

    /**
     * Stays -1 until a page is created or requested, so back handling before then asks for tab -1.
     */
    private int lastPosition = -1;

    public FamilySourcePagerViewController(RefreshablePlugin family, Controller controller, MetadataChangeListener metadataChangeListener) {
        super(family, controller.getLocalization());
        this.mFamilyPlugin = (FamilyPlugin) family;
        this.metadataChangeListener = metadataChangeListener;

        //Register to handle Bus messages to always keep view up to date when metadata changes
        registerBusListener();
    }

    /**
     * The same handler is registered for both single-operation and multiple-operation metadata
     * messages. unregisterBusListener removes it.
     */
    protected void registerBusListener() {
        // A new handler is built on every call, and unregisterBusListener removes only the latest
        // one.
        eventHandler = new MetadataTableEventHandler(mFamilyPlugin.getMetadataTable(), mFamilyPlugin);
        eventHandler.setListener(metadataChangeListener);
        BusService.registerMessageHandler(MetadataBusMessage.class, eventHandler);
        BusService.registerMessageHandler(MetadataMultipleOperationsBusMessage.class, eventHandler);
    }

    public void unregisterBusListener() {
        BusService.unregisterMessageHandler(MetadataBusMessage.class, eventHandler);
        BusService.unregisterMessageHandler(MetadataMultipleOperationsBusMessage.class, eventHandler);
    }

    @Override
    public Object createPageAtPosition(int position) {
        // Updated before the switch, so an unknown position that returns null still changes
        // lastPosition.
        lastPosition = position;
        switch (position) {
            case GALLERY_TAB:
                return createGalleryTabView();
            case DOCS_TAB:
                return createDocsTabView();
            case MEMBERS_TAB:
                return createMembersTabView();
        }
        return null;
    }

    @Override
    public void onPageSelected(int position) {
        resumeTabAtPosition(position);
    }

    private Object createGalleryTabView() {
        return mFamilyPlugin.createGalleryDetailedWidget();
    }

    private Object createDocsTabView() {
        return mFamilyPlugin.createDocsDetailedWidget();
    }

    private Object createMembersTabView() {
        return mFamilyPlugin.createMembersDetailedWidget();
    }

    public ThumbnailsGridView getAllTabView() {
        //The All tab in the Family Hub is the Gallery
        return getTabViewAt(GALLERY_TAB);
    }

    @Override
    public boolean onBackPressed(int position) {
        // Ignores the position argument and looks up the page recorded in lastPosition; returns
        // false when no grid is there or the grid does not handle back.
        ThumbnailsGridView gridView = getTabViewAt(lastPosition);
        return (gridView != null && gridView.onBackPressed());
    }

    public RefreshablePlugin getRefreshablePlugin() {
        return mFamilyPlugin;
    }

    @Override
    public int[] getItemWithSearch() {
        return new int[0];//At the moment no tab supports search by text.
    }

    @Override
    public int getTotalElementCount() {
        int elementCount;
        try {
            // Counts every row in the family metadata table across all tabs; an IOException gives
            // a count of 0.
            elementCount = mFamilyPlugin.getMetadataTable().getSize();
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
            elementCount = 0;
        }
        return elementCount;
    }

    @Override
    public String getPageTitleAtPosition(int position) {
        switch (position) {
            case GALLERY_TAB:
                return localization.getLanguageWithSource("sourcepagerview_gallery", refreshablePlugin.getTag());
            case DOCS_TAB:
                return localization.getLanguageWithSource("sourcepagerview_docs", refreshablePlugin.getTag());
            case MEMBERS_TAB:
                // The members title takes no source tag, unlike the other two.
                return localization.getLanguage("family_show_members_title");
        }
        return null;
    }

    /**
     * Entry point for setting current page
     */
    public Widget getWidgetAt(int position) {
        // Recorded so that a later back press goes to this page.
        lastPosition = position;
        return super.getWidgetAt(position);
    }

    @Override
    public int getInitialItem() {
        return 0;
    }

    @Override
    public final int getItemsCount() {
        return 3;
    }

    // Refreshable plugin id backing the tab at the given position, -1 if none.
    public int getRefreshablePluginIdForCurrentTab(int position) {
        // The members tab has no backing refreshable plugin, so it falls through to -1.
        switch (position) {
            case GALLERY_TAB:
                return RefreshablePluginManager.GALLERY_ID;
            case DOCS_TAB:
                return RefreshablePluginManager.FILES_ID;
            default:
                return -1;
        }
    }
}
