/*
 * Shows a source's full content as a list, grid or mosaic: one combined RecyclerView adapter holds
 * a folders adapter followed by a media metadata adapter, and each is fed by cursors the
 * controller pushes in. onCreate picks up the controller and host activity. onCreateView then
 * turns the arguments bundle into controller filters, and createRVAdapter builds both child
 * adapters inactive inside the wrapper. The updateMetadata, updateFolders and set*Active calls
 * post their work to the UI thread, where fields cleared by onDestroy are checked again. The empty
 * placeholder and its tag are chosen from the same filter state, and metadata items can be grouped
 * into time sections by the current ordering column.
 */
package com.gallavio.android.activities;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.adapter.CursorRVAdapter;
import com.gallavio.android.activities.adapter.FoldersRVAdapter;
import com.gallavio.android.activities.adapter.GridMediaMetadataRVAdapter;
import com.gallavio.android.activities.adapter.ListMediaMetadataRVAdapter;
import com.gallavio.android.activities.adapter.MediaMetadataRVAdapter;
import com.gallavio.android.activities.adapter.MosaicMediaMetadataRVAdapter;
import com.gallavio.android.activities.adapter.MultipleRVAdapterWrapper;
import com.gallavio.android.activities.adapter.SectionItem;
import com.gallavio.android.activities.adapter.TimelineSection;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ExtensionsFilter;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.engine.DateRange;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.FoldersPlugin;
import com.gallavio.client.source.filters.ViewFilter;
import com.gallavio.client.source.order.MediaOrderedView;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.view.FullSourceView;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.OptionalUtils;
import com.gallavio.util.StringUtil;
import com.jazz.androidsync.R;

import java.util.HashMap;

/**
 * View used to display the full source.
 * Items can be grouped into time sections based on the current order column.
 */
public abstract class AndroidFullSourceView extends AndroidThumbnailsGridView implements FullSourceView {

    private static final String TAG_LOG = "AndroidFullSourceView";

    /**
     * Argument keys read by handleExtras; each key present in the arguments applies one filter to
     * the view controller.
     */
    public static final String EXTRA_FILTER_BY_LABEL = "EXTRA_FILTER_BY_LABEL";
    public static final String EXTRA_FILTER_BY_MEDIA_TYPE = "EXTRA_FILTER_BY_MEDIA_TYPE";
    public static final String FILTER_BY_EXTENSION = "FILTER_BY_EXTENSION";
    public static final String EXTRA_FILTER_BY_DEVICE = "EXTRA_FILTER_BY_DEVICE";
    public static final String EXTRA_FILTER_BY_SERVICE = "EXTRA_FILTER_BY_SERVICE";
    public static final String EXTRA_FILTER_BY_FAVORITE = "EXTRA_FILTER_BY_FAVORITE";
    public static final String EXTRA_FILTER_BY_SHARED = "EXTRA_FILTER_BY_SHARED";
    public static final String EXTRA_FILTER_BY_ARTIST = "EXTRA_FILTER_BY_ARTIST";
    public static final String EXTRA_FILTER_BY_SEARCH = "EXTRA_FILTER_BY_SEARCH";
    public static final String EXTRA_FILTER_BY_DATERANGE = "EXTRA_FILTER_BY_DATERANGE";
    public static final String EXTRA_FILTER_BY_LOCAL_ONLY = "EXTRA_FILTER_BY_LOCAL_ONLY";
    public static final String EXTRA_FILTER_BY_UPLOADED = "EXTRA_FILTER_BY_UPLOADED";

    protected final Object lock = new Object();

    /**
     * A fresh object per instance, set as the container tag when the root-folder placeholder is
     * inflated and returned by getExpectedEmptyViewTag in the same state, so both methods yield
     * the identical object for that case.
     */
    private final Object ROOT_FOLDER_EMPTY_VIEW_TAG = new Object();

