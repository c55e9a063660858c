package com.gallavio.android.controller;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v4.app.Fragment;

import com.gallavio.android.activities.AndroidFamilyView;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyViewController;
import com.gallavio.client.controller.QueryResultProvider;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.family.FamilyItemsMetadata;
import com.gallavio.client.source.family.FamilyMembers;
import com.gallavio.client.source.family.FamilyOrderedView;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.platform.storage.CursorQueryResult;
import com.gallavio.storage.QueryResult;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Controller of a family hub tab: the family items of the given media types (all of them when none
 * is given), last posted first, filtered by the searched text.
 */
public class AndroidFamilyViewController extends FamilyViewController {

    private static final String TAG_LOG = AndroidFamilyViewController.class.getSimpleName();

    private final String[] mediaTypes;

    private Cursor metadata;

    public AndroidFamilyViewController(ThumbnailsGridView view, Controller controller, String... mediaTypes) {
        super(view, controller);
        this.mediaTypes = mediaTypes;
    }

    @Override
    protected QueryResultProvider getQueryResultProvider() {
        return new MediaTypesFamilyQueryResultProvider(mediaTypes);
    }

    /**
     * Reads the items again and gives them to the view.
     */
    @Override
    public void reloadDataSetAndUpdateView() {
        registerBusListenerIfNeeded();
        metadata = computeMetadata();
        updateView();
    }

    /**
     * All the columns of the family metadata table, in its order (the adapters read the rows by
     * the table schema), with the key first as "_id".
     */
    private Cursor computeMetadata() {
        String[] projection = getFamilyMetadataTable().getSchema().getColsName().clone();
        projection[0] = "_id";
        QueryResult result = new FamilyOrderedView(new FamilyItemsMetadata(), new FamilyMembers(), mediaTypes)
                .getItems(projection, getSearchFilter());
        if (result == null) {
            return null;
        }
        return ((CursorQueryResult) result).getCursor();
    }

    @Override
    protected void updateView() {
        // The view may be gone (screen in the background): updates to a missing view are ignored
        if (view != null) {
            ((AndroidFamilyView) view).updateMetadata(metadata);
        }
        updateActionBarTitle();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterBusListener();
    }

    /**
     * The family tabs have no media type, service or search-by filters.
     */
    @Override
    public String getMediaTypeFilter() {
        return null;
    }

    @Override
    public List<String> filtersAvailable(Service service) {
        return new ArrayList<String>();
    }

    @Override
    public List<String> getLocalizedFilters(Service service) {
        return new ArrayList<String>();
    }

    @Override
    public Service getServiceFilter() {
        return null;
    }

    /**
     * In multi-select the title counts the selected items; otherwise the host screen keeps its own
     * title.
     */
    @Override
    public void updateActionBarTitle() {
        if (view == null || !isMultiSelectEnabled()) {
            return;
        }
        AppCompatActivity activity = (AppCompatActivity) ((Fragment) view).getActivity();
        if (activity == null) {
            Log.info(TAG_LOG, "No AppCompatActivity: updateActionBarTitle aborted");
            return;
        }
        view.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                ActionBar bar = activity.getSupportActionBar();
                if (bar == null) {
                    return;
                }
                int count = getSelectedItemsCount();
                if (count > 0) {
                    bar.setTitle(StringUtil.replaceAll(localization.getLanguage("actionbar_items_selected"),
                            "${N}", String.valueOf(count)));
                } else {
                    bar.setTitle(localization.getLanguage("actionbar_select_items"));
                }
            }
        });
    }

    /**
     * The family tabs add no action to the action bar.
     */
    @Override
    protected boolean updateActionBarActions() {
        return false;
    }

    @Override
    public Object getActionMode() {
        return null;
    }

    /**
     * Opens the family items of the given media types, in the order of the tab.
     */
    public static class MediaTypesFamilyQueryResultProvider extends FamilyQueryResultProvider {

        private final String[] mediaTypes;

        public MediaTypesFamilyQueryResultProvider(String[] mediaTypes) {
            super();
            this.mediaTypes = mediaTypes;
        }

        MediaTypesFamilyQueryResultProvider(Parcel in) {
            super(in);
            mediaTypes = in.createStringArray();
        }

        @Override
        protected FamilyOrderedView createFamilyOrderedView(FamilyItemsMetadata metadata, FamilyMembers collaborators) {
            return new FamilyOrderedView(metadata, collaborators, mediaTypes);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // Same order as the Parcel constructor: the superclass fields first
            super.writeToParcel(out, flags);
            out.writeStringArray(mediaTypes);
        }

        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

            @Override
            public MediaTypesFamilyQueryResultProvider createFromParcel(Parcel source) {
                return new MediaTypesFamilyQueryResultProvider(source);
            }

            @Override
            public MediaTypesFamilyQueryResultProvider[] newArray(int size) {
                return new MediaTypesFamilyQueryResultProvider[size];
            }
        };
    }
}
