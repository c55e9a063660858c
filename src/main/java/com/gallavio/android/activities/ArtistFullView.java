/*
 * Lists music artists inside the full source view framework, using the music refreshable plugin.
 * createRVAdapter adds an ArtistRVAdapter to the shared fulldataAdapter in an inactive state.
 * setArtistMetadataActive and updateArtistMetadata post their work to the UI thread, where they
 * switch the adapter on or off and swap its cursor. launchSourceFilteredActivity opens
 * AndroidSourceFilteredView filtered by one artist name.
 */
package com.gallavio.android.activities;

import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import com.gallavio.android.activities.adapter.ArtistRVAdapter;
import com.gallavio.android.activities.adapter.CursorRVAdapter;
import com.gallavio.android.activities.adapter.MediaMetadataRVAdapter;
import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.ui.Screen;
import com.jazz.androidsync.R;

/**
 * ArtistFullView displays the artist list.
 *
 */
public class ArtistFullView extends AndroidFullSourceView {

    private CursorRVAdapter mArtistAdapter;
    
    /**
     * Sets up the options menu and the music plugin in the constructor, so they are in place
     * before any lifecycle callback.
     */
    public ArtistFullView() {
        super();
        this.setHasOptionsMenu(true);
        setRefreshablePlugin(RefreshablePluginManager.MUSIC_ID);
    }

    @Override
    protected ThumbnailsGridViewController createController() {
        return new AndroidArtistFullViewController(this, globalController);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Multiselect is hidden here, and setVisibilityForLayoutItem also hides the layout menu
        // item.
        hideItemIntoOptionsMenu(menu, R.id.menuid_enter_multiselect);
        setVisibilityForLayoutItem();
    }

    private void hideItemIntoOptionsMenu(Menu menu, int menuItemId) {
        MenuItem capturePictureItem = menu.findItem(menuItemId);
        // The item may be missing from the menu, so a null result is skipped.
        if (capturePictureItem != null) {
            capturePictureItem.setVisible(false);
        }
    }

    @Override
    protected void setVisibilityForLayoutItem() {
        layoutMenuItem.setVisible(false);
    }

    @Override
    protected RecyclerView.Adapter createRVAdapter() {

        // The return value of super is ignored; this method adds to and returns the
        // fulldataAdapter field instead.
        super.createRVAdapter();

        mArtistAdapter = new ArtistRVAdapter(getController(),
                MediaTypePluginManager.createThumbnailViewFactoryProvider((Screen) getContainerUiScreen()),
                getController(),
                createMetadataSectionFactory(),
                refreshablePlugin.getUseAsyncMetadataAdapter());

        ((MediaMetadataRVAdapter) mArtistAdapter).setMetadataTable(getController().getDataTable());
        
        fulldataAdapter.addAdapter(mArtistAdapter);
        // The artist adapter starts inactive and only shows once setArtistMetadataActive(true) is
        // called.
        fulldataAdapter.setActive(mArtistAdapter, false);

        return fulldataAdapter;
    }
    
    public void setArtistMetadataActive(final boolean active) {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Guards a call that arrives before createRVAdapter has set fulldataAdapter.
                if (fulldataAdapter != null) {
                    fulldataAdapter.setActive(mArtistAdapter, active);
                }
            }
        });
    }

    /**
     * Set the cursor containing artists
     *
     * @param mCursor artists' cursor
     */

    public void updateArtistMetadata(Cursor mCursor) {

        runOnUIThread(() -> {

            if (mArtistAdapter != null) {
                // This is a reference comparison: a different Cursor object is swapped in, while
                // the same cursor only triggers notifyDataSetChanged to redraw its current rows.
                boolean shouldUpdateAdapter = (mArtistAdapter.getCursor() != mCursor);

                if (shouldUpdateAdapter) {
                    mArtistAdapter.changeCursor(mCursor);
                } else {
                    mArtistAdapter.notifyDataSetChanged();
                }
            }

        });
    }

    public void launchSourceFilteredActivity(String artistName) {

        // The target activity gets the plugin id in "_sourceId" and the artist name in "_artist".
        Intent sourceFilteredIntent = new Intent(getActivity(), AndroidSourceFilteredView.class);
        sourceFilteredIntent.putExtra("_sourceId", refreshablePlugin.getId());
        sourceFilteredIntent.putExtra("_artist", artistName);
        startActivity(sourceFilteredIntent);
    }

    @Override
    protected String getDefaultEmptyViewTitle() {
        // The empty-state title, description and drawable below are artist-specific versions of
        // the base placeholders.
        return localization.getLanguage("source_placeholder_artist_view_title");
    }

    @Override
    protected String getDefaultDescription() {
        return localization.getLanguage("source_placeholder_artist_view_description");
    }

    @Override
    protected int getDefaultResourceId() {
        return R.drawable.music_empty_artists;
    }
}
