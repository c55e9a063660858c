/*
 * Shows labels as grid cells, each with a cover thumbnail and a short name, all of one view type,
 * 56. Each holder's cover comes from the thumbnail view factory for the source plugin's label
 * cover media type and is placed full-size into the frame of an inflated layout. Binding reads the
 * label from mCursor, stores its id on the holder, and hands a BindLocalTask, carrying a bind
 * token tied to the label id, to abortExistingAndExecuteThisTask. Click and long click are
 * forwarded to the labels view controller.
 */
package com.gallavio.android.activities.adapter;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.gallavio.android.source.media.MediaBaseThumbnailView;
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

public class SquareLabelRVAdapter extends LabelsRVAdapter<LabelViewHolder> {

    private  static final String PLACE_VIEW_TYPE_STRING = "label_grid_view";
    private static final int PLACE_VIEW_TYPE = 56;
    /**
     * Holds one entry, so getViewTypeCount returns 1.
     */
    private static final Map<String, Integer> PLUGIN_TO_VIEW_TYPE_MAP = new HashMap<>();

    static {
        PLUGIN_TO_VIEW_TYPE_MAP.put(PLACE_VIEW_TYPE_STRING, PLACE_VIEW_TYPE);
    }

    public SquareLabelRVAdapter(Screen screen, LabelsViewController labelsViewController,
                          SourcePlugin sourcePlugin) {
        super(sourcePlugin, screen, labelsViewController);
    }

    @Override
    public MultipleRVAdapterWrapper.ViewTypeMap getViewTypeMap() {
        return new MultipleRVAdapterWrapper.ViewTypeMap(PLUGIN_TO_VIEW_TYPE_MAP);
    }

    @Override
    public int getViewTypeCount() {
        return PLUGIN_TO_VIEW_TYPE_MAP.size();
    }

    @Override
    public LabelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ThumbnailView coverView = MediaTypePluginManager.createThumbnailViewFactoryProvider(containerScreen)
                .getThumbnailViewFactoryForType(sourcePlugin.getLabelCoverMediaType()).createLabelThumbnailView();
        // Assumes the factory's thumbnail view is an Android View; the later cast further assumes
        // a MediaBaseThumbnailView.
        View child = (View) coverView.getThumbnailView();
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.vw_search_suggestion_thumb, parent, false);
        FrameLayout thumbnailFrame = (FrameLayout) view.findViewById(R.id.suggestion_thumb_image);
        // Empties the frame so it holds only this cover.
        thumbnailFrame.removeAllViews();
        MediaBaseThumbnailView mediaBaseThumbnailView = (MediaBaseThumbnailView) child;
        mediaBaseThumbnailView.setImageBackgroundColor(R.color.custom_accent);
        thumbnailFrame.addView(child, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        return makeViewHolder(coverView, view);
    }

    @NonNull
    private LabelViewHolder makeViewHolder(ThumbnailView coverView, View view) {
        LabelViewHolder vh = new LabelViewHolder(view);
        vh.titleView = (TextView) view.findViewById(R.id.suggestion_thumb_text);
        vh.coverView = coverView;
        // The holder is also stored as the view's tag.
        view.setTag(vh);
        return vh;
    }

    @Override
    public void onBindViewHolder(LabelViewHolder holder, int position) {
        // The label comes from mCursor, not from position, so the cursor must already be on the
        // row for this position; position is only passed on to the task.
        Label label = AndroidDataUtils.parseLabel(mCursor);
        holder.titleView.setText(label.getShortName());
        holder.labelId = label.getId();
        // The token is tied to this label's id and travels with the load task.
        ThumbnailView.BindToken bindToken = holder.coverView.getBindToken(label.getId());
        abortExistingAndExecuteThisTask(getBindLocalTask(holder, label, bindToken, position));
        setItemViewClickListener(holder.itemView, label);
        setItemViewLongClickListener(holder.itemView, label);
    }

    private void setItemViewLongClickListener(View view, final Label label) {
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return labelsViewController.onLabelLongClick(label);
            }
        });
    }

    protected void setItemViewClickListener(View view, final Label label) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                labelsViewController.onLabelClick(label);
            }
        });
    }

    /**
     * Protected so subclasses can supply a different task.
     */
    protected LabelsRVAdapter<LabelViewHolder>.BindLocalTask getBindLocalTask(LabelViewHolder holder, Label label,
            ThumbnailView.BindToken bindToken, int position) {
        return new LabelsRVAdapter.BindLocalTask (holder.coverView, label, bindToken, position);
    }

    @Override
    public int getItemViewType(int position) {
        // Every position has the same type, 56.
        return PLACE_VIEW_TYPE;
    }
}
