/*
 * Shows highlight labels as cards in a RecyclerView, each with a cover thumbnail, a title and a
 * menu of label actions. onCreateViewHolder builds the card and puts the cover thumbnail in its
 * cover slot. onBindViewHolder then fills a card from the label parsed out of mCursor: it sets the
 * title and id, rebuilds the menu, starts a cover-loading task and sets the click listener. Every
 * row uses one view type, so the view-type map, the view-type count and getItemViewType all agree.
 * Menu and click actions are passed to the HighlightsViewController given to the constructor.
 */
package com.gallavio.android.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.view.SupportMenuInflater;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.ActionMenuView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallavio.android.activities.adapter.DetailedAlbumRVAdapter;
import com.gallavio.android.activities.adapter.DetailedLabelViewHolder;
import com.gallavio.android.activities.adapter.LabelViewHolder;
import com.gallavio.android.activities.adapter.LabelsRVAdapter;
import com.gallavio.android.activities.adapter.MultipleRVAdapterWrapper;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.HighlightsViewController;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.platform.util.AndroidDataUtils;
import com.gallavio.util.Log;
import com.jazz.androidsync.R;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.Map;

public class HighlightsRVAdapter extends DetailedAlbumRVAdapter {
    private static final String TAG_LOG = HighlightsRVAdapter.class.getSimpleName();

    /**
     * The only view type this adapter produces, registered under HIGHLIGHT_VIEW_TYPE_STRING in the
     * static map below.
     */
    public static final int HIGHLIGHT_VIEW_TYPE = 89;
    private static final String HIGHLIGHT_VIEW_TYPE_STRING = "highlight_view";

    /**
     * Shared by all instances and filled once in the static block with a single entry, so
     * getViewTypeCount always returns 1.
     */
    @SuppressLint("UseSparseArrays")
    private static final Map<String, Integer> PLUGIN_TO_VIEW_TYPE_MAP;

    static {
        PLUGIN_TO_VIEW_TYPE_MAP = new HashMap<>();
        PLUGIN_TO_VIEW_TYPE_MAP.put(HIGHLIGHT_VIEW_TYPE_STRING, HIGHLIGHT_VIEW_TYPE);
    }

    private Observable<Boolean> montageFeatureEnabled;

    public HighlightsRVAdapter(Screen containerScreen, HighlightsViewController controller, SourcePlugin sourcePlugin) {
        super(containerScreen, controller, sourcePlugin, true);
    }

    /**
     * Narrows the return type; this is safe because the constructor only accepts a
     * HighlightsViewController.
     */
    @Override
    public HighlightsViewController getLabelsViewController() {
        return (HighlightsViewController) super.getLabelsViewController();
    }

    @Override
    public MultipleRVAdapterWrapper.ViewTypeMap getViewTypeMap() {
        // A new wrapper is built on each call, but they all read the same static map.
        return new MultipleRVAdapterWrapper.ViewTypeMap(PLUGIN_TO_VIEW_TYPE_MAP);
    }

    @Override
    public int getViewTypeCount() {
        return PLUGIN_TO_VIEW_TYPE_MAP.size();
    }

    @Override
    public DetailedLabelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The cover thumbnail comes from the media-type plugin that matches the source plugin's
        // label cover media type, so the kind of cover view depends on the plugin rather than on
        // this layout.
        ThumbnailView coverView =
                MediaTypePluginManager.createThumbnailViewFactoryProvider(containerScreen).
                        getThumbnailViewFactoryForType(sourcePlugin.getLabelCoverMediaType()).
                        createCoverThumbnailView();

        // create the layout view
        Context context = parent.getContext();
        View thumbnailView = (View) coverView.getThumbnailView();
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false because the RecyclerView attaches the item view itself; attaching
        // it here too would add it to the parent twice.
        View view = inflater.inflate(R.layout.lay_highlights_card, parent, false);

        // add the cover view to its position in the layout
        LinearLayout coverParentView = (LinearLayout) view.findViewById(R.id.highlights_card_cover);
        // Empties the cover slot declared in the layout so the plugin's thumbnail is its only
        // child.
        coverParentView.removeAllViews();

        // The wrapper uses the styled context, while the card itself is inflated with the parent's
        // context.
        FrameLayout coverContainerLayout = new FrameLayout(getStyledContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        coverContainerLayout.setLayoutParams(layoutParams);
        coverContainerLayout.addView(thumbnailView);
        coverParentView.addView(coverContainerLayout);
        return makeViewHolder(coverView, view);
    }

