/*
 * Shows a list of ListItem entries as single-TextView rows, each with the item's drawable left of
 * its name, and runs the item's action on a tap. onCreateViewHolder builds a bare padded row, and
 * onBindViewHolder fills it. Because rows are reused, binding replaces the text, icon and listener
 * every time.
 */
package com.gallavio.android.fragments;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallavio.client.controller.ListItem;

import java.util.List;

/**
 * Rows of a suggestion list: the icon and the name of each item; a tap runs the item's action.
 */
public class SearchSuggestionsListAdapter extends RecyclerView.Adapter<TypesSelectionFragment.GraphicListItemViewHolder> {

    private final Context context;
    /**
     * The list is kept by reference, and getItemCount reads its size on each call.
     */
    private final List<ListItem> items;

    public SearchSuggestionsListAdapter(Context context, List<ListItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public TypesSelectionFragment.GraphicListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 12 dp in pixels, truncated by the cast: a density of 1.5 gives 18, and 2.0 gives 24.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        TextView row = new TextView(context);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(padding, padding, padding, padding);
        row.setCompoundDrawablePadding(padding);
        return new TypesSelectionFragment.GraphicListItemViewHolder(row);
    }

    @Override
    public void onBindViewHolder(TypesSelectionFragment.GraphicListItemViewHolder holder, int position) {
        final ListItem item = items.get(position);
        TextView row = (TextView) holder.itemView;
        row.setText(item.getName());
        // The icon goes on the left only. A drawable id of 0 sets no icon.
        row.setCompoundDrawablesWithIntrinsicBounds(item.getDrawableId(), 0, 0, 0);
        // The listener captures the item bound at this position, so a reused row runs the action
        // of its current item.
        row.setOnClickListener(v -> item.getAction().run());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
