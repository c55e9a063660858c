package com.gallavio.android.activities;

import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.android.activities.adapter.MultipleRVAdapterWrapper;
import com.gallavio.android.activities.adapter.MosaicMediaMetadataRVAdapter;
import com.gallavio.android.activities.adapter.SectionItem;
import com.gallavio.android.source.media.gallery.CustomSectionTitleIndicator;
import com.gallavio.android.source.media.gallery.TimelineFastScroller;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.ui.util.recyclerView.RecyclerViewLayoutChangeListener;
import com.gallavio.util.Log;
import com.jazz.androidsync.R;

/**
 * Base fragment of the views showing the items of a source as a list, a grid or a mosaic of
 * thumbnails, with an empty view shown in place of the list when there is nothing to show.
 */
public abstract class AndroidThumbnailsGridView extends BasicFragment implements ThumbnailsGridView {

    private static final String TAG_LOG = "AndroidThumbnailsGridView";

    static final String EXTRA_FILTER_FROM_SEARCH = "EXTRA_FILTER_FROM_SEARCH";

    /**
     * Tags of the empty view content, compared by identity to know if the shown placeholder is
     * still the expected one.
     */
    protected static final Object NORMAL_EMPTY_VIEW_TAG = new Object();
    protected static final Object SEARCH_EMPTY_VIEW_TAG = new Object();

    protected Controller globalController;
    protected ThumbnailsGridViewController thumbnailsGridViewController;
    protected Localization localization;
    protected Customization customization;

    protected RecyclerView recyclerGridView;
    protected ViewGroup emptyView;

    protected MenuItem layoutMenuItem;
    protected MenuItem mViewByMenuItem;

    private boolean isSingleItemSelected = false;
    private boolean multiSelectMenuVisibility = true;
    private boolean menuCastVisibility = true;

    private RecyclerViewLayoutChangeListener recyclerViewLayoutChangeListener;
    private TimelineFastScroller fastScroller;

    public AndroidThumbnailsGridView() {
        globalController = Controller.getInstance();
    }

    /**
     * Creates the controller driving this view.
     */
    protected abstract ThumbnailsGridViewController createController();

    @Override
    public ThumbnailsGridViewController getController() {
        if (thumbnailsGridViewController == null) {
            thumbnailsGridViewController = createController();
        }
        return thumbnailsGridViewController;
    }

    public abstract RefreshablePlugin getRefreshablePlugin();

    /**
     * The layout of the thumbnails. Subclasses override it; by default items are shown in a grid.
     */
    public LayoutType getLayoutType() {
        return LayoutType.Grid;
    }

    /**
     * The layout inflated as the root of this view: a ViewGroup that gets the list and the empty
     * view.
     */
    protected int getMainViewId() {
        return R.layout.frafamilyfullsource;
    }

    /**
     * Creates the adapter of the list.
     */
    protected abstract RecyclerView.Adapter createRVAdapter();

    /**
     * Fills the empty view with the placeholder for the current state, and tags it.
     */
    protected abstract void inflateEmptyView(ViewGroup container);

    /**
     * The tag the empty view must carry for the current state; a different tag rebuilds it.
     */
    protected Object getExpectedEmptyViewTag() {
        if (getController().isFilteredBySearch()) {
            return SEARCH_EMPTY_VIEW_TAG;
        }
        return NORMAL_EMPTY_VIEW_TAG;
    }

    public boolean showTimeFrameBucket() {
        return false;
    }

    public void setIsSingleItemSelected(boolean isSingleItemSelected) {
        this.isSingleItemSelected = isSingleItemSelected;
        if (thumbnailsGridViewController != null) {
            thumbnailsGridViewController.setSingleItemSelected(isSingleItemSelected);
        }
    }

    public void setMultiSelectMenuVisibility(boolean visible) {
        this.multiSelectMenuVisibility = visible;
    }

    public void setMenuCastVisibility(boolean visible) {
        this.menuCastVisibility = visible;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (globalController == null) {
            globalController = Controller.getInstance();
        }
        localization = globalController.getLocalization();
        customization = globalController.getCustomization();
        setHasOptionsMenu(true);
        getController().setSingleItemSelected(isSingleItemSelected);
        setWidgetController(getController());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(getMainViewId(), container, false);

        recyclerGridView = new RecyclerView(inflater.getContext());
        recyclerGridView.setLayoutManager(createLayoutManager());
        view.addView(recyclerGridView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        emptyView = new FrameLayout(inflater.getContext());
        emptyView.setId(R.id.empty_view);
        emptyView.setVisibility(View.GONE);
        view.addView(emptyView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        RecyclerView.Adapter adapter = createRVAdapter();
        recyclerGridView.setAdapter(adapter);
        if (adapter instanceof SectionItem) {
            attachFastScroller(view);
        }
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                updateEmptyView(false);
            }
        });

