/*
 * Lists gallery albums of both the default and shared origins as a divided vertical list, with no
 * options menu. getNewInstance packs the plugin id, origins, provider type, layout type and
 * minimum cell size into the fragment arguments. The overrides below supply a
 * CollaborativeLabelsViewController with a shared-content empty view and a
 * CollaborativeLabelsRVAdapter.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.gallavio.android.activities.adapter.CollaborativeLabelsRVAdapter;
import com.gallavio.android.activities.adapter.LabelsRVAdapter;
import com.gallavio.android.source.media.gallery.ListDividerItemDecoration;
import com.gallavio.client.controller.CollaborativeLabelsViewController;
import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.Labels;
import com.gallavio.client.ui.Screen;
import com.jazz.androidsync.R;

public class CollaborativeLabelsFragment extends LabelsFragment {

    public static CollaborativeLabelsFragment getNewInstance() {
        Bundle bundle = new Bundle();

        bundle.putInt("REFRESHABLE_PLUGIN_ID_PARAM", RefreshablePluginManager.GALLERY_ID);
        // Origins are stored as their toString names, because Bundle holds only a String array
        // here.
        bundle.putStringArray("EXTRA_LABELS_VIEW_ORIGINS", new String[] {Labels.Origin.DEFAULT.toString(), Labels.Origin.SHARED.toString()});
        bundle.putString("EXTRA_LABELS_PROVIDER_TYPE", "ALBUMS_DETAILED");
        bundle.putString("EXTRA_LAYOUT_TYPE", "LIST");
        // This stores a dimension resource id, not a pixel size.
        bundle.putInt("EXTRA_LAYOUT_MIN_CELL_SIZE", R.dimen.common_preview_pixel_width);

        CollaborativeLabelsFragment collaborativeLabelsFragment = new CollaborativeLabelsFragment();
        collaborativeLabelsFragment.setArguments(bundle);
        return collaborativeLabelsFragment;
    }

    @NonNull
    @Override
    protected LabelsViewController createLabelsViewController() {

        CollaborativeLabelsViewController collaborativeLabelsViewController = CollaborativeLabelsViewController.getNewDefaultInstance(this, (Screen) getContainerUiScreen(), "name", true);
        // The empty and loading views use the shared no-content drawable instead of the default
        // one.
        collaborativeLabelsViewController.setEmptyAndLoadingViewResourceId(R.drawable.search_nocontent_shared);

        return collaborativeLabelsViewController;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Nothing to do
    }

    @Override
    protected void setupRecyclerView(View view) {
        // super runs first, so the decoration and LinearLayoutManager set here apply after its
        // setup, and this layout manager decides the list layout.
        super.setupRecyclerView(view);

        ListDividerItemDecoration dividerItemDecoration = new ListDividerItemDecoration(this.getActivity());

        labelsRecyclerView.addItemDecoration(dividerItemDecoration);
        labelsRecyclerView.setLayoutManager(new LinearLayoutManager(this.getActivity()));
    }

    @Override
    protected LabelsRVAdapter createAdapter() {

        // The adapter is bound to the controller that createLabelsViewController produced.
        return new CollaborativeLabelsRVAdapter((Screen) getContainerUiScreen(), labelsViewController);
    }
}