    /**
     * Set in onCreate from the host activity; stays null until then, which
     * setDisplayHomeAsUpEnabled tolerates.
     */
    private AppCompatActivity appCompatActivity;
    protected Controller controller;
    protected RefreshablePlugin refreshablePlugin;
    protected FoldersPlugin foldersPlugin;
    /**
     * Built in createRVAdapter and set to null in onDestroy; every posted UI runnable checks it
     * for null before use.
     */
    protected CursorRVAdapter metadataRVAdapter;
    protected CursorRVAdapter foldersRVAdapter;
    /**
     * Wraps the folders adapter first and the metadata adapter second, and tracks which of the two
     * is active.
     */
    protected MultipleRVAdapterWrapper fulldataAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained here and possibly re-obtained lazily in the reportToMonitor methods if they run
        // while it is still null.
        controller = AppInitializer.i(getActivity()).getController();
        // The cast throws ClassCastException if the host activity is not an AppCompatActivity.
        appCompatActivity = (AppCompatActivity) getActivity();
        setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Does nothing if onCreate has not yet stored the activity or the activity has no support
     * action bar.
     */
    public void setDisplayHomeAsUpEnabled(boolean isVisible) {
        if(appCompatActivity != null){
            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if(actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isVisible);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The parent view is built first, then the argument filters are applied to the controller.
        // This happens on every view creation.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        handleExtras();

        return view;
    }

    /**
     * Every key is tested on its own, so several filters can combine, applied in this fixed order:
     * label, device, service, media type, extension, favorite, shared, artist, local only, search,
     * date range, uploaded. Without an arguments bundle, nothing is filtered.
     */
    private void handleExtras() {

        Bundle extras = getArguments();
        if (extras != null) {
            if (extras.containsKey(EXTRA_FILTER_BY_LABEL)) {
                long labelId = extras.getLong(EXTRA_FILTER_BY_LABEL);
                // The label is looked up through the shared controller field, but the filter is
                // applied to this view's own controller from getController().
                getController().filter(controller.getLabels().getLabel(labelId));
            }

            if (extras.containsKey(EXTRA_FILTER_BY_DEVICE)) {
                String deviceId = extras.getString(EXTRA_FILTER_BY_DEVICE);
                getController().filter(controller.getDevices().getDevice(deviceId));
            }

            if (extras.containsKey(EXTRA_FILTER_BY_SERVICE)) {
                String serviceName = extras.getString(EXTRA_FILTER_BY_SERVICE);
                getController().filter(controller.getExternalServices().getService(serviceName));
            }

            if (extras.containsKey(EXTRA_FILTER_BY_MEDIA_TYPE)) {
                String mediaTypeName = extras.getString(EXTRA_FILTER_BY_MEDIA_TYPE);
                getController().filterByMediaType(mediaTypeName);
            }

            if (extras.containsKey(FILTER_BY_EXTENSION)) {
                // Requires the stored value to be an ExtensionsFilter; any other serializable type
                // makes the cast throw.
                ExtensionsFilter extensionsFilter = (ExtensionsFilter) extras.getSerializable(FILTER_BY_EXTENSION);
                getController().filter(extensionsFilter);
            }

            // Boolean flags act only when true; a stored false behaves as if the key were absent.
            if (extras.containsKey(EXTRA_FILTER_BY_FAVORITE) && extras.getBoolean(EXTRA_FILTER_BY_FAVORITE)) {
                getController().filterByFavorite(true);
            }

            if (extras.containsKey(EXTRA_FILTER_BY_SHARED) && extras.getBoolean(EXTRA_FILTER_BY_SHARED)) {
                getController().filterByShared(true);
            }

            if (extras.containsKey(EXTRA_FILTER_BY_ARTIST)) {
                String artist = extras.getString(EXTRA_FILTER_BY_ARTIST);
                getController().filterByArtist(artist);
            }

            if (extras.containsKey(EXTRA_FILTER_BY_LOCAL_ONLY) && extras.getBoolean(EXTRA_FILTER_BY_LOCAL_ONLY)) {
                getController().filterByLocalOnly(true);
            }

            if (extras.containsKey(EXTRA_FILTER_BY_SEARCH)) {
                String filter = extras.getString(EXTRA_FILTER_BY_SEARCH);
                getController().filter(filter);
            }

            if (extras.containsKey(EXTRA_FILTER_BY_DATERANGE)) {
                // Requires a serialized DateRange under this key; any other type makes the cast
                // throw.
                DateRange dateRange = (DateRange) extras.getSerializable(EXTRA_FILTER_BY_DATERANGE);
                getController().filterByDateRange(dateRange);
            }
            // Presence of the key alone triggers the remote-only filter; the stored value is never
            // read.
            if (extras.containsKey(EXTRA_FILTER_BY_UPLOADED)) {
               getController().filterByRemoteOnly();
            }
        }
    }

    @Override
    public void reportSessionToMonitor() {
        // The main-screen lookup chain is wrapped in an optional, and the session is reported only
        // when that optional holds a main screen.
        OptionalUtils.fromNPESupplier(
                () -> Controller.getInstance().getMainScreenController().getMainScreen())
                .ifPresent(mainScreen -> mainScreen.reportSessionToMonitor());
    }

    @Override
    public void reportToMonitor(String eventType, HashMap<String, String> extras) {
        // Falls back to the application context's controller in case this runs before onCreate set
        // the field.
        if (controller == null) {
            controller = AppInitializer.i(getActivity().getApplicationContext()).getController();
        }
        // Sends the event only when a controller exists and reports that monitoring is both
        // enabled and allowed by the user.
        if (controller != null && controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
            getMonitor().sendEvent(eventType, extras);
        }
    }

    @Override
    public void reportToMonitor(String eventType) {
        HashMap<String, String> extras = new HashMap<>();
        if (controller == null) {
            controller = AppInitializer.i(getActivity().getApplicationContext()).getController();
        }
        // Adds the ITEM extra holding the localized name of the refreshable plugin's tag. This
        // needs setRefreshablePlugin to have run, or refreshablePlugin is null here.
        extras.put(MonitorReporterUtils.Extra.ITEM.toString(), localization.getLanguageWithSource("monitor_tag_name", refreshablePlugin.getTag()));
        reportToMonitor(eventType, extras);
    }

    /**
     * Returns only the metadata child adapter, not the wrapper. It is null before createRVAdapter
     * and after onDestroy.
     */
    public RecyclerView.Adapter getMetadataAdapter() {
        return metadataRVAdapter;
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {

        super.onPrepareOptionsMenu(menu);

        // Each menu item is adjusted only if it exists in the menu, so menus without some of these
        // ids are handled.
        if (getController() != null) {
            // True for label, folder, root-folder, device, service or date-range filters. Any one
            // of them hides the upload item.
            boolean isLabelOrFolderOrDevice = getController().isFilteredByLabel()
                    || getController().isFilteredByFolder() || getController().isFilteredByRootFolder()
                    || getController().isFilteredByDevice() || getController().isFilteredByService()
                    || getController().isFilteredByDateRange();

            MenuItem uploadMI = menu.findItem(R.id.menuid_fullsource_upload);
            if (uploadMI != null && isLabelOrFolderOrDevice) {
                // Only ever hides the item; showing it again is left to whatever code built the
                // menu.
                uploadMI.setVisible(false);
            }

            // A root-folder view that is not also filtered by device; multi-select is unavailable
            // there.
            boolean isRootFolderNotDevice = getController().isFilteredByRootFolder() &&
                    !getController().isFilteredByDevice();

            // Disable/enable multi-select
            MenuItem multiSelectMI = menu.findItem(R.id.menuid_enter_multiselect);
            if (multiSelectMI != null) {
                // The title is copied into a SpannableString so the disabled case can gray it
                // without changing the menu resource.
                SpannableString s = new SpannableString(multiSelectMI.getTitle());
                // Multi-select is disabled, hidden and grayed either in a root-folder view without
                // a device filter or when the controller reports zero metadata items.
                if (isRootFolderNotDevice  ||
                        getController().getMetadataSize() == 0) {
                    multiSelectMI.setEnabled(false);
                    multiSelectMI.setVisible(false);
                    s.setSpan(new ForegroundColorSpan(Color.GRAY), 0, s.length(), 0);
                }
                multiSelectMI.setTitle(s);
            }

            MenuItem viewConnectionMI = menu.findItem(R.id.menuid_viewconnection);
            if (viewConnectionMI != null) {
                // The view-connection item is shown only for a service filter outside the
                // root-folder view, and is hidden in every other case.
                if (!getController().isFilteredByRootFolder() && getController().isFilteredByService()) {
                    viewConnectionMI.setVisible(true);
                } else {
                    viewConnectionMI.setVisible(false);
                }
            }

            MenuItem miChromecast = menu.findItem(R.id.media_route_menu_item_chromecast);
            if(miChromecast!=null) {
                // Cast visibility follows the plugin's capability, so refreshablePlugin must
                // already be set.
                miChromecast.setVisible(refreshablePlugin.supportsItemCast());
            }

        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG," Selected menu item " + item.getTitle());
        }

        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // The boolean from onBackPressed is ignored; the home item always counts as
                // consumed.
                onBackPressed();
                return true;
            case R.id.menuid_viewconnection:
                getController().viewConnectionServiceMenuOptionSelected();
                return true;
            case R.id.menuid_view_order:
                getController().showOrderViewByDialog();
                return true;
            case R.id.menuid_layout:
                // Passes the current span count so the layout dialog starts from the layout in
                // use.
                getController().showLayoutDialog(getCurrentRecyclerViewSpansCount());
                return true;
            case R.id.menuid_enter_multiselect:
                getController().setMultiSelectEnabled(true);
                return true;
        }
        // Any id not handled above goes to the parent implementation.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void invalidateSectionFactory() {
        // Rebuilds the section factory from the current ordering, for example after the order
        // changes. The result is null when the ordering has no criterion.
        if (metadataRVAdapter != null) {
            ((MediaMetadataRVAdapter) metadataRVAdapter).setMetadataSectionFactory(createMetadataSectionFactory());
        }
    }

