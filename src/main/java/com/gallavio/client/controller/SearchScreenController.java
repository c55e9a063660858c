/*
 * Drives a search screen for one refreshable plugin: it sets the hint text, places the plugin's
 * detailed widget as the result view and switches between a suggestion page and a results page as
 * the query changes. init must run first: it builds the widget and its grid controller, then hands
 * that controller to the screen, and sets the starting state. Typed text arrives through
 * handleSearchStringChanged, which filters first and then updates the page state.
 */
package com.gallavio.client.controller;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.ui.SearchScreen;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.Widget;

public class SearchScreenController {

    public enum SearchScreenState {
        SUGGESTION_PAGE, IN_SEARCH_PAGE
    }

    /**
     * Set only from outside through setFilterController; while it is null, typing changes the page
     * state but filters nothing and reports no query.
     */
    private FilterController filterController;

    private SearchScreenState state;

    private ThumbnailsGridViewController thumbnailsGridViewController;

    private SearchScreen searchScreen;

    private final RefreshablePlugin refreshablePlugin;


    public SearchScreenController(SearchScreen searchScreen, int refreshablePluginId) {
        this.searchScreen = searchScreen;
        this.refreshablePlugin = Controller.getInstance().getRefreshablePluginManager().getRefreshablePlugin(refreshablePluginId);
    }

    /**
     * addSourceView must come before setupFilterController, which passes the grid controller it
     * creates. The initial state is assigned directly, so applyNewState is not called and the
     * screen gets no report for it.
     */
    public void init() {
        updateSearchScreenHint();

        addSourceView();

        setupFilterController();

        state = SearchScreenState.SUGGESTION_PAGE;
    }

    /**
     * Switch to a different screen state.
     * @param newState The new screen state to apply.
     */
    private void updateState(SearchScreenState newState) {
        // Repeated values are ignored, so typing more characters into a non-empty query does not
        // redraw the page.
        if (state != newState) {
            state = newState;
            applyNewState(state);
        }
    }

    /**
     * Update UI to reflects current state.
     * @param state Current screen state.
     */
    private void applyNewState(SearchScreenState state) {
        searchScreen.reportNewState(state);
        switch(state) {
            case IN_SEARCH_PAGE:
                searchScreen.showSuggestionPage(false);
                break;
            case SUGGESTION_PAGE:
                searchScreen.showSuggestionPage(true);
                break;
            default:
                break;
        }
    }

    private void setupFilterController() {
        searchScreen.setFilterController(thumbnailsGridViewController);
    }

    private void addSourceView() {
        Widget widget = this.getRefreshablePlugin().createSourceDetailedWidget();
        searchScreen.setResultWidget(widget);
        // The plugin's widget must be a ThumbnailsGridView, otherwise this cast throws.
        this.thumbnailsGridViewController = ((ThumbnailsGridView) widget).getController();
    }

    /**
     * Update the search screen hint with refreshable plugin name
     */
    private void updateSearchScreenHint() {
        String screenTitle = Controller.getInstance().getLocalization().getLanguage("search_hint");
        // Every "${SOURCE}" in the localized hint is replaced with the plugin label.
        screenTitle = screenTitle.replace("${SOURCE}", getRefreshablePlugin().getLabel());
        searchScreen.setSearchHint(screenTitle);
    }

    public RefreshablePlugin getRefreshablePlugin() {
        return refreshablePlugin;
    }

    public void handleSearchStringChanged(String searchString) {
        updateFilter(searchString);
        updateSuggestionPage(searchString);
    }

    private void updateSuggestionPage(String searchString) {
        // Only the exact empty string returns to the suggestion page; "a" or even " " switches to
        // the results page.
        updateState("".equals(searchString) ? SearchScreenState.SUGGESTION_PAGE : SearchScreenState.IN_SEARCH_PAGE);
    }

    private void updateFilter(String s) {
        if (filterController != null) {
            filterController.filter(s);
            searchScreen.reportNewSearchQuery(s, Controller.getInstance().getLocalization().getLanguageWithSource("monitor_tag_name", this.refreshablePlugin.getTag()));
        }
    }

    public void setFilterController(FilterController filterController) {
        this.filterController = filterController;
    }

}
