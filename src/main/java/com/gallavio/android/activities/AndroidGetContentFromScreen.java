/*
 * Serves a request from another app to pick content. It shows a pager of thumbnail fragments: the
 * gallery, plus a docs page unless the request's MIME type asks only for images or only for
 * videos. Each selected item becomes a content URI in the result. Startup waits for the storage
 * permission before building the UI. A pending credentials check sends the user to the splash
 * screen once, and the screen closes when they come back. A selection arrives either from a single
 * tap or from the Done menu. It then goes through prepareItemsContent, a connection check, the
 * bandwidth saver and PrepareContentAsyncTask, and ends in setResultAndFinish. mFragments is
 * filled when the adapters create fragments and is read when the selections are gathered.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.view.DelayedOnQueryTextListener;
import com.gallavio.android.runtime.permissions.Permissions;
import com.gallavio.client.controller.BandwidthSaverController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.engine.FullItemDownloader;
import com.gallavio.client.engine.ItemDownloader;
import com.gallavio.client.engine.ItemPreviewDownloader;
import com.gallavio.client.engine.TranscodedItemDownloader;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.view.FullSourceView;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.platform.DialogManager;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.platform.util.AndroidMediaUtils;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.jazz.androidsync.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements Screen so that the controller's display and dialog managers can target this activity;
 * getScreenId returns its identifier.
 */
public class AndroidGetContentFromScreen extends ScreenBasicFragmentActivity implements Screen {

    private static final String TAG_LOG = "AndroidGetContentFromScreen";

    /**
     * Bundle key under which loginTriggered survives activity recreation.
     */
    private final String LOGIN_TRIGGERED_KEY = "LOGIN_TRIGGERED_KEY";

    /**
     * Fragments created by the pager adapters, keyed by the refreshable plugin id of each.
     * configureTabFragment fills it, and onDonePressed and getTotalSelectedItemsCount read it. A
     * later fragment with the same plugin id replaces the earlier entry.
     */
    private Map<Integer, GetContentFromThumbnailsGridView> mFragments = new HashMap<Integer, GetContentFromThumbnailsGridView>();

    private ViewPager mViewPager;

    /**
     * Set only at the end of initialize. Until then, for example while the permission dialog is
     * open, onResume skips the credentials check.
     */
    private volatile boolean initialized = false;

    /**
     * True once the user has been sent to the splash screen for login. It is saved in the bundle
     * so that, after recreation, the return from login closes this screen instead of redirecting
     * again.
     */
    private boolean loginTriggered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On a fresh start there is no bundle, so the flag starts as false.
        loginTriggered = savedInstanceState != null ? savedInstanceState.getBoolean(LOGIN_TRIGGERED_KEY, false) : false;
        Permissions.Request request = Permissions.Request.from(this);
        // When this returns false, no request is pending and the UI is built at once. Otherwise
        // onRequestPermissionsResult builds it once the permission is granted.
        if(!request.requestStoragePermission()) {
            initialize();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(LOGIN_TRIGGERED_KEY, loginTriggered);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Same restore as in onCreate, applied when the framework delivers the saved state later
        // in the lifecycle.
        loginTriggered = savedInstanceState != null ? savedInstanceState.getBoolean(LOGIN_TRIGGERED_KEY, false) : false;
    }

    /**
     * Builds the toolbar, pager and tabs. It runs only after the storage permission is available,
     * either from onCreate or from the permission result.
     */
    private void initialize() {
        try {
            AppInitializer.i(this);

            setContentView(R.layout.actgetcontentfrom);

            Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(myToolbar);

            // The up arrow is mapped to onBackPressed in onOptionsItemSelected.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

            mViewPager = (ViewPager) findViewById(R.id.actgetcontentfrom_view_pager);
            // The adapter depends on the intent's MIME type; see createPagerAdapter.
            mViewPager.setAdapter(createPagerAdapter());

            TabLayout mTabLayout = (TabLayout)findViewById(R.id.tablayout);
            // The gallery-and-docs adapter has two pages, so the tab strip is shown. The picture
            // and video adapters have one page each, so the strip is hidden.
            if (mViewPager.getAdapter().getCount() > 1) {
                mTabLayout.setVisibility(View.VISIBLE);
            } else {
                mTabLayout.setVisibility(View.GONE);
            }
            mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
            mTabLayout.setupWithViewPager(mViewPager);

        } finally {
            // Set in finally, so onResume goes on with its checks even if one of the setup steps
            // threw.
            initialized = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!initialized) {
            return;
        }

        // credentials must be checked: go through the login once, then close this screen
        if (Controller.getInstance().getConfiguration().isCredentialsCheckPending()) {
            // A pending check on a second resume means the login round trip already happened once.
            // The screen then closes instead of sending the user to the splash screen again.
            if (loginTriggered) {
                finish();
            } else {
                triggerLogin();
            }
        }
    }

