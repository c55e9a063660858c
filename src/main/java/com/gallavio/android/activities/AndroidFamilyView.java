/*
 * Base grid of thumbnails for the family plugin, with subclasses supplying the plugin id and tag
 * used for placeholder texts and icons. Metadata rows are grouped into timeline sections by a
 * named column, and new cursors are swapped into the adapter on the UI thread. An empty grid shows
 * either a search placeholder or a family placeholder. The grid controller is created lazily, and
 * session reports include the plugin tag when a plugin is available.
 */
package com.gallavio.android.activities;

import android.database.Cursor;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.adapter.CursorRVAdapter;
import com.gallavio.android.activities.adapter.MediaMetadataRVAdapter;
import com.gallavio.android.activities.adapter.SectionItem;
import com.gallavio.android.activities.adapter.TimelineSection;
import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.family.FamilyPlugin;
import com.gallavio.client.source.family.FamilyView;
import com.gallavio.client.ui.Screen;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.jazz.androidsync.R;

import java.util.HashMap;

public abstract class AndroidFamilyView extends AndroidThumbnailsGridView implements FamilyView {

    private static final String TAG_LOG = AndroidFamilyView.class.getSimpleName();

    /**
     * The adapter that updateMetadata feeds. onDestroy sets it to null, so updates that arrive
     * afterwards are dropped.
     */
    protected CursorRVAdapter adapter;

    protected MediaMetadataRVAdapter.MetadataSectionFactory createMetadataSectionFactory(final String colName) {
        return new MediaMetadataRVAdapter.MetadataSectionFactory() {
            @Override
            public SectionItem.Section createSectionForItem(final Tuple item) {
                // getColIndexOrThrow throws if the row lacks the column. A row whose time field is
                // undefined produces a section built from a null time.
                int sectionColIndex = item.getColIndexOrThrow(colName);
                Long sectionTime = item.getLongFieldOrNullIfUndefined(sectionColIndex);
                return new TimelineSection(localization, sectionTime);
            }
        };
    }

    @Override
    protected void setVisibilityForLayoutItem() {
        // For family views the layout switch is always hidden.
        layoutMenuItem.setVisible(false);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // This runs after super, so it overrides any visibility the superclass set.
        setVisibilityForLayoutItem();
    }

    @Override
    public void reportSessionToMonitor() {

        HashMap<String, String> extraParams = new HashMap<>();

        if (getRefreshablePlugin() != null) {
            extraParams.put(MonitorReporterUtils.Extra.ITEM.toString(), getRefreshablePlugin().getTag());
        }
        getMonitor().onActivityResumed((Screen) getContainerUiScreen(), MonitorReporterUtils.ActivityOverride.SourceScreen.toString(), extraParams);
    }

    protected boolean getUseAsyncFamilyAdapter() {
        // True on API level 14 and above.
        return ((Build.VERSION.SDK_INT) >= Build.VERSION_CODES.ICE_CREAM_SANDWICH);
    }

    protected abstract Integer getRefreshablePluginId();
    protected abstract String getRefreshablePluginTag();

    @Override
    public ThumbnailsGridViewController getController() {
        // Lazy creation means every caller gets the same controller. onBackPressed and
        // onOptionsItemSelected read the field directly instead.
        if (thumbnailsGridViewController == null) {
            thumbnailsGridViewController = createController();
        }
        return thumbnailsGridViewController;
    }

    public void updateMetadata(final Cursor metadata) {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "updateMetadata");
        }

        // A closed cursor is rejected before any UI work. A null cursor is still passed on to the
        // adapter.
        if (metadata != null) {
            if (metadata.isClosed()) {
                Log.error(TAG_LOG, "Metadata cursor is closed, view will not be updated");
                return;
            }
        }

        // The adapter is touched only on the UI thread. The null check sits inside the runnable
        // because onDestroy may clear the adapter before the runnable runs.
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if(adapter != null) {
                    try{
                        adapter.changeCursor(metadata);
                        adapter.notifyDataSetChanged();
                    }catch (Throwable t) {
                        Log.error(TAG_LOG, "Error while updating metadata", t);
                    }
                }
            }
        });
    }

    @Override
    protected void inflateEmptyView(ViewGroup parent) {
        // During a search, the search placeholder is shown instead of the family placeholder.
        if (getController().isFilteredBySearch()) {
            inflateSearchEmptyView(parent);
        } else {
            // The icon is a drawable resource id stored as the content of the customization entry
            // for this plugin.
            int iconId = (Integer)customization.getSourcePlaceHolderIcon(getRefreshablePluginId()).getContent();
            String title = localization.getLanguageWithSource("source_placeholder_fullview_family_title", getRefreshablePluginTag());
            String placeHolder = localization.getLanguageWithSource("source_placeholder_fullview_family_text", getRefreshablePluginTag());
            inflateSimpleEmptyView(title, placeHolder, iconId, parent);
            // The tag marks that the normal placeholder, not the search one, is currently shown.
            parent.setTag(NORMAL_EMPTY_VIEW_TAG);
        }
    }

    private void inflateSimpleEmptyView(String title, String placeholder, int iconId, ViewGroup parent) {

        // The layout is inflated straight into parent, which is why the placeholder views are then
        // looked up on parent.
        View.inflate(getContainerActivity(), R.layout.vwsourceviewplaceholderbig, parent);

        TextView lblTitle = (TextView)parent.findViewById(R.id.sourceviewplaceholder_lblTitle);
        lblTitle.setText(title);
        TextView lblPlaceholder = (TextView)parent.findViewById(R.id.sourceviewplaceholder_lblPlaceholder);
        lblPlaceholder.setText(placeholder);
        ImageView imgPlaceholder = (ImageView)parent.findViewById(R.id.sourceviewplaceholder_imgPlaceholder);
        imgPlaceholder.setImageResource(iconId);
    }

    @Override
    public boolean onBackPressed() {
        // Before the controller exists, back is not consumed.
        if (thumbnailsGridViewController == null) {
            return false;
        }
        return thumbnailsGridViewController.backPressed();
    }

    @Override
    public FamilyPlugin getFamilyPlugin() {
        AppInitializer appInitializer = AppInitializer.i(getContainerActivity());
        // The family plugin is fetched from the plugin manager on every call, not cached.
        return  appInitializer.getRefreshablePluginManager().getFamilyPlugin();
    }

    @Override
    public RefreshablePlugin getRefreshablePlugin() {
        return getFamilyPlugin();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        adapter = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, " Selected menu item " + item.getTitle());
        }
        switch (item.getItemId()) {
            case R.id.menuid_enter_multiselect:
                // Multiselect is enabled on the controller field directly, so the controller must
                // already have been created.
                thumbnailsGridViewController.setMultiSelectEnabled(true);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getMainViewId() {
        return R.layout.frafamilyfullsource;
    }

    @Override
    public boolean showTimeFrameBucket() {
        return true;
    }
}