    @Override
    protected RecyclerView.Adapter createRVAdapter() {

        // The layout type picks the metadata adapter: Mosaic, then Grid, and any other type falls
        // back to List. All three receive the same thumbnail factory provider, controller, section
        // factory and async flag.
        if (ThumbnailsGridView.LayoutType.Mosaic.equals(getLayoutType())) {
            metadataRVAdapter = new MosaicMediaMetadataRVAdapter(MediaTypePluginManager
                    .createThumbnailViewFactoryProvider((Screen)getContainerUiScreen()), getController(),
                    createMetadataSectionFactory(), refreshablePlugin.getUseAsyncMetadataAdapter(),
                    2);
        } else if (ThumbnailsGridView.LayoutType.Grid.equals(getLayoutType())) {
            metadataRVAdapter = new GridMediaMetadataRVAdapter(MediaTypePluginManager
                    .createThumbnailViewFactoryProvider((Screen)getContainerUiScreen()), getController(),
                    createMetadataSectionFactory(), refreshablePlugin.getUseAsyncMetadataAdapter());
        } else {
            metadataRVAdapter = new ListMediaMetadataRVAdapter(MediaTypePluginManager
                    .createThumbnailViewFactoryProvider((Screen)getContainerUiScreen()), getController(),
                    createMetadataSectionFactory(), refreshablePlugin.getUseAsyncMetadataAdapter());
        }

        ((MediaMetadataRVAdapter) metadataRVAdapter).setMetadataTable(getController().getDataTable());
        // Needs foldersPlugin and refreshablePlugin already set by setRefreshablePlugin, otherwise
        // these calls hit null. The controller is passed for two separate constructor roles.
        foldersRVAdapter = new FoldersRVAdapter(getController(), getController(), foldersPlugin.getFoldersTable());

        fulldataAdapter = new MultipleRVAdapterWrapper();
        // Folders are added before metadata, so folder rows come first whenever both are active.
        fulldataAdapter.addAdapter(foldersRVAdapter);
        fulldataAdapter.addAdapter(metadataRVAdapter);
        // Both children start inactive, so nothing shows until setFoldersActive or
        // setMetadataActive turns them on.
        fulldataAdapter.setActive(foldersRVAdapter, false);
        fulldataAdapter.setActive(metadataRVAdapter, false);

        return fulldataAdapter;
    }