    private void triggerLogin() {
        // when we come back from the login from we don't want to set anything else
        // so in this case we close the screen
        // set a flag, so when we return, we will close the main screen
        Controller.getInstance();
        Controller.getGlobalProperties().put(Controller.GlobalProperty.CLOSE_MAIN_SCREEN_ON_RESUME, "");
        DisplayManager displayManager = Controller.getInstance().getDisplayManager();
        displayManager.showScreen(Controller.ScreenID.SPLASH_SCREEN_ID);
        // Set after the splash screen is requested, so the next onResume with the check still
        // pending takes the finish branch.
        loginTriggered = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Permissions.Check check = Permissions.Check.from(this);
        // Handles every request code the same way. If storage is granted the UI is built;
        // otherwise the user is warned and the activity keeps no pager.
        if (check.isStoragePermissionGranted()) {
            initialize();
        } else {
            Permissions.Request request = Permissions.Request.from(this);
            request.warnNotGranted();
        }
    }

    private PagerAdapter createPagerAdapter() {
        if (isImagesOnlyRequested()) {
            return new PicturesPagerAdapter(getSupportFragmentManager());
        } else if (isVideosOnlyRequested()) {
            return new VideosPagerAdapter(getSupportFragmentManager());
        } else {
            return new GalleryAndDocsPagerAdapter(getSupportFragmentManager());
        }
    }

    /**
     * Without extras, or without the EXTRA_ALLOW_MULTIPLE key, the request is treated as
     * single-select.
     */
    private boolean isMultiSelectRequested() {
        Bundle b = getIntent().getExtras();
        if (b != null && b.containsKey(Intent.EXTRA_ALLOW_MULTIPLE)) {
            return b.getBoolean(Intent.EXTRA_ALLOW_MULTIPLE);
        }
        return false;
    }

    /**
     * Defaults to false like the multi-select flag; the value is passed to each fragment as its
     * local-only filter.
     */
    private boolean isLocalOnlyRequested() {
        Bundle b = getIntent().getExtras();
        if (b != null && b.containsKey(Intent.EXTRA_LOCAL_ONLY)) {
            return b.getBoolean(Intent.EXTRA_LOCAL_ONLY);
        }
        return false;
    }

    private boolean isImagesOnlyRequested() {
        String type = getIntent().getType();
        return type != null && type.startsWith("image/");
    }

    private boolean isVideosOnlyRequested() {
        String type = getIntent().getType();
        return type != null && type.startsWith("video/");
    }

    /**
     * One-page adapter whose gallery fragment is filtered to the "picture" media type.
     */
    private class PicturesPagerAdapter extends BasicGalleryPagerAdapter {

        public PicturesPagerAdapter(FragmentManager fm) {
            super(fm, "picture");
        }
    }

    /**
     * One-page adapter whose gallery fragment is filtered to the "video" media type.
     */
    private class VideosPagerAdapter extends BasicGalleryPagerAdapter {

        public VideosPagerAdapter(FragmentManager fm) {
            super(fm, "video");
        }
    }

    private class GalleryAndDocsPagerAdapter extends FragmentPagerAdapter {

        public GalleryAndDocsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is the unfiltered gallery and position 1 is the docs list; getCount is 2,
            // so no other position is asked for.
            switch (position) {
                case 0: // Gallery
                    return setupGalleryTab(null);
                case 1: // Docs
                    return setupDocsTab();
            }
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0: // Gallery
                    return getLocalization().getLanguage("sourcepagerview_gallery");
                case 1: // Docs
                    return getLocalization().getLanguage("sourcepagerview_docs");
            }
            return null;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    /**
     * Base for the single-type adapters. The stored media type is handed to the gallery fragment
     * as EXTRA_FILTER_BY_MEDIA_TYPE.
     */
    private abstract class BasicGalleryPagerAdapter extends FragmentPagerAdapter {

