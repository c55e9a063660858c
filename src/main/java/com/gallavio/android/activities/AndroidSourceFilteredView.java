package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.gallavio.android.ActivityResultUtils;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SourceFilteredViewController;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.Label;
import com.gallavio.client.ui.SourceFilteredView;
import com.gallavio.client.ui.view.FullSourceView;
import com.gallavio.util.Log;
import com.jazz.androidsync.R;

import java.io.File;
import java.io.Serializable;

/**
 * Shows the full view of one source with filters applied from the start. The launching intent
 * carries the source id under {@link SourceFilteredView#REFRSHABLE_PLUGIN_ID} and each filter
 * under its key (device, service, label, artist, ...); they are handed to the full view as its
 * EXTRA_FILTER_BY_* arguments.
 */
public class AndroidSourceFilteredView extends ScreenBasicFragmentActivity implements SourceFilteredView {

    private static final String TAG_LOG = AndroidSourceFilteredView.class.getSimpleName();

    /**
     * Pairs of intent extra and full view argument, in the order the filters are handed on.
     */
    private static final String[][] FILTER_EXTRAS = {
            {LABEL_FILTER, AndroidFullSourceView.EXTRA_FILTER_BY_LABEL},
            {DEVICE_FILTER, AndroidFullSourceView.EXTRA_FILTER_BY_DEVICE},
            {SERVICE_FILTER, AndroidFullSourceView.EXTRA_FILTER_BY_SERVICE},
            {MEDIA_TYPE_FILTER, AndroidFullSourceView.EXTRA_FILTER_BY_MEDIA_TYPE},
            {EXTENSION_FILTER, AndroidFullSourceView.FILTER_BY_EXTENSION},
            {FAVORITE_FILTER, AndroidFullSourceView.EXTRA_FILTER_BY_FAVORITE},
            {SHARED_FILTER, AndroidFullSourceView.EXTRA_FILTER_BY_SHARED},
            {ARTIST_FILTER, AndroidFullSourceView.EXTRA_FILTER_BY_ARTIST},
            {DATE_RANGE_FILTER, AndroidFullSourceView.EXTRA_FILTER_BY_DATERANGE}
    };

    protected Controller controller;
    protected RefreshablePlugin refreshablePlugin;
    /**
     * Id of the label the items are filtered by, null without a label filter.
     */
    protected Long labelFilter;

    private SourceFilteredViewController viewController;
    private FullSourceView fullSourceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        controller = AppInitializer.i(this).getController();
        Bundle extras = getIntent().getExtras();
        int refreshablePluginId = extras.getInt(REFRSHABLE_PLUGIN_ID);
        refreshablePlugin = controller.getRefreshablePluginManager().getRefreshablePlugin(refreshablePluginId);
        if (extras.containsKey(LABEL_FILTER)) {
            labelFilter = extras.getLong(LABEL_FILTER);
        }

        setContentView(getSourceFilteredViewResorce());
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        viewController = createViewController();

        ((ViewPager) findViewById(R.id.actsourcefiltered_view_pager))
                .setAdapter(new SourceViewPagerAdapter(getSupportFragmentManager(), createFilterArguments(extras)));
    }

    /**
     * Turns the filter extras of the intent into the arguments of the full view.
     */
    private Bundle createFilterArguments(Bundle extras) {
        Bundle arguments = new Bundle();
        for (String[] filterExtra : FILTER_EXTRAS) {
            Object value = extras.get(filterExtra[0]);
            if (value instanceof Long) {
                arguments.putLong(filterExtra[1], (Long) value);
            } else if (value instanceof Integer) {
                arguments.putLong(filterExtra[1], (Integer) value);
            } else if (value instanceof String) {
                arguments.putString(filterExtra[1], (String) value);
            } else if (value instanceof Boolean) {
                arguments.putBoolean(filterExtra[1], (Boolean) value);
            } else if (value instanceof Serializable) {
                arguments.putSerializable(filterExtra[1], (Serializable) value);
            }
        }
        return arguments;
    }

    protected SourceFilteredViewController createViewController() {
        return new SourceFilteredViewController(controller, this, refreshablePlugin);
    }

    protected SourceFilteredViewController getViewController() {
        return viewController;
    }

    protected int getSourceFilteredViewResorce() {
        return R.layout.actsourcefilteredview;
    }

    /**
     * The label the items are filtered by, or null.
     */
    public Label getLabelFilter() {
        if (labelFilter == null) {
            return null;
        }
        return controller.getLabels().getLabel(labelFilter.longValue());
    }

    protected boolean hasNetwork() {
        return Controller.getInstance().getDisplayManager().isConnectionAvailableOrDisplayMessage(
                this, Controller.getInstance().getLocalization().getLanguage("no_connection_toast"));
    }

    @Override
    public FullSourceView getCurrentFullSourceVIew() {
        return fullSourceView;
    }

    @Override
    public void reloadOptionsMenu() {
        invalidateOptionsMenu();
    }

    @Override
    public void onAllItemsRemovedFromArtist() {
        Log.info(TAG_LOG, "No more items for the artist, closing the view");
        controller.getDisplayManager().hideScreen(this);
    }

    @Override
    public void onAllItemsRemovedFromLabel() {
        Log.info(TAG_LOG, "No more items in the label, closing the view");
        controller.getDisplayManager().hideScreen(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The full view goes back out of multiselect or search first
            if (fullSourceView == null || !fullSourceView.onBackPressed()) {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The folder picked in the save-to screen opened by the full view, or the album picked for its selection.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ActivityResultUtils.onLabelPickerResult(requestCode, resultCode, data, this, controller);
        if (requestCode == Controller.ScreenID.SAVE_TO_SCREEN_ID.ordinal() && resultCode == Activity.RESULT_OK
                && data != null && fullSourceView != null) {
            String path = data.getStringExtra(AndroidSaveToScreen.RESULT_OUTPUT_DIRECTORY);
            boolean bws = data.getBooleanExtra(AndroidSaveToScreen.PARAM_BWS_FORCED, false);
            if (path != null) {
                fullSourceView.getController().getSaveToResultReceiver().receiveSaveToResult(new File(path), this, bws);
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (fullSourceView != null && fullSourceView.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (viewController != null) {
            viewController.onDestroy();
        }
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SOURCE_FILTERED_VIEW_SCREEN_ID;
    }

    /**
     * One page: the full view of the source, created by its plugin.
     */
    private class SourceViewPagerAdapter extends FragmentPagerAdapter {

        private final Bundle arguments;

        SourceViewPagerAdapter(FragmentManager fm, Bundle arguments) {
            super(fm);
            this.arguments = arguments;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = (Fragment) refreshablePlugin.createSourceDetailedWidget();
            fragment.setArguments(arguments);
            fullSourceView = (FullSourceView) fragment;
            return fragment;
        }

        @Override
        public Object instantiateItem(android.view.ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            // After a restore the fragment manager hands back the existing page
            fullSourceView = (FullSourceView) item;
            return item;
        }

        @Override
        public int getCount() {
            return 1;
        }
    }
}
