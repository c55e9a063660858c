/*
 * Base class for a view filter. It holds a filter value of the generic type plus a controller,
 * main controller, plugin and customization, each set through setters that return the filter for
 * chaining. Subclasses supply the filter id, titles, view tag and resource. The defaults here are
 * ID.NONE, empty strings, a per-instance tag object and resource 0. Equality compares only filter
 * ids, which lets ViewFilterManager keep at most one filter per id.
 */
package com.gallavio.client.source.filters;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePlugin;

public abstract class ViewFilter<FilterType> {

    public enum ID {NONE, LABEL, DEVICE, FOLDER, FOLDER_TREE, SERVICE, SHARED, FILE_EXTENSION, FAVORITE, MEDIA_TYPE, ARTISTS, LOCAL_ONLY, DATE_RANGE, ALREADY_UPLOADED}
    protected FullSourceViewController controller;
    protected Controller mainController;
    protected Customization customization;
    /**
     * A new Object per instance, so the default view tags of two filters are never equal.
     */
    protected Object EMPTY_VIEW_TAG = new Object();
    protected FilterType filter;
    /**
     * Changed only through setActive. ViewFilterManager reads it to find the active filter and to
     * reset all filters.
     */
    private boolean mIsActive;
    protected RefreshablePlugin plugin;


    public ViewFilter(FilterType filter) {
        this.filter = filter;
    }

    public void updateFilter(FilterType updatedFilter) {
        this.filter = updatedFilter;
    }

    public ViewFilter setController(FullSourceViewController controller) {
        this.controller = controller;
        return this;
    }

    public ViewFilter setMainController(Controller mainController) {
        this.mainController = mainController;
        return this;
    }

    public ViewFilter setPlugin(RefreshablePlugin plugin) {
        this.plugin = plugin;
        return this;
    }

    public ViewFilter setCustomization(Customization customization) {
        this.customization = customization;
        return this;
    }

    public String getTitle(Localization localization) {
        return "";
    }

    public String getDescription(Localization localization) {
        return "";
    }

    public String getActionBarTitle(Localization localization) {
        return "";
    }

    public FilterType getFilter() {
        return filter;
    }

    public Object getViewTag() {
        return EMPTY_VIEW_TAG;
    }

    /**
     * Resolves through getResourceById(getFilterId()), so a subclass can override either step.
     */
    public int getResource() {
        return getResourceById(getFilterId());
    }

    public ID getFilterId() {
        return ID.NONE;
    }

    protected int getResourceById(ID id) {
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        // Filters of different subclasses that report the same id are equal, and the wrapped
        // filter values are not compared.
        if (!(other instanceof ViewFilter)){
            return false;
        }

        ViewFilter otherFilter = (ViewFilter) other;
        if (this == other || (getFilterId() == otherFilter.getFilterId())) {
            return true;
        }
        return false;
    }

    public boolean isActive () {
        return mIsActive;
    }

    public void setActive (boolean isActive) {
        mIsActive = isActive;
    }
}