        private final String mediaType;

        public BasicGalleryPagerAdapter(FragmentManager fm, String mediaType) {
            super(fm);
            this.mediaType = mediaType;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when the FragmentManager holds no fragment
            // for the position, so fragment setup and registration in mFragments happen at that
            // moment.
            switch (position) {
                case 0: // Gallery - only the requested media type
                    return setupGalleryTab(mediaType);
            }
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0: // Gallery - only the requested media type
                    return getLocalization().getLanguage("sourcepagerview_gallery");
            }
            return null;
        }

        @Override
        public int getCount() {
            return 1;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean ret = super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_get_content_from, menu);

        // The Done action is needed only with multi-select; in single-select mode a tap on a
        // thumbnail starts returning the item directly.
        if (!isMultiSelectRequested()) {
            menu.findItem(R.id.menuid_get_content_from_source_done).setVisible(false);
        }

        return ret;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Going back without a call to setResult leaves the caller with RESULT_CANCELED.
                onBackPressed();
                return true;
            case R.id.menuid_get_content_from_source_done:
                onDonePressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Collects the selected ids from every registered fragment and pairs each tuple with its
     * fragment's plugin, so the downloader can reach the right sync source. An id whose tuple is
     * not found in the metadata table is left out.
     */
    private void onDonePressed() {
        List<TupleAndPlugin> items = new ArrayList<TupleAndPlugin>();
        for (GetContentFromThumbnailsGridView thumbsView : mFragments.values()) {
            for (Long itemId :thumbsView.getController().getSelectedItemsIds()) {
                Tuple tuple = MediaMetadataUtils.retrieveItemTuple(itemId, thumbsView.getRefreshablePlugin().getMetadataTable());
                if (tuple != null) {
                    items.add(new TupleAndPlugin().withTuple(tuple).andPlugin(thumbsView.getRefreshablePlugin()));
                }
            }
        }
        prepareItemsContent(items);
    }

