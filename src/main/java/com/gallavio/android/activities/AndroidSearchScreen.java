/*
 * Stacks two frame containers, results underneath and suggestions on top, and shows only one of
 * them at a time. onCreate creates SearchScreenController for the plugin id from the intent,
 * places the suggestion fragment, calls init, then shows the suggestion page. The SearchScreen
 * methods let the controller set the hint, the result widget, the filter controller and the
 * visible page. Text from the action-bar SearchView goes to handleSearchStringChanged on every
 * change and on submit.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.gallavio.android.fragments.SearchSuggestionFragment;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FilterController;
import com.gallavio.client.controller.SearchScreenController;
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.SearchScreen;
import com.gallavio.client.ui.Widget;
import com.gallavio.util.Log;
import com.jazz.androidsync.R;

import java.util.HashMap;

/**
 * The search page of a source (REFRESHABLE_PLUGIN_ID_PARAM): while the query is empty it shows the
 * suggestions (people, places, scenes, sources, types); typing filters the source's grid by name.
 */
public class AndroidSearchScreen extends BasicFragmentBackActivity implements SearchScreen {

    private static final String TAG_LOG = AndroidSearchScreen.class.getSimpleName();

    private static final String SUGGESTION_FRAGMENT_TAG = "SearchSuggestions";
    private static final String RESULT_FRAGMENT_TAG = "SearchResults";

    private SearchScreenController screenController;
    private FrameLayout suggestionContainer;
    private FrameLayout resultContainer;
    private String searchHint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The pages are built again from the intent rather than restored
        super.onCreate(null);
        // Falls back to the gallery plugin when the intent carries no id.
        int pluginId = getIntent().getIntExtra(DisplayManager.REFRESHABLE_PLUGIN_ID_PARAM, RefreshablePluginManager.GALLERY_ID);

        FrameLayout root = new FrameLayout(this);
        resultContainer = new FrameLayout(this);
        resultContainer.setId(R.id.preview_fragment_container);
        suggestionContainer = new FrameLayout(this);
        suggestionContainer.setId(R.id.common_fragmentcontainer);
        root.addView(resultContainer);
        // Added last, so it is drawn above the results; showSuggestionPage hides the other
        // container, so only one is ever visible.
        root.addView(suggestionContainer);
        setContentView(root);

        screenController = new SearchScreenController(this, pluginId);
        Fragment suggestions = new SearchSuggestionFragment();
        // All intent extras are copied into the fragment's arguments, then the plugin id is
        // written explicitly, so the fragment also gets the default gallery id.
        Bundle args = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
        args.putInt(DisplayManager.REFRESHABLE_PLUGIN_ID_PARAM, pluginId);
        suggestions.setArguments(args);
        // replace leaves this fragment as the only one in the container.
        getSupportFragmentManager().beginTransaction()
                .replace(suggestionContainer.getId(), suggestions, SUGGESTION_FRAGMENT_TAG)
                .commit();

        // showSuggestionPage(true) runs after init, so the screen always opens on suggestions
        // whatever init changed.
        screenController.init();
        showSuggestionPage(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Uses the hint stored by setSearchHint; it serves both as the item title and as the query
        // hint.
        MenuItem searchItem = menu.add(searchHint);
        SearchView searchView = new SearchView(this);
        searchView.setQueryHint(searchHint);
        // Not iconified: the field opens expanded instead of as an icon.
        searchView.setIconified(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A submit sends the same text as typing does; clearFocus then takes focus away
                // from the field.
                screenController.handleSearchStringChanged(query);
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every change goes to the controller, including clearing the field to empty.
                screenController.handleSearchStringChanged(newText);
                return true;
            }
        });
        searchItem.setActionView(searchView);
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void reportNewState(SearchScreenController.SearchScreenState state) {
        Log.debug(TAG_LOG, "Search state " + state);
    }

    @Override
    public void reportNewSearchQuery(String query, String sourceName) {
        // The source name is reported as ITEM and the query as TEXT, under the localized generic
        // search tag.
        HashMap<String, String> params = new HashMap<>();
        params.put(MonitorReporterUtils.Extra.ITEM.toString(), sourceName);
        params.put(MonitorReporterUtils.Extra.TEXT.toString(), query);
        Controller.getInstance().getDisplayManager().reportToMonitor(
                Controller.getInstance().getLocalization().getLanguage("monitor_tag_generic_actions_search"), params);
    }

    @Override
    public void showSuggestionPage(boolean show) {
        suggestionContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        resultContainer.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setFilterController(FilterController filterController) {
        screenController.setFilterController(filterController);
    }

    /**
     * The source's grid, filtered by the query in all the fields it can be searched by.
     */
    @Override
    public void setResultWidget(Widget widget) {
        Bundle arguments = new Bundle();
        arguments.putString(AndroidThumbnailsGridView.EXTRA_FILTER_FROM_SEARCH, "ALL");
        ((Fragment) widget).setArguments(arguments);
        // The widget must be a Fragment or the casts fail; its arguments are replaced by this
        // bundle, and a later widget replaces the earlier one in the container.
        getSupportFragmentManager().beginTransaction()
                .replace(resultContainer.getId(), (Fragment) widget, RESULT_FRAGMENT_TAG)
                .commit();
    }

    @Override
    public void setSearchHint(String hint) {
        // Kept for onCreateOptionsMenu, which reads it whenever the menu is built.
        searchHint = hint;
        setTitle(hint);
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SEARCH_SCREEN_ID;
    }
}
