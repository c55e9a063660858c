/*
 * Shows labels as list rows, each with a cover thumbnail, the name, a count text supplied
 * synchronously by the labels controller, and an optional row menu. A click on a row is forwarded
 * to labelsViewController with that row's label. Every position uses view type 94, registered in a
 * static map for the multi-adapter wrapper. The cover is loaded by an AlbumBindLocalTask started
 * with a bind token for the label id.
 */
package com.gallavio.android.activities.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.ActionMenuView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallavio.android.activities.view.AndroidThumbnailView;
import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.platform.util.AndroidDataUtils;
import com.jazz.androidsync.R;

import java.util.HashMap;
import java.util.Map;

/**
 * RV Adapter showing Labels as list rows.
 */
public class LabelsListRVAdapter  extends LabelsRVAdapter<LabelsListRVAdapter.LabelListViewHolder> {

    // Used for defining view types
    private static final String ALBUM_VIEW_TYPE_STRING  = "label_list_view";
    /**
     * Registered in the static map under the string key above.
     */
    private static final int ALBUM_VIEW_TYPE = 94;

    private static final Map<String, Integer> PLUGIN_TO_VIEW_TYPE_MAP = new HashMap<>();
    /**
     * The four-argument constructor also passes true.
     */
    protected boolean withMenu = true;
    protected boolean isLabelSharingAvailable;

    static {
        PLUGIN_TO_VIEW_TYPE_MAP.put(ALBUM_VIEW_TYPE_STRING, ALBUM_VIEW_TYPE);
    }

    public LabelsListRVAdapter(
            Screen containerScreen,
            LabelsViewController labelsViewController,
            SourcePlugin sourcePlugin,
            boolean isLabelSharingAvailable,
            boolean with_menu) {
        // The superclass takes sourcePlugin first, in a different order from this constructor's
        // parameters.
        super(sourcePlugin, containerScreen, labelsViewController);
        this.isLabelSharingAvailable = isLabelSharingAvailable;
        this.withMenu = with_menu;
    }

    public LabelsListRVAdapter(
            Screen containerScreen,
            LabelsViewController labelsViewController,
            SourcePlugin sourcePlugin,
            boolean isLabelSharingAvailable
        ) {
        this(containerScreen, labelsViewController, sourcePlugin, isLabelSharingAvailable, true);
    }

    @Override
    public MultipleRVAdapterWrapper.ViewTypeMap getViewTypeMap()
    {
        return new MultipleRVAdapterWrapper.ViewTypeMap(PLUGIN_TO_VIEW_TYPE_MAP);
    }

    @Override
    public int getViewTypeCount() {
        return PLUGIN_TO_VIEW_TYPE_MAP.size();
    }

    @Override
    public LabelListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Uses the factory's label thumbnail rather than a cover thumbnail, and adds it to the row
        // without a wrapping frame.
        ThumbnailView coverView  = MediaTypePluginManager.createThumbnailViewFactoryProvider(containerScreen)
                .getThumbnailViewFactoryForType(sourcePlugin.getLabelCoverMediaType())
                .createLabelThumbnailView();
        View thumbnailView = (View) coverView.getThumbnailView();


        View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rowlabel, parent, false);
        LinearLayout rowlabelCover = (LinearLayout) convertView.findViewById(R.id.rowlabel_cover);
        // Clears the layout's own content from the cover slot before the thumbnail is added.
        rowlabelCover.removeAllViews();
        rowlabelCover.addView(thumbnailView);

        return makeViewHolder(coverView, convertView);
    }

    @NonNull
    private LabelListViewHolder makeViewHolder(ThumbnailView coverView, View convertView) {
        LabelListViewHolder holder = new LabelListViewHolder(convertView);
        holder.titleView = (TextView) convertView.findViewById(R.id.rowlabel_lbldescription);
        holder.countView = (TextView) convertView.findViewById(R.id.rowlabel_lblcount);
        holder.coverView = coverView;
        holder.menuView = (ActionMenuView) convertView.findViewById(R.id.rowlabel_menu);
        convertView.setTag(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(LabelListViewHolder holder, int position) {
        // Reads the label from mCursor as it stands; position is not used to move the cursor here.
        Label item = AndroidDataUtils.parseLabel(mCursor);
        holder.titleView.setText(item.getName());
        holder.countView.setText(labelsViewController.getCounterText(item));

        // When withMenu is false, setupLabelRowMenu is never called, so the menu view is left as
        // inflated.
        if(withMenu) {
            setupLabelRowMenu(item, holder, isLabelSharingAvailable);
        }
        abortExistingAndExecuteThisTask(getBindLocalTask(holder, item, holder.coverView.getBindToken(item.getId()), position));
        // The lambda captures this bind's label, and the next bind replaces the listener.
        holder.itemView.setOnClickListener(v->labelsViewController.onLabelClick(item));
    }

    /**
     * A private helper; position is passed straight through to the task.
     */
    private BindLocalTask getBindLocalTask(LabelViewHolder holder, Label item, ThumbnailView.BindToken token, int position) {
        return new AlbumBindLocalTask(holder.coverView, item, token, position);
    }

    @Override
    protected Runnable getNewBindRemoteLabelCoverTask(Label item, ThumbnailView coverView, ThumbnailView.BindToken token) {
        // The cast requires cover views created by this adapter to be AndroidThumbnailView.
        return new BindRemoteLabelCoverForRemoteItem(item, (AndroidThumbnailView) coverView, token);
    }

    @Override
    public int getItemViewType(int position) {
        return ALBUM_VIEW_TYPE;
    }

    public static class LabelListViewHolder extends LabelViewHolder
    {
        /**
         * Package-private, and separate from DetailedLabelViewHolder's count view.
         */
        TextView countView;
        public LabelListViewHolder(View itemView) {
            super(itemView);
        }
    }
}