    /**
     * A single URI in single-select mode goes into the intent data. Otherwise all URIs go into a
     * ClipData: with three URIs, the first creates it through newRawUri and the other two are
     * added as items. Multi-select with one pick also uses ClipData. Below Jelly Bean the ClipData
     * is not attached.
     */
    private void setResultAndFinish(List<Uri> uris) {
        Intent result = new Intent();
        if (uris.size() == 1 && !isMultiSelectRequested()) {
            result.setData(uris.get(0));
        } else {
            ClipData clipData = null;
            for (Uri uri : uris) {
                if (clipData == null) {
                    clipData = ClipData.newRawUri(null, uri);
                } else {
                    clipData.addItem(new ClipData.Item(uri));
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                result.setClipData(clipData);
            }
        }

        // The read grant lets the calling app open the FileProvider URIs returned here.
        result.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Resolves the chosen items to URIs off the UI thread. onPreExecute shows a progress dialog,
     * doInBackground resolves or downloads each item, and onPostExecute either returns all the
     * URIs or reports a failure.
     */
    private class PrepareContentAsyncTask extends AsyncTask<Void, Integer, List<Uri>> {

        DialogManager.ProgressDialogHandler dialogHandler;

        final Screen screen;
        final List<TupleAndPlugin> items;
        final DisplayManager displayManager;
        final Localization localization;

        public PrepareContentAsyncTask(Screen screen, List<TupleAndPlugin> items) {
            this.screen = screen;
            this.items = items;
            displayManager = Controller.getInstance().getDisplayManager();
            localization = Controller.getInstance().getLocalization();
        }

        @Override
        protected void onPreExecute() {
            // show progress dialog
            DialogManager dialogManager = PlatformFactory.getDialogManager();
            String message = localization.getLanguage("get_content_preparing_message");
            DialogManager.ProgressDialogConfig config = new DialogManager.ProgressDialogConfig();
            config.indeterminate = false;
            // A determinate bar whose maximum is the item count; published progress values run
            // from 1 to that count.
            config.maxValue = items.size();
            config.message = message;
            // Cancelling calls cancel(true). AsyncTask then runs onCancelled instead of
            // onPostExecute, so no result is delivered.
            config.cancelActionRunnable = () -> cancel(true);
            config.cancelable = true;
            dialogHandler = dialogManager.showProgressDialog(screen, config);
        }

        @Override
        protected List<Uri> doInBackground(Void... arg0) {
            List<Uri> preparedUris = new ArrayList<>(items.size());
            // An item that yields no URI is skipped, and progress is published only for successes.
            // If items 1 and 3 of 3 succeed, the bar moves to 1 and then to 3.
            for(int i=0; i< items.size(); i++) {
                Uri uri = prepareUri(items.get(i));
                if (uri != null) {
                    preparedUris.add(uri);
                    publishProgress(i + 1);
                }
            }
            return preparedUris;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            dialogHandler.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(List<Uri> preparedUris) {
            dialogHandler.dismiss();

            // All or nothing: one null URI makes the list shorter than the items. With 3 items and
            // 2 URIs, the failure message appears and the screen stays open.
            if (preparedUris.size() != items.size()) {
                displayManager.showMessage(localization.getLanguage("get_content_preparing_failed_message"));
            } else {
                setResultAndFinish(preparedUris);
            }
        }

        /**
         * An existing local file or preview is used first, and the item is downloaded only when
         * none is found.
         */
        private Uri prepareUri(TupleAndPlugin itemInfo) {
            Uri uri = getItemUri(itemInfo.tuple);
            if (uri != null) {
                return uri;
            }
            return downloadItem(itemInfo);
        }

        private Uri downloadItem(TupleAndPlugin itemInfo)  {
            Log.info(TAG_LOG, "downloading item " + itemInfo);
            ItemDownloader itemDownloader = createItemDownloader(itemInfo);
            // A blocking download on the background thread. A null or empty path returns null,
            // which later counts as a failure.
            String resultPath = itemDownloader.download();
            if (StringUtil.isNotNullNorEmpty(resultPath)) {
                return getFileUri(new File(resultPath));
            }
            return null;
        }

        /**
         * Picks the downloader from the item's media type: "picture" uses the preview downloader,
         * "video" the transcoded one, and any other type the full-item downloader. Each one writes
         * into its type's local default directory.
         */
        private ItemDownloader createItemDownloader(TupleAndPlugin itemInfo) {
            // The cast requires the plugin's sync source to be a GallavioMediaSyncSource.
            GallavioMediaSyncSource source = (GallavioMediaSyncSource)itemInfo.plugin.getSyncSource();
            ItemDownloader downloader;
            switch (MediaTypePluginManager.getMediaTypePlugin(MediaMetadataUtils.getMediaMetadataType(itemInfo.tuple)).getMediaType()) {
                case "picture":
                    downloader = new ItemPreviewDownloader(itemInfo.tuple, source.getMetadataTable(), source.getTempDataDirectory(),
                            getTargetDirectory(itemInfo.tuple).getPath(), source);
                    break;
                case "video":
                    downloader = new TranscodedItemDownloader(itemInfo.tuple, source.getMetadataTable(), source.getTempDataDirectory(),
                            getTargetDirectory(itemInfo.tuple).getPath(), source);
                    break;
                default:
                    downloader = new FullItemDownloader(itemInfo.tuple, source.getMetadataTable(), source.getTempDataDirectory(),
                            getTargetDirectory(itemInfo.tuple).getPath(), source);
            }
            return downloader;
        }

        private File getTargetDirectory(Tuple item) {
            File dir = MediaTypePluginManager.getMediaTypePlugin(MediaMetadataUtils.getMediaMetadataType(item)).getLocalDefaultDirectory();
            return ensureDirectory(dir);
        }

        /**
         * mkdirs also creates any missing parent folders; an existing directory is returned
         * unchanged.
         */
        private File ensureDirectory(File destinationDir) {
            if (!destinationDir.exists()) {
                destinationDir.mkdirs();
            }
            return destinationDir;
        }
    }

    /**
     * Entry point for both single-tap and Done selections. It first stops if remote items cannot
     * be fetched, then lets the bandwidth saver decide whether to start PrepareContentAsyncTask.
     */
    private void prepareItemsContent( List<TupleAndPlugin> items) {

        if (handleItemsRemoteAndNoConnection(items)) {
            return;
        }

        BandwidthSaverController bandwidthSaverController = Controller.getInstance().getBandwidthSaverController();
        bandwidthSaverController.performTaskUnderBandwidthSaverControl(this,
                new BandwidthSaverController.ContinueTask() {
                    @Override
                    public void run(boolean continueReceiving) {
                        new PrepareContentAsyncTask(AndroidGetContentFromScreen.this, items).execute();
                    }

                    @Override
                    public boolean transfersItemsBiggerThan(long size) {
                        // Return true if one of the remote-only items is bigger than the given size
                        for (TupleAndPlugin item : items) {
                            // Only remote-only items count, since local ones need no transfer.
                            // With a limit of 10 MB, one remote-only item of 12 MB makes this
                            // return true.
                            if (MediaMetadataUtils.isRemoteOnlyItem(item.tuple) && MediaMetadataUtils.getItemSize(item.tuple) > size) {
                                return true;
                            }
                        }
                        return false;
                    }
                },
                true, false, false);
    }

    /**
     * Returns true when the request must be dropped: some item is remote-only and there is no
     * connection. Through short-circuiting, a fully local selection never triggers the connection
     * check or its message.
     */
    private boolean handleItemsRemoteAndNoConnection(List<TupleAndPlugin> items) {
        DisplayManager displayManager = Controller.getInstance().getDisplayManager();

        boolean contentIsRemote = areItemsRemote(items);
        return contentIsRemote && !displayManager.isConnectionAvailableOrDisplayMessage();
    }

    /**
     * Stops at the first remote-only item; an empty list gives false.
     */
    private boolean areItemsRemote(List<TupleAndPlugin> items) {
        for(TupleAndPlugin item : items) {
            if (MediaMetadataUtils.isRemoteOnlyItem(item.tuple)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picture items take the path from getItemOrPreviewPath and all others from getItemPath. A
     * null or empty path gives null, and prepareUri then downloads the item.
     */
    private Uri getItemUri(Tuple item) {
        String path = null;

        switch (MediaMetadataUtils.getMediaMetadataType(item)) {
            case "picture":
                path = MediaMetadataUtils.getItemOrPreviewPath(item);
                break;
            default:
                path = MediaMetadataUtils.getItemPath(item);
                break;
        }
        return StringUtil.isNotNullNorEmpty(path) ? getFileUri(new File(path)) : null;
    }

    /**
     * Only an existing file gets a FileProvider URI; a missing file returns null, which sends
     * prepareUri on to the download.
     */
    private Uri getFileUri(File file) {
        if (file.exists()) {
            AndroidMediaUtils mediaUtils = new AndroidMediaUtils(this);
            return mediaUtils.getUriFromFileProvider(file);
        }
        return null;
    }

    private GetContentFromThumbnailsGridView setupGalleryTab(String mediaType) {
        GetContentFromThumbnailsGridView fragment = new GalleryFragment();
        configureTabFragment(fragment, mediaType);
        return fragment;
    }

    private GetContentFromThumbnailsGridView setupDocsTab() {
        GetContentFromThumbnailsGridView fragment = new DocsFragment();
        configureTabFragment(fragment, null);
        return fragment;
    }

    /**
     * Applies the request to a new fragment. The single-select flag follows EXTRA_ALLOW_MULTIPLE,
     * and the multi-select and cast menus are hidden. In single-select mode a tap immediately
     * prepares that one item.
     */
    private void configureTabFragment(final GetContentFromThumbnailsGridView fragment, String filterForMediaType) {
        final RefreshablePlugin refreshablePlugin = fragment.getRefreshablePlugin();
        fragment.setIsSingleItemSelected(!isMultiSelectRequested());

        fragment.setMultiSelectMenuVisibility(false);
        fragment.setMenuCastVisibility(false);

        if (!isMultiSelectRequested()) {
            fragment.setOnItemSelectedListener((Long itemId) -> {
                Tuple item = MediaMetadataUtils.retrieveItemTuple(itemId, refreshablePlugin.getMetadataTable());
                prepareItemsContent(Arrays.asList(new TupleAndPlugin().withTuple(item).andPlugin(refreshablePlugin)));
            });
        }

        Bundle extras = new Bundle();
        extras.putBoolean("EXTRA_FILTER_BY_LOCAL_ONLY", true);
        // This second put replaces the first, so the fragment receives the value of
        // EXTRA_LOCAL_ONLY.
        extras.putBoolean("EXTRA_FILTER_BY_LOCAL_ONLY", isLocalOnlyRequested());
        if (filterForMediaType != null) {
            extras.putString("EXTRA_FILTER_BY_MEDIA_TYPE", filterForMediaType);
        }
        fragment.setArguments(extras);
        // Registered under its plugin id so that Done and the title count can reach this
        // fragment's controller.
        mFragments.put(refreshablePlugin.getId(), fragment);
    }

    private Localization getLocalization() {
        return Controller.getInstance().getLocalization();
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.GET_CONTENT_FROM_SCREEN_ID;
    }

    /**
     * Sums the selections of all registered fragments. With 2 selected in the gallery and 1 in
     * docs, the result is 3; the controllers' action bar title uses it.
     */
    public int getTotalSelectedItemsCount() {
        int total = 0;
        for(GetContentFromThumbnailsGridView thumbsView : mFragments.values()) {
            total += thumbsView.getController().getSelectedItemsCount();
        }
        return total;
    }

    /**
     * Gallery page: bound to the GALLERY_ID plugin and drawn as a grid.
     */
    public static class GalleryFragment extends GetContentFromThumbnailsGridView {

        public GalleryFragment() {
            setRefreshablePlugin(RefreshablePluginManager.GALLERY_ID);
        }

        @Override
        public ThumbnailsGridView.LayoutType getLayoutType() {
            return ThumbnailsGridView.LayoutType.Grid;
        }
    }

    /**
     * Docs page: bound to the FILES_ID plugin and drawn as a list.
     */
    public static class DocsFragment extends GetContentFromThumbnailsGridView {

        public DocsFragment() {
            setRefreshablePlugin(RefreshablePluginManager.FILES_ID);
        }

        @Override
        public ThumbnailsGridView.LayoutType getLayoutType() {
            return ThumbnailsGridView.LayoutType.List;
        }
    }

    /**
     * Base fragment for both pages. It adds the search menu, holds the optional item-selected
     * listener and supplies the controller that routes taps.
     */
    public static class GetContentFromThumbnailsGridView extends AndroidChronologicalSourceView {

        private OnItemSelectedListener onItemSelectedListener;

        public GetContentFromThumbnailsGridView() {
            // Without this, onCreateOptionsMenu would not be called and the search bar would never
            // be set up.
            setHasOptionsMenu(true);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            super.onCreateOptionsMenu(menu, inflater);

            // Inflate the menu; this adds items to the action bar if it is present.
            inflater.inflate(R.menu.menu_get_content_from_fragment, menu);

            MenuItem searchMenuItem = menu.findItem(R.id.menuid_search);
            // The search item may be absent from the inflated menu; the bar is then left
            // unconfigured.
            if(searchMenuItem != null) {
                setupSearchBar((SearchView)MenuItemCompat.getActionView(searchMenuItem));
            }
        }

        public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
            this.onItemSelectedListener = onItemSelectedListener;
        }

        public OnItemSelectedListener getOnItemSelectedListener() {
            return onItemSelectedListener;
        }

        @Override
        protected FullSourceViewController createController() {
            return new GetContentFromThumbnailsGridViewController(this, Controller.getInstance());
        }

        /**
         * Three cases, checked in order: an active search filter shows the search empty view, a
         * refresh in progress shows the loading view, and otherwise the plain empty view is shown
         * and tagged as the normal one.
         */
        @Override
        protected void inflateEmptyView(ViewGroup parent) {
            if (this.getController().isFilteredBySearch()) {
                inflateSearchEmptyView(parent);

            } else if (controller.getRefreshTrigger().isRefreshInProgress()) {
                String loadingString = localization.getLanguage("loading_string");
                int imageResourceId = getDefaultResourceId();
                inflateLoadingEmptyView(loadingString, imageResourceId, parent);

            } else {
                String emptyMsg = getEmptyViewTitle();
                inflateSimpleEmptyView(emptyMsg, "", getDefaultResourceId(), parent);
                parent.setTag(NORMAL_EMPTY_VIEW_TAG);
            }
        }

        private String getEmptyViewTitle() {
            return localization.getLanguageWithSource("get_content_empty_page", refreshablePlugin.getTag());
        }

        private void setupSearchBar(SearchView searchView) {
            if(searchView != null) {

                // The ${SOURCE} placeholder in the hint becomes the plugin label passed through
                // capitalizeFirsts.
                searchView.setQueryHint(Controller.getInstance().getLocalization()
                    .getLanguage("search_hint").replace("${SOURCE}",
                        StringUtil.capitalizeFirsts(refreshablePlugin.getLabel())));

                searchView.setOnQueryTextListener(
                    new DelayedOnQueryTextListener(new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextChange(final String query) {
                            Activity activity = getContainerActivity();
                            if(activity != null) {
                                // runOnUiThread makes the filter run on the UI thread whichever
                                // thread calls back. A detached fragment (null activity) or a null
                                // controller skips the filter.
                                activity.runOnUiThread(() -> {
                                    if(getController() != null) {
                                        getController().filter(query);
                                    }
                                });
                            }
                            return true;
                        }
                        @Override
                        public boolean onQueryTextSubmit(String query) {
                            // Returning false leaves submit handling to the SearchView itself.
                            return false;
                        }
                    }));
            }
        }
    }

    /**
     * Controller for the picker pages. It invokes the fragment's listener on each tap and titles
     * the action bar with the selection count of the whole screen.
     */
    public static class GetContentFromThumbnailsGridViewController extends AndroidChronologicalFullViewController {

        private final GetContentFromThumbnailsGridView getContentFromThumbnailsGridView;

        public GetContentFromThumbnailsGridViewController(FullSourceView view, Controller controller) {
            super(view, controller);
            // The cast requires the view to be a GetContentFromThumbnailsGridView, which
            // createController in that class provides.
            this.getContentFromThumbnailsGridView = (GetContentFromThumbnailsGridView)view;
        }

        @Override
        public void onThumbnailClicked(ThumbnailView thumbnailView) {
            // The listener is set only in single-select mode, where this tap starts preparing the
            // result.
            if (getContentFromThumbnailsGridView.getOnItemSelectedListener() != null) {
                getContentFromThumbnailsGridView.getOnItemSelectedListener().onItemSelected(thumbnailView.getItemId());
            }

            // A tap on an unselected thumbnail is routed to the long-click handler; a tap on a
            // selected one goes to the default click handling.
            if (!isItemSelected(thumbnailView.getItemId())) {
                onThumbnailLongClicked(thumbnailView);
            } else {
                super.onThumbnailClicked(thumbnailView);
            }
        }

        /**
         * Invalidating the options menu makes the activity rebuild its menu, including the Done
         * item, for the new mode.
         */
        @Override
        protected void onEnterMultiSelectMode() {
            ((Fragment)view).getActivity().supportInvalidateOptionsMenu();
        }

        @Override
        protected void onExitMultiSelectMode() {
            super.onExitMultiSelectMode();
            ((Fragment)view).getActivity().supportInvalidateOptionsMenu();
        }

        @Override
        protected String computeActionBarTitle() {
            // The cast requires the hosting activity to be this screen, since the count spans
            // every fragment.
            AndroidGetContentFromScreen screen = (AndroidGetContentFromScreen)getContentFromThumbnailsGridView.getContainerActivity();
            int selectedCout = screen.getTotalSelectedItemsCount();
            String title = "";
            // With 3 items selected in total, ${N} becomes "3" and that title wins. With none
            // selected, the title is the single or plural "select" text, chosen by the
            // single-select flag.
            String selectItemTitle    = isSingleItemSelected ? localization.getLanguage("actionbar_select_item")  : localization.getLanguage("actionbar_select_items");
            String selectedItemsTitle = StringUtil.replaceAll(localization.getLanguage("actionbar_items_selected"), "${N}", Integer.toString(selectedCout));
            if (selectedCout > 0) {
                title = selectedItemsTitle;
            } else {
                title = selectItemTitle;
            }
            return title;
        }
    }

    private interface OnItemSelectedListener {
        void onItemSelected(Long itemId);
    }

    /**
     * Holds a metadata tuple together with the plugin it came from, built through chained
     * withTuple and andPlugin calls.
     */
    private static class TupleAndPlugin {
        RefreshablePlugin plugin;
        Tuple tuple;

        TupleAndPlugin withTuple(Tuple t) {
            tuple = t;
            return this;
        }
        TupleAndPlugin andPlugin(RefreshablePlugin p) {
            plugin = p;
            return this;
        }
    }
}
