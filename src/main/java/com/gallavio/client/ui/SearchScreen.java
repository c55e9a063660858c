package com.gallavio.client.ui;

import com.gallavio.client.controller.SearchScreenController;
import com.gallavio.client.controller.FilterController;

public interface SearchScreen extends Screen {

    void reportNewState(SearchScreenController.SearchScreenState state);

    /**
     * Reports a search query to the monitor, tagged with the searched source's name.
     */
    void reportNewSearchQuery(String query, String sourceName);

    void showSuggestionPage(boolean show);

    void setFilterController(FilterController filterController);

    void setResultWidget(Widget widget);

    void setSearchHint(String hint);
}