    protected MediaMetadataRVAdapter.MetadataSectionFactory createMetadataSectionFactory() {

        // Sections follow the ordering column; without an ordering criterion no factory is made
        // and null is returned.
        MediaOrderedView mediaOrderedView = getController().createMediaOrderedView();
        if (mediaOrderedView.getMediaOrderingCriterion() != null) {
            String orderColumn = mediaOrderedView.getMediaOrderingCriterion().getOrderColumn();
            return createMetadataSectionFactory(orderColumn);

        } else {
            return null;
        }
    }

    /**
     * Builds a factory that, for each row, reads the given column as a long time and wraps it in a
     * TimelineSection. getColIndexOrThrow throws if the row's table lacks that column.
     */
    private MediaMetadataRVAdapter.MetadataSectionFactory createMetadataSectionFactory(final String columnName) {
        return new MediaMetadataRVAdapter.MetadataSectionFactory() {
            @Override
            public SectionItem.Section createSectionForItem(final Tuple item) {

                Long time = item.getLongFieldOrNullIfUndefined(item.getColIndexOrThrow(columnName));
                // Only the "uploaded" column gets this fallback. For example, a row with no upload
                // time becomes time 0 and joins the single section made for 0. A null in any other
                // column yields no section for that row.
                if ((time == null) && "uploaded".equals(columnName)) {
                    // Upload time not set: use 0 so these items are gathered under a single section
                    time = 0L;
                }
                if (time != null) {
                    return new TimelineSection(localization, time);
                } else {
                    return null;
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        // Clearing the adapters lets UI runnables posted before destruction see null and skip
        // their work.
        super.onDestroy();
        metadataRVAdapter = null;
        foldersRVAdapter = null;
        fulldataAdapter = null;
    }

    @Override
    public boolean onBackPressed() {
        return getController().backPressed();
    }

    @Override
    public FullSourceViewController getController() {
        // Throws ClassCastException if the parent's controller is not a FullSourceViewController.
        return (FullSourceViewController) super.getController();
    }

    @Override
    public RefreshablePlugin getRefreshablePlugin() {
        return refreshablePlugin;
    }

    @Override
    public void runOnUIThread(Runnable runnable) {
        // Without a container activity, the runnable is silently dropped and never runs.
        if (getContainerActivity() != null) {
            getContainerActivity().runOnUiThread(runnable);
        }
    }

    /**
     * Must run before createRVAdapter, the menu preparation, the default placeholder getters and
     * reportToMonitor(String), all of which read refreshablePlugin or foldersPlugin.
     */
    protected void setRefreshablePlugin(int refreshablePluginId) {

        AppInitializer appInitializer = AppInitializer.i(getContainerActivity());
        RefreshablePluginManager refreshablePluginManager = appInitializer.getRefreshablePluginManager();
        refreshablePlugin = refreshablePluginManager.getRefreshablePlugin(refreshablePluginId);
        foldersPlugin = refreshablePluginManager.getFoldersSource();
    }

    @Override
    protected Object getExpectedEmptyViewTag() {

        // Priority: search, then root folder, then any other filter with an active view filter,
        // otherwise the normal tag. This matches the order in which inflateEmptyView picks its
        // placeholder.
        Object expectedViewTag = NORMAL_EMPTY_VIEW_TAG;
        if (getController().isFilteredBySearch()) {
            expectedViewTag = SEARCH_EMPTY_VIEW_TAG;
        } else if (getController().isFilteredByRootFolder()) {
            expectedViewTag = ROOT_FOLDER_EMPTY_VIEW_TAG;
        } else if (getController().isFiltered()) {
            ViewFilter viewFilter = getController().getActiveViewFilter();
            if (viewFilter != null) {
               // A filter without an active ViewFilter keeps the normal tag, just as
               // inflateEmptyView keeps its default tag in that case.
               expectedViewTag = viewFilter.getViewTag(); 
            }
        }
        return expectedViewTag;
    }

    @Override
    protected void inflateEmptyView(ViewGroup container) {

        // Show a special message in case the empty view is due
        // to a search
        if (getController().isFilteredBySearch()) {
            // A search filter takes precedence over every other filter and over the loading state.
            inflateSearchEmptyView(container);
            return;
        }

        // Defaults come from the refreshable plugin and are overridden below by the
        // filter-specific values.
        String mainTitle = getDefaultEmptyViewTitle();
        String description = getDefaultDescription();
        Object tag = getDefaultEmptyTag();
        int resource = getDefaultResourceId();
        boolean shouldShowLoadingView =false;
        // Check if a filter is set and if so display a specific empty view
        // for the filter
        if (getController().isFiltered()) {
            if (getController().isFilteredByRootFolder()) {
                mainTitle = localization.getLanguage("source_placeholder_fullview_device_title");
                description = localization.getLanguage("source_placeholder_fullview_device_text");
                // The ${PORTAL_URL} placeholder in the description is replaced with the address
                // part of the portal URL, extracted using that URL's own protocol.
                String baseUrl = customization.getPortalURL();
                description = StringUtil.replaceAll(description, "${PORTAL_URL}",
                        StringUtil.extractAddressFromUrl(baseUrl, StringUtil.getProtocolFromUrl(baseUrl)));
                tag = ROOT_FOLDER_EMPTY_VIEW_TAG;
            } else {
                ViewFilter filter = getController().getActiveViewFilter();
                if (filter != null) {
                    mainTitle = filter.getTitle(localization);
                    description = filter.getDescription(localization);
                    resource = filter.getResource();
                    tag = filter.getViewTag();
                }
            }
        } else {
            // The loading placeholder appears only when no filter is set and the shared
            // controller's refresh is in progress. It keeps the default icon.
            if (controller.getRefreshTrigger().isRefreshInProgress()) {
                mainTitle = localization.getLanguage("loading_string");
                shouldShowLoadingView = true;
            }
        }

        if (shouldShowLoadingView) {
            // The loading branch leaves the container tag unchanged, unlike the simple placeholder
            // branch.
            inflateLoadingEmptyView(mainTitle, resource, container);
        } else {
            container.setTag(tag);
            inflateSimpleEmptyView(mainTitle, description, resource, container);
        }
    }

    protected int getDefaultResourceId() {
        // The placeholder icon's content must be an Integer resource id, or the cast throws.
        return (Integer) customization.getSourcePlaceHolderIcon(refreshablePlugin.getId()).getContent();
    }

    protected String getDefaultEmptyViewTitle() {
        return localization.getLanguageWithSource("source_placeholder_fullview_title", refreshablePlugin.getTag());
    }

    protected String getDefaultDescription() {
        return localization.getLanguageWithSource("source_placeholder_fullview_text", refreshablePlugin.getTag());
    }

    private Object getDefaultEmptyTag() {
      return NORMAL_EMPTY_VIEW_TAG;
    }

    protected void inflateSimpleEmptyView(String mainTitle, String description, int resource,
            ViewGroup container) {
        // Inflates the layout into the container and attaches it there. The view lookups below
        // assume the layout has all three ids, since no null checks are made.
        View.inflate(getContainerActivity(), R.layout.vwsourceviewplaceholderbig, container);

        TextView title = (TextView)container.findViewById(R.id.sourceviewplaceholder_lblTitle);
        title.setText(mainTitle);
        TextView placeHolderText = (TextView)container.findViewById(R.id.sourceviewplaceholder_lblPlaceholder);
        placeHolderText.setText(description);
        ImageView image = (ImageView)container.findViewById(R.id.sourceviewplaceholder_imgPlaceholder);
        image.setImageResource(resource);
    }

    protected void inflateLoadingEmptyView(String mainTitle, int resource, ViewGroup container) {
        View.inflate(getContainerActivity(), R.layout.vwsourceviewloadingplaceholder, container);

        TextView title = (TextView) container.findViewById(R.id.sourceviewloadingplaceholder_lblTitle);
        // Null checks let this run with a loading layout that lacks a title or an image.
        if (title != null) {
            title.setText(mainTitle);
        }
        ImageView image = (ImageView) container.findViewById(R.id.sourceviewloadingplaceholder_imgPlaceholder);
        if (image != null) {
            image.setImageResource(resource);
        }
    }

    @Override
    public void updateMetadata(Object metadata) {
        // Null is also not a Cursor, so a null argument is logged as invalid and never reaches the
        // private overload from here.
        if (!(metadata instanceof Cursor)) {
            Log.error(TAG_LOG, "Invalid metadata: " + metadata);
            return;
        }
        updateMetadata((Cursor)metadata);
    }

    private void updateMetadata(final Cursor data) {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "updateMetadata");
        }

        // A closed cursor is rejected before anything is posted to the UI thread.
        if (data != null && data.isClosed()) {
            Log.error(TAG_LOG, "Metadata cursor is closed, view will not be updated");
            return;
        }

        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (metadataRVAdapter != null) {
                    try {
                        // Compares by identity: a new cursor replaces the old one through
                        // changeCursor, while the same cursor only triggers a redraw via
                        // notifyDataSetChanged.
                        boolean cursorChanged = (metadataRVAdapter.getCursor() != data);
                        if (cursorChanged) {
                            metadataRVAdapter.changeCursor(data);
                        } else {
                            metadataRVAdapter.notifyDataSetChanged();
                        }
                    } catch (Throwable e) {
                        Log.error(TAG_LOG, "Error while updating metadata", e);
                    }
                }
            }
        });
    }

    @Override
    public void updateFolders(Object folders) {
        if (!(folders instanceof Cursor)) {
            Log.error(TAG_LOG, "Invalid folders: " + folders);
            return;
        }
        updateFolders((Cursor)folders);
    }

    private void updateFolders(final Cursor data) {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "updateFolders");
        }

        if (data != null && data.isClosed()) {
            Log.error(TAG_LOG, "Folders data cursor is closed, view will not be updated");
            return;
        }

        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (foldersRVAdapter != null) {
                    try {
                        // The cursor is always swapped, even when it is the same one. A redraw is
                        // requested only while folders are active, because inactive folder rows
                        // are not shown.
                        foldersRVAdapter.changeCursor(data);
                        if (fulldataAdapter.isActive(foldersRVAdapter)) {
                            foldersRVAdapter.notifyDataSetChanged();
                        }
                    } catch (Throwable e) {
                        Log.error(TAG_LOG, "Error while updating folders", e);
                    }
                }
            }
        });
    }

    @Override
    public void setMetadataActive(final boolean active) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "setMetadataActive: " + active);
        }

        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (fulldataAdapter != null) {
                    fulldataAdapter.setActive(metadataRVAdapter, active);
                }
            }
        });
    }

    @Override
    public void setFoldersActive(final boolean active) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "setFoldersActive: " + active);
        }

        // Before createRVAdapter, or after onDestroy, there is no wrapper, so nothing is posted.
        if (fulldataAdapter == null) {
            return;
        }

        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Checked again inside the runnable because onDestroy may clear the field between
                // posting and running. The active state is read here, on the UI thread, so a
                // request that matches the folders state left by the requests posted before it is
                // dropped.
                if (fulldataAdapter != null && fulldataAdapter.isActive(foldersRVAdapter) != active) {
                    fulldataAdapter.setActive(foldersRVAdapter, active);
                }
            }
        });
    }
}
