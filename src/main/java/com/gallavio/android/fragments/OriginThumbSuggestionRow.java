/*
 * Shows one horizontal row of label thumbnails for a single origin, with a localized title and a
 * show-more button. Each onResume rebuilds the row: it drops the old cursor and controller,
 * creates a LabelsViewController for that origin with a starting limit of 3, and attaches a
 * SquareLabelRVAdapter in a grid. A global layout listener resets the span count from the row's
 * width and reloads the labels with that count as the limit. setLabels puts the controller's query
 * results into the adapter. The row hides itself when it has no items, or when the source plugin
 * is not the gallery plugin. onDetach releases the cursor and the controller.
 */
package com.gallavio.android.fragments;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.gallavio.android.activities.adapter.SquareLabelRVAdapter;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.LabelsAnalyticsReporterView;
import com.gallavio.client.ui.view.LabelsView;
import com.gallavio.platform.storage.CursorQueryResult;
import com.gallavio.storage.QueryResult;
import com.gallavio.util.Log;
import com.jazz.androidsync.R;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.HashMap;
import java.util.LinkedHashMap;

class OriginThumbSuggestionRow implements LabelsAnalyticsReporterView, LabelsView {
    private static final String TAG_LOG = OriginThumbSuggestionRow.class.getSimpleName();

    protected final SourcePlugin sourcePlugin;
    protected Screen screen;
    protected View containerView;
    protected SquareLabelRVAdapter adapter;
    private RecyclerView recyclerView;
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;

    private String origin;
    private LabelsViewController.LabelClickHandler labelClickHandler;

    private LabelsViewController labelsViewController;