        if (LayoutType.Grid.equals(getLayoutType())
                && getDefaultGridViewColumns() != RecyclerViewLayoutChangeListener.GRID_VIEW_COLUMNS_COUNT_DEFAULT) {
            recyclerViewLayoutChangeListener = RecyclerViewLayoutChangeListener.createForFixedColumns(
                    getContainerActivity(), recyclerGridView, getDefaultGridViewColumns(), getDefaultGridViewColumns());
        } else if (!LayoutType.List.equals(getLayoutType())) {
            recyclerViewLayoutChangeListener = RecyclerViewLayoutChangeListener
                    .createForDynamicColumns(getContainerActivity(), recyclerGridView);
        }
        // The columns chosen in the layout dialog: the option index plus one
        cd().add(getController().getColumObservable().subscribe(item -> setSpansCount(item + 1)));

        getController().initView();
        return view;
    }

    /**
     * The timeline fast scroller beside the list, with the title of the section under its handle
     * (the time frame bucket) shown while scrolling when showTimeFrameBucket() says so.
     */
    private void attachFastScroller(ViewGroup view) {
        fastScroller = new TimelineFastScroller(getContainerActivity());
        CustomSectionTitleIndicator sectionIndicator = new CustomSectionTitleIndicator(getContainerActivity());
        sectionIndicator.setViewGone();
        view.addView(sectionIndicator, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL));
        view.addView(fastScroller, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));
        fastScroller.setRecyclerView(recyclerGridView);
        fastScroller.setSectionIndicator(sectionIndicator);
        recyclerGridView.addOnScrollListener(fastScroller.getOnScrollListener());
        recyclerGridView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                fastScroller.onSimpleScroll(newState);
            }
        });
        invalidateSectionIndicator();
    }

    /**
     * Shows or hides the section title of the fast scroller as showTimeFrameBucket() says now.
     */
    public void invalidateSectionIndicator() {
        if (fastScroller != null) {
            fastScroller.setSectionIndicatorShown(showTimeFrameBucket());
        }
    }

    private RecyclerView.LayoutManager createLayoutManager() {
        LayoutType layoutType = getLayoutType();
        if (LayoutType.Mosaic.equals(layoutType)) {
            return new StaggeredGridLayoutManager(RecyclerViewLayoutChangeListener.MOSAIC_VIEW_COLUMNS_COUNT_DEFAULT,
                    StaggeredGridLayoutManager.VERTICAL);
        } else if (LayoutType.Grid.equals(layoutType)) {
            return new GridLayoutManager(getContainerActivity(), getDefaultGridViewColumns());
        }
        return new LinearLayoutManager(getContainerActivity());
    }

    /**
     * The number of columns of the grid layout before the user picks one.
     */
    protected int getDefaultGridViewColumns() {
        return RecyclerViewLayoutChangeListener.GRID_VIEW_COLUMNS_COUNT_DEFAULT;
    }

    private void setSpansCount(int spansCount) {
        if (recyclerGridView == null) {
            return;
        }
        RecyclerView.LayoutManager layoutManager = recyclerGridView.getLayoutManager();
        RecyclerView.Adapter adapter = recyclerGridView.getAdapter();
        if (adapter instanceof MultipleRVAdapterWrapper) {
            ((MultipleRVAdapterWrapper) adapter).setSpanCount(spansCount);
        } else if (adapter instanceof MosaicMediaMetadataRVAdapter) {
            ((MosaicMediaMetadataRVAdapter) adapter).setSpanCount(spansCount);
        }
        if (layoutManager instanceof GridLayoutManager) {
            ((GridLayoutManager) layoutManager).setSpanCount(spansCount);
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            ((StaggeredGridLayoutManager) layoutManager).setSpanCount(spansCount);
        } else {
            return;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * The number of columns the list shows now (1 for a list).
     */
    protected int getCurrentRecyclerViewSpansCount() {
        RecyclerView.LayoutManager layoutManager = recyclerGridView != null ? recyclerGridView.getLayoutManager() : null;
        if (layoutManager instanceof GridLayoutManager) {
            return ((GridLayoutManager) layoutManager).getSpanCount();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            return ((StaggeredGridLayoutManager) layoutManager).getSpanCount();
        }
        return 1;
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (recyclerViewLayoutChangeListener != null) {
            recyclerViewLayoutChangeListener.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (menu.findItem(R.id.menuid_enter_multiselect) == null) {
            menu.add(Menu.NONE, R.id.menuid_enter_multiselect, Menu.NONE,
                    localization.getLanguage("actionbar_select_items"));
        }
        mViewByMenuItem = menu.add(Menu.NONE, R.id.menuid_view_order, Menu.NONE,
                localization.getLanguage("main_screen_view_order_by_date"));
        layoutMenuItem = menu.add(Menu.NONE, R.id.menuid_layout, Menu.NONE,
                localization.getLanguage("actionbar_action_layout"));
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (!multiSelectMenuVisibility) {
            menu.removeItem(R.id.menuid_enter_multiselect);
        }
        if (!menuCastVisibility) {
            menu.removeItem(R.id.media_route_menu_item_chromecast);
        }
        if (mViewByMenuItem != null) {
            setVisibilityForViewByItem();
        }
        if (layoutMenuItem != null) {
            setVisibilityForLayoutItem();
        }
    }

    /**
     * The View By item is hidden unless a subclass offers an order choice.
     */
    protected void setVisibilityForViewByItem() {
        mViewByMenuItem.setVisible(false);
    }

    /**
     * The layout item is shown only for the layouts with columns.
     */
    protected void setVisibilityForLayoutItem() {
        layoutMenuItem.setVisible(!LayoutType.List.equals(getLayoutType()));
    }

    @Override
    public void onResume() {
        super.onResume();
        resume();
        reportSessionToMonitor();
    }

    @Override
    public void onPause() {
        super.onPause();
        pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroy();
        setWidgetController(null);
        recyclerGridView = null;
        emptyView = null;
    }

    @Override
    public void updateRecyclerView() {
        if (recyclerGridView != null && recyclerGridView.getAdapter() != null) {
            recyclerGridView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public String getSearchFromFilter() {
        Bundle extras = getArguments();
        if (extras != null) {
            return extras.getString(EXTRA_FILTER_FROM_SEARCH, "ALL");
        }
        return "ALL";
    }

    /**
     * Shows the list when it has items, the placeholder otherwise. Callers pass true when the state
     * behind the placeholder changed (a refresh or a scan ended), so the placeholder is built again.
     */
    @Override
    public void updateEmptyView(boolean hasItems) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUIThread(() -> updateEmptyView(hasItems));
            return;
        }
        if (recyclerGridView == null || emptyView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerGridView.getAdapter();
        boolean empty = adapter == null || adapter.getItemCount() == 0;
        if (empty) {
            // The search placeholder is built again each time, so its text is the current query
            if (hasItems || emptyView.getTag() != getExpectedEmptyViewTag() || emptyView.getTag() == SEARCH_EMPTY_VIEW_TAG) {
                emptyView.removeAllViews();
                emptyView.setTag(null);
                inflateEmptyView(emptyView);
            }
            emptyView.setVisibility(View.VISIBLE);
            recyclerGridView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerGridView.setVisibility(View.VISIBLE);
        }
    }

    protected void inflateSearchEmptyView(ViewGroup container) {
        View.inflate(getContainerActivity(), R.layout.vwsourceviewplaceholderbig, container);
        TextView title = (TextView) container.findViewById(R.id.sourceviewplaceholder_lblTitle);
        title.setText(localization.getLanguage("search_no_results"));
        TextView placeHolderText = (TextView) container.findViewById(R.id.sourceviewplaceholder_lblPlaceholder);
        placeHolderText.setText(getController().getSearchFilter());
        ImageView image = (ImageView) container.findViewById(R.id.sourceviewplaceholder_imgPlaceholder);
        image.setVisibility(View.GONE);
        container.setTag(SEARCH_EMPTY_VIEW_TAG);
    }

    @Override
    public void scrollToTop() {
        if (recyclerGridView != null) {
            recyclerGridView.scrollToPosition(0);
        }
    }

    @Override
    public void scrollToItem(long itemId) {
        if (recyclerGridView == null || recyclerGridView.getAdapter() == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerGridView.getAdapter();
        for (int position = 0; position < adapter.getItemCount(); position++) {
            if (adapter.getItemId(position) == itemId) {
                recyclerGridView.scrollToPosition(position);
                return;
            }
        }
        Log.info(TAG_LOG, "Item not found in the list: " + itemId);
    }

    @Override
    public void runOnUIThread(Runnable runnable) {
        if (getContainerActivity() != null) {
            getContainerActivity().runOnUiThread(runnable);
        }
    }

    public boolean runOnSeparateThread() {
        return getController().runOnSeparateThread();
    }
}
