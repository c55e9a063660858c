/*
 * Activity where the user picks a new profile picture from the device gallery. onCreate gets the
 * localization, controller and gallery refreshable plugin from AppInitializer and sets the title.
 * It then installs a one-page ViewPager whose adapter builds a single-selection grid gallery
 * filtered to pictures. The options menu adds a search view whose text changes filter that grid
 * through its controller, and any earlier filter is put back into it. The grid fragment is stored
 * in a field by the adapter, so search setup and filtering rely on that page having been built
 * first.
 */
package com.gallavio.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.AndroidThumbnailsGridView;
import com.gallavio.android.activities.ScreenBasicFragmentActivity;
import com.gallavio.android.activities.view.DelayedOnQueryTextListener;
import com.gallavio.android.cast.MenuCastController;
import com.gallavio.android.source.media.gallery.GalleryChronologicalView;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.Widget;
import com.gallavio.util.StringUtil;
import com.jazz.androidsync.R;

/**
 * Screen for the edit profile picture feature
 */
public class AndroidEditPictureAccountScreen extends ScreenBasicFragmentActivity implements Screen {

    /**
     * Basic Grid Gallery fragment. To make the fragment work you need to define
     * the EXTRA_FILTER_BY_MEDIA_TYPE argument when creating the fragment.
     */
    public static class GridGalleryFragment extends GalleryChronologicalView {

        /**
         * #override {@link GalleryChronologicalView#getLayoutType()}
         *
         * @return ThumbnailsGridView.LayoutType Grid layout always in this screen
         */
        @Override
        public ThumbnailsGridView.LayoutType getLayoutType() {
            // Forces the grid layout whatever the base gallery view would otherwise pick.
            return ThumbnailsGridView.LayoutType.Grid;
        }
    }

    /**
     * The adapter that will provide
     * fragments for this screen.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;

    /**
     * Set by the pager adapter when it builds page 0; stays null until then and whenever the
     * gallery plugin is missing.
     */
    private AndroidThumbnailsGridView thumbnailGridView;

    private Controller globalController;
    private AppInitializer appInitializer;
    /**
     * Gallery plugin; whether it exists decides if page 0 is built, and its label fills the search
     * hint.
     */
    private RefreshablePlugin refreshablePlugin;
    private Localization localization;
    private Widget syncSourceWidget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of the saved state keeps fragments from being restored, so the
        // pager adapter builds page 0 again and thumbnailGridView is set afresh.
        super.onCreate(null);
        setContentView(R.layout.actaccountsettingseditpicture);

        //
        // Obtain objects
        //
        appInitializer = AppInitializer.i(this);
        localization = appInitializer.getLocalization();
        globalController = appInitializer.getController();

        refreshablePlugin = globalController
                    .getRefreshablePluginManager()
                    .getRefreshablePlugin(RefreshablePluginManager.GALLERY_ID);

        //
        // Set the title in the action bar
        //
        ActionBar actionBarCompat = getSupportActionBar();
        // Enables the up arrow; its press arrives as android.R.id.home and is handled as back in
        // onOptionsItemSelected.
        if (actionBarCompat != null) {
            actionBarCompat.setDisplayHomeAsUpEnabled(true);
            actionBarCompat.setHomeButtonEnabled(true);
        }
        setTitle(localization.getLanguage("accountsettings_edit_picture_title"));

        // Create the adapter that will return a fragment for each of the
        // sections of the app.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.view_pager_profile_pic_gallery);
        mViewPager.setAdapter(mSectionsPagerAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_edit_picture_account, menu);

        // remove the cast menu item
        MenuCastController.removeCastMenuItem(menu);

        // always have a search menu
        MenuItem searchItem = menu.findItem(R.id.menuid_search);
        // If the menu resource has no search item, no search bar is set up and the grid is never
        // filtered.
        if (searchItem != null) {
            setupSearchBar((SearchView) MenuItemCompat.getActionView(searchItem));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow behaves like the back key instead of navigating to a parent activity.
        if (id == android.R.id.home) {
            this.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);

    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    //
                    // Obtain the widget associated with the content of the screen
                    //
                    if (refreshablePlugin != null) {
                        // Page 0 is built only when the gallery plugin exists; otherwise, and for
                        // any other position, getItem returns null.
                        syncSourceWidget = new GridGalleryFragment();
                        thumbnailGridView = (AndroidThumbnailsGridView) syncSourceWidget;
                        // Single selection with the multi-select and cast menus hidden fits
                        // picking exactly one profile picture.
                        thumbnailGridView.setIsSingleItemSelected(true);
                        thumbnailGridView.setMultiSelectMenuVisibility(false);
                        thumbnailGridView.setMenuCastVisibility(false);
                        Bundle bundle = new Bundle();
                        // The argument GridGalleryFragment requires; the value "picture" limits
                        // the grid to pictures.
                        bundle.putString("EXTRA_FILTER_BY_MEDIA_TYPE", "picture");

                        thumbnailGridView.setArguments(bundle);
                        return thumbnailGridView;
                    }
            }
            return null;
        }

        @Override
        public int getCount() {
            // A single page, so the pager only ever asks getItem for position 0.
            return 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.ACCOUNT_SETTINGS_SCREEN_EDIT_PICTURE_ID;
    }

    /**
     * Query changes pass through DelayedOnQueryTextListener before reaching onQueryTextChange,
     * which filters the grid.
     */
    private final DelayedOnQueryTextListener onQueryTextListener = new DelayedOnQueryTextListener(
            new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filtering runs on the UI thread whichever thread delivers the callback; the
                // controller is read again there, so a missing grid or controller skips the
                // filter.
                runOnUiThread(() -> {
                        if (getThumbnailGridViewController() != null) {
                            getThumbnailGridViewController().filter(newText);
                        }
                });

                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String text) {
                // Returning false leaves submit to the SearchView's default handling.
                return false;
            }
        });

    private void setupSearchBar(SearchView searchView) {

        // An existing non-empty search filter is put back into the field without submitting it,
        // and focus is cleared so the restored field is not left focused.
        ThumbnailsGridViewController controller = thumbnailGridView.getController();
        // Restore the search filter if present
        if (controller != null && controller.isFilteredBySearch()) {
            String filter = controller.getSearchFilter();
            if (StringUtil.isNotNullNorEmpty(filter)) {
                searchView.setQuery(filter, false);
                searchView.clearFocus();
            }
        }

        if (searchView != null) {
            String lang = localization.getLanguage("search_hint");
            // The ${SOURCE} placeholder in the localized hint is replaced with the gallery
            // plugin's label after StringUtil.capitalizeFirsts.
            lang = lang.replace("${SOURCE}", StringUtil.capitalizeFirsts(refreshablePlugin.getLabel()));
            searchView.setQueryHint(lang);
            searchView.setOnQueryTextListener(onQueryTextListener);
        }
    }

    public ThumbnailsGridViewController getThumbnailGridViewController() {
        // Null until the pager has built the grid page.
        if (thumbnailGridView == null) return null;
        return thumbnailGridView.getController();
    }
}
