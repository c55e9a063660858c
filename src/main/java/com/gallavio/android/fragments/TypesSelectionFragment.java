/*
 * Shows the source plugin's graphic list items as a vertical list. The plugin is found through the
 * id in the REFRESHABLE_PLUGIN_ID_PARAM argument. A lazily created
 * AndroidTypeSelectionViewController turns the plugin into ListItems, and a
 * SearchSuggestionsListAdapter binds them to the RecyclerView created in onCreateView.
 */
package com.gallavio.android.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gallavio.android.activities.BasicFragment;
import com.gallavio.android.controller.AndroidTypeSelectionViewController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ListItem;
import com.gallavio.client.controller.TypeSelectionViewController;
import com.gallavio.client.source.SourcePlugin;
import com.jazz.androidsync.R;

import java.util.List;

public class TypesSelectionFragment extends BasicFragment {

    private static final String TAG_LOG = "TypesSelectionFragment";

    private RecyclerView recyclerGridView;
    private TypeSelectionViewController typeSelectionViewController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.layunscrollablelist, container, false);
        recyclerGridView = (RecyclerView) root.findViewById(R.id.unscrollablelist_recyclerview);
        // The layout manager uses the container's context, so the fragment must be inflated into a
        // non-null container. SearchSuggestionFragment adds it to types_container.
        recyclerGridView.setLayoutManager(new LinearLayoutManager(container.getContext()));

        RecyclerView.Adapter arrayAdapter = createAdapter();
        recyclerGridView.setAdapter(arrayAdapter);
        return root;
    }

    /**
     * The items are read once, when the view is created, and the adapter keeps that list.
     */
    protected RecyclerView.Adapter createAdapter() {
        List<ListItem> graphicListItems = getController().getGraphicListItems(getSourcePlugin());
        return new SearchSuggestionsListAdapter(getContext(), graphicListItems);
    }

    /**
     * The controller is created on first use and reused by any later call during this fragment's
     * lifetime.
     */
    private TypeSelectionViewController getController() {
        if(typeSelectionViewController == null) {
            typeSelectionViewController = new AndroidTypeSelectionViewController();
        }
        return typeSelectionViewController;
    }


    /**
     * Reads the id stored by SearchSuggestionFragment.getTypesSelectionFragment. getArguments()
     * must be non-null, and a missing key yields id 0.
     */
    protected SourcePlugin getSourcePlugin() {

        Bundle b = getArguments();
        int sourceId = b.getInt("REFRESHABLE_PLUGIN_ID_PARAM");

        return Controller.getInstance().getRefreshablePluginManager().getSourcePlugin(sourceId);
    }


    public static class GraphicListItemViewHolder extends RecyclerView.ViewHolder {

        public GraphicListItemViewHolder(View itemView) {
            super(itemView);
        }
    }
}