    @Override
    public void onBindViewHolder(LabelViewHolder holder, int position) {
        // The cast works because onCreateViewHolder only returns DetailedLabelViewHolder
        // instances.
        DetailedLabelViewHolder labelViewHolder = (DetailedLabelViewHolder) holder;
        // The label comes from mCursor, not from position; position is only passed on to the bind
        // task.
        Label label = AndroidDataUtils.parseLabel(mCursor);
        labelViewHolder.titleView.setText(label.getName());
        labelViewHolder.labelId = label.getId();

        // create menu
        setupLabelRowMenu(label, labelViewHolder, false);

        // bind the label cover
        LabelsRVAdapter<LabelViewHolder>.BindLocalTask bindLocalTask = getBindLocalTask(labelViewHolder, label,
                labelViewHolder.coverView.getBindToken(label.getId()), position);
        // Holders are recycled, so any cover load still running for a previous label on this
        // holder is aborted before the new one starts. The bind token is keyed by the label id.
        abortExistingAndExecuteThisTask(bindLocalTask);

        // set on click listener
        setItemViewClickListener(labelViewHolder.itemView, label);

        // Further views such as the date range and count are filled asynchronously after the
        // synchronous bind above.
        asyncUpdateViews(labelViewHolder, label);
    }

    @Override
    protected void setupLabelRowMenu(Label label, LabelViewHolder labelViewHolder, boolean changeTextColorOnSelect) {
        ActionMenuView actionMenu = labelViewHolder.menuView;
        Menu menu = actionMenu.getMenu();
        // Clearing first stops a recycled holder from collecting a duplicate set of menu items on
        // each bind.
        menu.clear();
        new SupportMenuInflater(getStyledContext()).inflate(R.menu.menu_highlights_cardview, menu);

        // Observe if montage feature is enabled
        MenuBuilder menuBuilder = actionMenu.peekMenu();
        // Without the MenuBuilder, neither the montage visibility subscription nor the item
        // callback is set, so the menu items do nothing for this bind.
        if (menuBuilder == null) {
            return;
        }

        MenuItem montagePlayItem = menuBuilder.findItem(R.id.menuid_highlights_play_montage);
        // Each bind replaces the holder's previous subscription in the composite disposable. They
        // are disposed together with the adapter's other subscriptions.
        replaceMontageSubscription(labelViewHolder,
                montageEnabled
                        .takeUntil(read -> montagePlayItem == null)
                        .subscribe(read -> montagePlayItem.setVisible(read),
                                error -> Log.error(TAG_LOG, "error changing visibility of montage feature", error))
        );
        // The callback closes over this bind's label. Rebinding sets a new callback, so a recycled
        // card acts on its current label.
        menuBuilder.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                int id = item.getItemId();
                switch (id) {
                    case R.id.menuid_highlights_play_montage:
                        // Every action that needs the network first checks connectivity; if there
                        // is none, the display manager shows a message and the action is dropped,
                        // but the item still counts as handled.
                        if (Controller.getInstance().getDisplayManager().isConnectionAvailableOrDisplayMessage()) {
                            getLabelsViewController().playLabelMontage(label);
                        }
                        return true;
                    case R.id.menuid_highlights_add_to_album:
                        if (Controller.getInstance().getDisplayManager().isConnectionAvailableOrDisplayMessage()) {
                            getLabelsViewController().handleSaveAction(label);
                        }
                        return true;
                    // Discard is the one action that needs no connectivity; it removes the label
                    // and offers an undo.
                    case R.id.menuid_highlights_discard:
                        HighlightsViewController.removeLabelWithUndoOption(label, containerScreen);
                        return true;
                    case R.id.menuid_highlights_get_link:
                        if (Controller.getInstance().getDisplayManager().isConnectionAvailableOrDisplayMessage()) {
                            getLabelsViewController().handleGetLinkAction(label);
                        }
                        return true;
                    case R.id.menuid_highlights_share:
                        if (Controller.getInstance().getDisplayManager().isConnectionAvailableOrDisplayMessage()) {
                            getLabelsViewController().handleShareAction(label, (Context) containerScreen);
                        }
                        return true;
                }
                // Returning false for ids not listed above leaves those items unhandled here.
                return false;
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {

            }
        });
    }

    @NonNull
    private DetailedLabelViewHolder makeViewHolder(ThumbnailView coverView, View view) {
        DetailedLabelViewHolder viewHolder = new DetailedLabelViewHolder(view);
        viewHolder.titleView = (TextView) view.findViewById(R.id.highlights_card_title);
        viewHolder.coverView = coverView;
        viewHolder.menuView = (ActionMenuView) view.findViewById(R.id.highlights_menu);
        viewHolder.itemsRangeDates = (TextView) view.findViewById(R.id.highlights_card_date);
        viewHolder.countView = (TextView) view.findViewById(R.id.highlights_card_count);
        // The tag lets code holding only the item view get back to its holder.
        view.setTag(viewHolder);
        return viewHolder;
    }

    @Override
    protected void setItemViewClickListener(View itemView, final Label label) {

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getLabelsViewController().onLabelClick(label);
            }
        });
    }

    @Override
    protected LabelsRVAdapter<LabelViewHolder>.BindLocalTask getBindLocalTask(LabelViewHolder labelViewHolder,
            Label label, ThumbnailView.BindToken token, int position) {
        // Cover loading reuses the album bind task; it draws into the holder's coverView with the
        // given token.
        return new AlbumBindLocalTask(labelViewHolder.coverView, label, token, position);
    }

    @Override
    public int getItemViewType(int position) {
        // Returned for every position, matching the single entry in the view-type map.
        return HIGHLIGHT_VIEW_TYPE;
    }

}