    public OriginThumbSuggestionRow(View view, String origin, View.OnClickListener clickListener, SourcePlugin sourcePlugin, Screen screen) {
        containerView = view;
        recyclerView = (RecyclerView) view.findViewById(R.id.search_suggestions_list);
        this.sourcePlugin = sourcePlugin;
        this.screen = screen;
        View showMoreButton = view.findViewById(R.id.search_suggestion_more_button);
        TextView titleTextView = (TextView) view.findViewById(R.id.search_suggestion_title);
        titleTextView.setText(getOriginTitle(origin));
        this.origin = origin;

        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));

        showMoreButton.setOnClickListener(clickListener);
    }

    /**
     * The handler is stored so that setupView can pass it to each new controller; the unchecked
     * cast returns this as the caller's subtype so calls can be chained.
     */
    public <T extends OriginThumbSuggestionRow> T withLabelClickHandler(LabelsViewController.LabelClickHandler clickHandler) {
        this.labelClickHandler = clickHandler;
        if (labelsViewController != null) {
            labelsViewController.setLabelClickHandler(clickHandler);
        }
        return (T) this;
    }

    private String getOriginTitle(String origin) {
        // The raw origin string is the fallback title for origins not handled below and for
        // invalid ones.
        String conventual = origin;
        try {
            switch (Labels.Origin.from(origin)) {
                case TAGGED:
                    conventual = Controller.getInstance().getLocalization().getLanguage("scenes_title");
                    break;
                case GEOLOCALIZED:
                    conventual = Controller.getInstance().getLocalization().getLanguage("places_title");
                    break;
                case FACE:
                    conventual = Controller.getInstance().getLocalization().getLanguage("faces_title");
                    break;
                default:
                    // do nothing
                    break;
            }
        } catch (Labels.Origin.InvalidOriginException e) {
            Log.error(TAG_LOG, "unexpected origin " + origin);
        }
        return conventual;
    }

    @Override
    public void setLabels(final QueryResult labels) {
        // If there is no adapter yet, the result is closed so its cursor is not left open.
        Completable.fromRunnable(
                () -> {
                    if (adapter != null) {
                        CursorQueryResult cursorQueryResult = ((CursorQueryResult) labels);
                        adapter.changeCursor(cursorQueryResult.getCursor());
                    } else {
                        labels.close();
                    }
                }
        ).observeOn(AndroidSchedulers.mainThread()).subscribe();
    }

    @Override
    public void updateView() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setLoadingViewVisibility(boolean visible) {

    }

    /**
     * Only the gallery plugin gets a thumbnail list; for any other plugin, setupView hides the
     * row.
     */
    protected boolean isSupportedByRefreshblePlugin() {
        //TODO: Need some generic way to know is the plugin support refreshable
        return sourcePlugin.getId() == RefreshablePluginManager.GALLERY_ID;
    }

    @Override
    public void reportAnalytics(String screenId, HashMap<String, String> params) {
        //nop
    }

    @Override
    public boolean isLabelPicker() {
        return false;
    }

    public void onResume() {
        setupView();
        // setupView must run first because it creates labelsViewController; calling initScreen
        // before that would hit null.
        labelsViewController.initScreen();
    }

    public void onDetach() {
        if (adapter != null) {
            // Passing a null cursor detaches the adapter from its data before the controller that
            // supplied it is destroyed.
            adapter.changeCursor(null);
        }

        if (labelsViewController != null) {
            labelsViewController.setLabelClickHandler(null);
            labelsViewController.onDestroy();
            labelsViewController = null;
        }
    }

    protected void updateUi() {
        // The row is shown only while the adapter has items, so an empty row takes up no space.
        showContainer(adapter.getItemCount() > 0);
    }

    protected void showContainer(boolean visible) {
        // Posting lets the change run on the UI thread, since updateUi also runs from adapter data
        // callbacks.
        containerView.post(() -> containerView.setVisibility(visible ? View.VISIBLE : View.GONE));
    }

    /**
     * One criterion, last_updated, with flag false; it is protected so a subclass can supply a
     * different order.
     */
    protected LinkedHashMap<String, Boolean> getOrderCriteria() {
        LinkedHashMap<String, Boolean> orderCriteria = new LinkedHashMap<>();
        orderCriteria.put("last_updated", false);
        return orderCriteria;
    }

    private void setupView() {
        // Tearing down the previous cursor and controller stops repeated resumes from leaking
        // them.
        if (adapter != null) {
            adapter.changeCursor(null);
        }

        if (labelsViewController != null) {
            labelsViewController.onDestroy();
            labelsViewController = null;
        }

        LinkedHashMap<String, Boolean> orderCriteria = getOrderCriteria();

        // Limits the query to the initial 3 labels; updateSpanCount replaces this with a count
        // based on the row's width.
        labelsViewController = new LabelsViewController(this, sourcePlugin, Controller.getInstance(), screen, new String[]{origin}, orderCriteria).withLimit("3");
        labelsViewController.setLabelClickHandler(labelClickHandler);

        if (isSupportedByRefreshblePlugin()) {
            adapter = new SquareLabelRVAdapter(screen, labelsViewController, sourcePlugin);
            updateUi();

            // Each data change re-runs updateUi, so the row appears or disappears as labels arrive
            // or are removed.
            adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    updateUi();
                }
            });

            recyclerView.setAdapter(adapter);
            // Math.max keeps the span count at least 1 even if the limit parses to 0.
            recyclerView.setLayoutManager(new GridLayoutManager(containerView.getContext(), Math.max(1, Integer.parseInt(labelsViewController.getLimit()))));

            // This listener runs on every layout pass until the next resume. updateSpanCount
            // reloads only when the count changes.
            if (globalLayoutListener != null) {
                // Removing the listener from the previous resume keeps them from building up on
                // the observer.
                containerView.getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
            }
            globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    updateSpanCount();
                }
            };
            containerView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        } else {
            containerView.setVisibility(View.GONE);
        }
    }

    private void updateSpanCount() {
        GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        int spanCount = getSpanCount();
        // For example, with 100px thumbnails and a 350px row, the span count is 3, which matches
        // the initial limit, so nothing reloads. A 520px row gives 5, which sets the limit to "5"
        // and reloads.
        if (spanCount != layoutManager.getSpanCount()) {
            layoutManager.setSpanCount(spanCount);
            labelsViewController.setLimit(Integer.toString(spanCount));
            labelsViewController.updateLabels();
        }
    }

    private int getSpanCount() {
        int thumbWidth = containerView.getResources().getDimensionPixelSize(R.dimen.search_suggestion_thumbnail);
        int rowWidth = containerView.getWidth();
        // Before layout the width is 0, so this returns 1 rather than 0.
        return Math.max(1, rowWidth / thumbWidth);
    }
}
