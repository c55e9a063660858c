/*
 * Shows one source plugin's labels in a RecyclerView laid out as a list or an auto-sized grid,
 * configured entirely by the fragment arguments. onCreate resolves the plugin and builds the
 * LabelsViewController, which must exist before onCreateView and onActivityCreated use it. The
 * controller pushes data and state back through setLabels, setLoadingViewVisibility and
 * updateView. User actions (tap, long-press multiselect, the create menu item, name prompts)
 * either call the controller directly or start AndroidPickItemsFromSource for a result.
 * labelForPickActivity carries the target label across that round trip and is kept in saved
 * instance state.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.android.AndroidUtils;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.JITTipsController;
import com.gallavio.android.activities.adapter.LabelsRVAdapter;
import com.gallavio.android.adapters.TransferViewAdapter;
import com.gallavio.android.cast.MenuCastController;
import com.gallavio.android.controller.AdapterProviderFactory;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.monitor.LabelsSharingReporter;
import com.gallavio.client.services.ExternalServices;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.LabelPickerCallback;
import com.gallavio.client.ui.MainScreen;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.Scrollable;
import com.gallavio.client.ui.view.LabelActionsView;
import com.gallavio.client.ui.view.LabelsAnalyticsReporterView;
import com.gallavio.client.ui.view.LabelsView;
import com.gallavio.functional.Consumer;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.platform.storage.CursorQueryResult;
import com.gallavio.platform.util.AndroidDataUtils;
import com.gallavio.storage.QueryResult;
import com.gallavio.util.BottomBarIndex;
import com.gallavio.util.JsonParserImpl;
import com.gallavio.util.Log;
import com.jazz.androidsync.R;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class LabelsFragment extends BasicFragment
        implements LabelsViewController.LabelClickHandler, Scrollable, LabelActionsView, LabelsAnalyticsReporterView, LabelsView
{

    /**
     * Argument keys read from getArguments() when the fragment is created, when its views are
     * built and when the grid is resized.
     */
    public static final String EXTRA_IS_LABEL_PICKER = "EXTRA_IS_LABEL_PICKER";
    public static final String EXTRA_LABELS_VIEW_ORIGINS = "EXTRA_LABELS_VIEW_ORIGINS";
    public static final String EXTRA_LABELS_INCLUDE_JOINED_COLLABORATIVE = "EXTRA_LABELS_INCLUDE_JOINED_COLLABORATIVE";
    public static final String EXTRA_EXCLUDED_LABEL_ID = "EXTRA_EXCLUDED_LABEL_ID";
    public static final String EXTRA_LAYOUT_TYPE = "EXTRA_LAYOUT_TYPE";
    /**
     * Layout type values for EXTRA_LAYOUT_TYPE; createLayoutManager falls back to the list layout
     * when the key is absent or holds any other value.
     */
    public static final String LAYOUT_TYPE_LIST = "LIST";
    public static final String LAYOUT_TYPE_GRID = "GRID";
    /**
     * Minimum grid cell width in pixels; the available width is divided by it to get the column
     * count, with defaultMinCellSize used when the argument is absent.
     */
    public static final String EXTRA_LAYOUT_MIN_CELL_SIZE = "EXTRA_LAYOUT_MIN_CELL_SIZE";
    public static final String EXTRA_LABELS_PROVIDER_TYPE = "EXTRA_LABELS_PROVIDER_TYPE";
    /**
     * Starts from the arguments, becomes true whenever a LabelPickerCallback host is notified of a
     * selection, and is reset on detach.
     */
    protected boolean isLabelPicker = false;
    protected SourcePlugin sourcePlugin;
    protected Controller controller;
    protected LabelsViewController labelsViewController;
    protected ExternalServices externalServices;
    protected RecyclerView labelsRecyclerView;
    /**
     * Label a pick-items activity is acting on; set just before the activity starts, saved across
     * recreation, and cleared once the result is handled or cancelled.
     */
    private Label labelForPickActivity = null;
    private static final String TAG_LOG = "LabelsFragment";
    /**
     * Request codes that let onActivityResult tell which pick flow returned.
     */
    private static final int REQUEST_CODE_PICK_FROM_SOURCE_TO_CREATE = 2;
    private static final int REQUEST_CODE_PICK_FROM_SOURCE_TO_COVER = 3;
    private static final int REQUEST_CODE_PICK_FROM_SOURCE_TO_ADDTO = 4;
    /**
     * Bundle key for labelForPickActivity, prefixed with the class's simple name.
     */
    private static final String STATE_PARAM_LABEL_ID_FOR_PICK_ACTION =
            LabelsFragment.class.getSimpleName() + "STATE_PARAM_LABEL_ID_FOR_PICK_ACTION";
    private LabelsRVAdapter labelsRVAdapter;

    private ViewGroup emptyView;
    private ViewGroup loadingView;

    private String[] origins;
    private View.OnLayoutChangeListener layoutChangeListener;
    /**
     * Pixel size of the search suggestion thumbnail dimension, read in onCreate as the fallback
     * grid cell width.
     */
    private int defaultMinCellSize;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onCreate");
        }

        // The controller comes from the app initializer here, while createLabelsViewController
        // passes Controller.getInstance() instead.
        AppInitializer appInitializer = AppInitializer.i(getActivity());
        controller = appInitializer.getController();

        Bundle arguments = getArguments();
        // A null argument bundle is swapped for an empty one so the key lookups below work, and it
        // then fails the plugin-id check.
        if (arguments == null) {
            arguments = new Bundle();
        }

        // Without a plugin id the method logs and returns, leaving sourcePlugin,
        // labelsViewController and externalServices unset.
        if (!arguments.containsKey("REFRESHABLE_PLUGIN_ID_PARAM")) {
            Log.error(TAG_LOG, "Source plugin id param not found");
            return;
        }

        defaultMinCellSize = getContext().getResources().getDimensionPixelSize(R.dimen.search_suggestion_thumbnail);

        isLabelPicker = arguments.getBoolean(EXTRA_IS_LABEL_PICKER, false);
        origins = arguments.getStringArray(EXTRA_LABELS_VIEW_ORIGINS);

        int refreshablePluginId = arguments.getInt("REFRESHABLE_PLUGIN_ID_PARAM");
        sourcePlugin = appInitializer.getRefreshablePluginManager().getSourcePlugin(refreshablePluginId);

        // Must run after sourcePlugin and origins are assigned, because both are handed to the
        // controller's constructor.
        labelsViewController = createLabelsViewController();
        externalServices = appInitializer.getController().getExternalServices();

        // Needed so the framework calls onCreateOptionsMenu and onPrepareOptionsMenu for this
        // fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Builds the controller with this fragment as its view, then applies the optional argument
     * filters: joined collaborative labels, one excluded label id, and an ordering parsed from
     * JSON into a LinkedHashMap so the key order of the JSON is kept.
     */
    @NonNull
    protected LabelsViewController createLabelsViewController() {

        LabelsViewController labelsViewController =
                new LabelsViewController(
                        this,
                        sourcePlugin,
                        Controller.getInstance(),
                        getContainerUiScreen(),
                        origins
                );

        Bundle arguments = getArguments();

        if (arguments != null) {
            boolean includeJoinedCollaborative = arguments.getBoolean(EXTRA_LABELS_INCLUDE_JOINED_COLLABORATIVE, false);
            if (includeJoinedCollaborative) {
                labelsViewController.withJoinedCollaborativeLabels();
            }

            if (arguments.containsKey(EXTRA_EXCLUDED_LABEL_ID)) {
                labelsViewController.excludeLabelWith(arguments.getLong(EXTRA_EXCLUDED_LABEL_ID));
            }

            String orderByStringified = arguments.getString("EXTRA_ORDER_BY");
            if (orderByStringified != null) {
                labelsViewController.withOrderBy(JsonParserImpl.getNewInstance().fromJson(orderByStringified, new LinkedHashMap().getClass()));
            }
        }

        return labelsViewController;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // setupRecyclerView runs first so the adapter exists before the empty and loading views
        // are configured from the controller.
        View fragmentContentView = inflater.inflate(R.layout.fralabels, container, false);

        setupRecyclerView(fragmentContentView);

        emptyView = fragmentContentView.findViewById(R.id.actlabel_emptyview);

        inflateEmptyView(emptyView);

        loadingView = fragmentContentView.findViewById(R.id.sourceviewloadingplaceholder);

        initLoadingView();
        // sync the loading view with the current loading state
        setLoadingViewVisibility(labelsViewController.isLoading());

        return fragmentContentView;
    }

    @Override
    public void onResume() {

        // The loading state is re-synced on every resume, because it may have changed while the
        // fragment was paused.
        super.onResume();

        // sync the loading view with the current loading state
        setLoadingViewVisibility(labelsViewController.isLoading());

        showJITIfNeeded();
    }

    /**
     * Shows the add-label tip only when the list is empty and this plugin is the visible one.
     * Inside a MainScreen that means the bottom bar position maps to this plugin's id; in any
     * other host the labels count as shown. Any pending tooltip task is disposed first.
     */
    private void showJITIfNeeded() {
        boolean isLabelsShown = true;
        if (getContainerActivity() instanceof MainScreen) {
            MainScreen mainScreen = (MainScreen) getContainerActivity();
            isLabelsShown = BottomBarIndex.getPluginIdByPosition(mainScreen.getBottomBarPosition()) == sourcePlugin.getId();
        }

        if (isEmptyViewVisible() && isLabelsShown) {
            JITTipsController jitTipsController = new JITTipsController();
            jitTipsController.disposeLastTooltipTask();
            jitTipsController.showJitTipsWithSource(
                    getContainerActivity(),
                    JITTipsController.TipTag.LABELS,
                    sourcePlugin,
                    JITTipsController.Tip.LABELS_FRAGMENT_ADD_LABEL
            );
        }
    }

    /**
     * Only grid layouts are resized. The update is posted so the layout manager's width is read
     * after layout has finished. For example, a width of 1080 px with 300 px cells gives 3
     * columns.
     */
    private void updateColumnsSpan() {
        Bundle arguments = getArguments();
        if (LAYOUT_TYPE_GRID.equals(arguments.getString(EXTRA_LAYOUT_TYPE))) {
            GridLayoutManager layoutManager = (GridLayoutManager) labelsRecyclerView.getLayoutManager();
            labelsRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    layoutManager.setSpanCount(computeSpanCount(layoutManager.getWidth()));
                }
            });
        }
    }

    /**
     * Posted to the view's queue so callers on any thread can use it. GONE removes the placeholder
     * from layout entirely. Calls made before onCreateView has found the view are logged and
     * dropped.
     */
    @Override
    public void setLoadingViewVisibility(final boolean visible) {

        if (loadingView == null) {
            Log.debug(TAG_LOG, "no loading view found, unable to set visibility");
            return;
        }
        loadingView.post(new Runnable() {
            public void run() {
                loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
                Log.debug(TAG_LOG, "update loading view: loading is " + visible + " setting visibility to " + (visible ? "Visible" : "Gone"));
            }
        });


    }


    @Override
    public void updateView() {
        // Forces a full rebind of every row rather than a targeted item update.
        getRecyclerViewAdapter().notifyDataSetChanged();
    }

    /**
     * Title and image are optional in the placeholder layout; each is filled only if it is found.
     */
    private void initLoadingView() {

        TextView lblTitle = (TextView) loadingView.findViewById(R.id.sourceviewloadingplaceholder_lblTitle);
        if (lblTitle != null) {
            lblTitle.setText(labelsViewController.getLoadingViewTitle());
        }

        ImageView imgPlaceholder = (ImageView) loadingView.findViewById(R.id.sourceviewloadingplaceholder_imgPlaceholder);
        if (imgPlaceholder != null) {
            imgPlaceholder.setImageResource(labelsViewController.getLoadingViewImage());
        }
    }

    /**
     * Creates the adapter before the layout manager, because the grid's span lookup queries the
     * adapter, and registers this fragment as the controller's click handler.
     */
    protected void setupRecyclerView(View fragmentContentView) {
        labelsRecyclerView = fragmentContentView.findViewById(R.id.actlabel_list);

        labelsRVAdapter = createAdapter();

        ViewCompat.setNestedScrollingEnabled(labelsRecyclerView, true);
        labelsRecyclerView.setHasFixedSize(true);
        labelsRecyclerView.setAdapter(getRecyclerViewAdapter());

        labelsViewController.setLabelClickHandler(this);

        labelsRecyclerView.setLayoutManager(createLayoutManager());

        // All-zero bounds are skipped, as they occur when the view has no layout yet. Only
        // horizontal changes recompute columns; a height change alone leaves the span as it is.
        layoutChangeListener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (left == 0 && top == 0 && right == 0 && bottom == 0) {
                return;
            }
            if (left != oldLeft || right != oldRight) {
                updateColumnsSpan();
            }
        };

        labelsRecyclerView.addOnLayoutChangeListener(layoutChangeListener);
    }

    /**
     * Layout and refresh code reach the adapter through this method, while cursor and selection
     * work uses labelsRVAdapter directly.
     */
    protected RecyclerView.Adapter getRecyclerViewAdapter() {
        return labelsRVAdapter;
    }

    /**
     * The provider type defaults to "LABELS_LIST". Sharing availability is evaluated once, at
     * creation, with the isLabelPicker value at that moment.
     */
    protected LabelsRVAdapter createAdapter() {
        Bundle arguments = getArguments();

        String adapterType = arguments.getString(EXTRA_LABELS_PROVIDER_TYPE, "LABELS_LIST");

        return AdapterProviderFactory.getAdapterProvider(adapterType)
                .createAdapter((Screen) getContainerUiScreen(), labelsViewController, sourcePlugin, isLabelSharingAvailable());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);

        // The create menu is offered only when the origins include Labels.Origin.DEFAULT.
        if (!includesOmhOrigin(origins)) {
            return;
        }

        // If the host menu already holds the add-label item, inflating again would add duplicate
        // entries.
        if (menu.findItem(R.id.menuid_addlabel) != null) {
            return;
        }

        menuInflater.inflate(R.menu.menu_labels_view, menu);
        MenuItem searchItem = menu.findItem(R.id.menuid_label_create);
        // The create item's title is localised with the plugin's tag so the wording fits the
        // source.
        String labelsViewMenuCreate = this.controller.getLocalization().getLanguageWithSource("labels_view_menu_create", sourcePlugin.getTag());
        searchItem.setTitle(labelsViewMenuCreate);
    }

    /**
     * Returns true on the first origin name that parses to DEFAULT. Names that fail to parse are
     * skipped, and an empty array yields false.
     */
    private boolean includesOmhOrigin(String[] origins) {
        for (String originName: origins) {
            try {
                Labels.Origin origin = Labels.Origin.from(originName);
                if (origin.equals(Labels.Origin.DEFAULT)) {
                    return true;
                }
            } catch (Labels.Origin.InvalidOriginException e) {
            }
        }
        return false;
    }

    /**
     * Same scan as includesOmhOrigin, matching FACE instead of DEFAULT.
     */
    private boolean includesFaceOrigin(String[] origins) {
        for (String originName: origins) {
            try {
                Labels.Origin origin = Labels.Origin.from(originName);
                if (origin.equals(Labels.Origin.FACE)) {
                    return true;
                }
            } catch (Labels.Origin.InvalidOriginException e) {
            }
        }
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Cast items follow the plugin's cast support. Add-label and new-search stay as they are,
        // and label-create stays only for media plugins. Every other item is hidden, including
        // items contributed by the host.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            if (MenuCastController.isCastMenuItem(menuItem)) {
                menuItem.setVisible(sourcePlugin.supportsItemCast());
            } else if (menuItem.getItemId() != R.id.menuid_addlabel
                    && menuItem.getItemId() != R.id.menuid_new_search
                    && !(menuItem.getItemId() == R.id.menuid_label_create && sourcePlugin.isMedia())) {
                menuItem.setVisible(false);
            }
        }

        // Re-checked here because menu preparation also happens when the bottom bar switches to
        // this plugin.
        showJITIfNeeded();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        if (item.getItemId() == R.id.menuid_label_create) {
            // Id -1 marks a label that does not exist yet; promptLabelName relies on it to choose
            // create over rename.
            Label label = new Label(-1L, "");
            // A label type is set only when the plugin's media types map to one; otherwise the
            // label keeps its default.
            String labelType = Labels.getLabelTypeFromMediaTypes(sourcePlugin.getSapiMediaTypes());
            if (labelType != null) {
                label.setLabelType(labelType);
            }

            promptLabelName(label);
        }
        // Returns true for every item, so the selection is reported as consumed even when nothing
        // matched.
        return true;
    }

    protected RecyclerView.LayoutManager createLayoutManager() {
        Bundle arguments = getArguments();

        String layoutType = arguments.getString(EXTRA_LAYOUT_TYPE, LAYOUT_TYPE_LIST);

        switch (layoutType) {
            case LAYOUT_TYPE_GRID:
                // Starts with 3 columns; updateColumnsSpan replaces the count once the real width
                // is known.
                final GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3);

                gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        int itemViewType = getRecyclerViewAdapter().getItemViewType(position);
                        // these item view types take the whole row
                        if (itemViewType == TransferViewAdapter.VIEW_TYPE_DOWNLOAD || itemViewType == TransferViewAdapter.VIEW_TYPE_UPLOAD) {
                            // With 4 columns, a transfer row takes all 4 cells while each label
                            // takes 1.
                            return gridLayoutManager.getSpanCount();
                        }
                        return 1;
                    }
                });

                return gridLayoutManager;
            case LAYOUT_TYPE_LIST:
            default:
                return new LinearLayoutManager(getContext());
        }
    }

    /**
     * Integer division rounds down, and the result is never below 1. A 200 px width with 300 px
     * cells gives 0, which is clamped to 1.
     */
    private int computeSpanCount(int width) {
        int gridSize = getGridSize();
        return Math.max(1, width / gridSize);
    }

    private int getGridSize() {
        return getArguments().getInt(EXTRA_LAYOUT_MIN_CELL_SIZE, defaultMinCellSize);
    }

    @Override
    public void onDestroy() {
        // Wrapped so that super.onDestroy still runs if any step throws, for example when onCreate
        // returned early and these fields are null.
        try {
            labelsRecyclerView.removeOnLayoutChangeListener(layoutChangeListener);
            labelsViewController.onDestroy();
            labelsRecyclerView.setAdapter(null);
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Something went wrong ", e);
        }
        super.onDestroy();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The controller's screen setup is deferred until the host activity and this fragment's
        // views exist.
        labelsViewController.initScreen();
    }



    private void inflateEmptyView(ViewGroup emptyView) {
        // The big placeholder layout is inflated into the empty-view container, and its texts and
        // image come from the controller.
        View.inflate(this.getContainerActivity(), R.layout.vwsourceviewplaceholderbig, emptyView);

        TextView lblTitle = (TextView) emptyView.findViewById(R.id.sourceviewplaceholder_lblTitle);
        TextView lblPlaceHolder = (TextView) emptyView.findViewById(R.id.sourceviewplaceholder_lblPlaceholder);
        TextView lblPlaceHolderExtra = (TextView) emptyView.findViewById(R.id.sourceviewplaceholder_lblPlaceholderExtra);
        ImageView imgPlaceholder = (ImageView) emptyView.findViewById(R.id.sourceviewplaceholder_imgPlaceholder);

        lblTitle.setText(labelsViewController.getEmptyViewTitle());
        lblPlaceHolder.setText(labelsViewController.getEmptyViewText());
        String stepsText = labelsViewController.getEmptyViewStepsText();
        // The extra steps line is made visible only when the controller returns text; otherwise it
        // keeps the visibility set in the layout.
        if (stepsText != null) {
            lblPlaceHolderExtra.setVisibility(View.VISIBLE);
            lblPlaceHolderExtra.setText(stepsText);
        }
        imgPlaceholder.setImageResource(labelsViewController.getEmptyViewResourceId());
    }

    @Override
    public void setLabels(final QueryResult queryResult) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (labelsRVAdapter != null) {
                        CursorQueryResult cursorQueryResult = (CursorQueryResult) queryResult;
                        labelsRVAdapter.changeCursor(cursorQueryResult.getCursor());

                        // This count-based visibility is immediately overridden by
                        // updateEmptyViewVisibility, which uses the adapter's count after the
                        // swap.
                        emptyView.setVisibility(queryResult.getCount() == 0 ? View.VISIBLE : View.INVISIBLE);

                        updateEmptyViewVisibility();
                    } else {
                        queryResult.close();
                    }
                }
            });
        } else {
            queryResult.close();
        }
    }

    /**
     * INVISIBLE rather than GONE, so the empty view keeps its place in the layout.
     */
    protected void updateEmptyViewVisibility() {
        if (isEmptyViewVisible()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Based on the adapter's item count, not on the empty view's current visibility.
     */
    protected boolean isEmptyViewVisible() {
        return labelsRVAdapter.getItemCount() == 0;
    }

    @Override
    public void promptLabelName(final Label label) {
        if (!hasNetwork()) {
            return;
        }

        final Localization lc =  controller.getLocalization();
        PlatformFactory.getDialogManager().showEditTextDialog(getActivity(),
            lc.getLanguageWithSource("add_to_label_picker_add_label_dialog_title", sourcePlugin.getTag()),
            label.getName(),
                false,
            lc.getLanguage("dialog_ok"),
            (String s) -> {
                // The Runnable is built and run at once, so this work runs synchronously inside
                // the dialog callback.
                new Runnable() {
                    @Override
                    public void run() {
                        if (s.length() == 0) {
                            controller.getDisplayManager().showMessage(lc.getLanguageWithSource("add_to_label_picker_add_label_empty_name", sourcePlugin.getTag()));
                            return;
                        }
                        if (hasNetwork()) {
                            label.setName(s);
                            if (label.getId() == -1) {
                                launchPickItemActivity(label, LaunchPickItemOptions.CREATE);
                            } else {
                                labelsViewController.renameLabel(label);
                            }
                        }

                    }
                }.run();
            },
            lc.getLanguage("dialog_cancel"),
            null
        );

    }

    protected boolean hasNetwork() {
        // When there is no connection, this shows the no-connection message and returns false.
        return controller.getDisplayManager().isConnectionAvailableOrDisplayMessage((Screen) getContainerUiScreen(), controller.getLocalization().getLanguage("no_connection_toast"));
    }

    @Override
    public void launchPickItemActivity(Label label, LaunchPickItemOptions launchPickItemOptions) {
        SourcePlugin launchedPlugin;

        if (LaunchPickItemOptions.CREATE.equals(launchPickItemOptions)) {
            //always work with the plugin you were launched from for create
            launchedPlugin = sourcePlugin;
        } else {
            launchedPlugin = controller.getLabels().getSourcePluginForLabel(controller.getRefreshablePluginManager(), label);
            if (launchedPlugin == null) {
                //fallback
                launchedPlugin = sourcePlugin;
            }
        }

        this.labelForPickActivity = label;

        Intent i = new Intent(getContainerActivity(), AndroidPickItemsFromSource.class);
        i.putExtra(AndroidPickItemsFromSource.REQUEST_REFRESHABLE_PLUGIN_ID, launchedPlugin.getId());

        int onResultInt = 0;
        switch (launchPickItemOptions) {
            case CREATE: {
                // CREATE and ADDTO build the same config and differ only in the request code.
                AndroidPickItemsFromSource.Config config = new AndroidPickItemsFromSource.Config();
                config.doneActionMessage = controller.getLocalization().getLanguage("menu_pick_item_from_source_done_for_labels");
                i.putExtra(AndroidPickItemsFromSource.REQUEST_CONFIG, config);
                onResultInt = REQUEST_CODE_PICK_FROM_SOURCE_TO_CREATE;
            }
            break;
            case ADDTO: {
                AndroidPickItemsFromSource.Config config = new AndroidPickItemsFromSource.Config();
                config.doneActionMessage = controller.getLocalization().getLanguage("menu_pick_item_from_source_done_for_labels");
                i.putExtra(AndroidPickItemsFromSource.REQUEST_CONFIG, config);
                onResultInt = REQUEST_CODE_PICK_FROM_SOURCE_TO_ADDTO;
            }
            break;
            case SETCOVER: {
                String title = controller.getLocalization().getLanguage("label_picker_title_setcover");
                String message = controller.getLocalization().getLanguage("menu_pick_item_from_source_done_for_label_cover");

                // Cover picking limits the picker to one item from this label, with a fixed page
                // title regardless of page.
                AndroidPickItemsFromSource.Config config = new AndroidPickItemsFromSource.Config();
                config.isSingleItem = true;
                config.doneActionMessage = message;
                config.pageTitleSupplier = integer -> title;
                config.labelFilter = label.getId();
                i.putExtra(AndroidPickItemsFromSource.REQUEST_CONFIG, config);
                onResultInt = REQUEST_CODE_PICK_FROM_SOURCE_TO_COVER;
            }
            break;
        }

        startActivityForResult(i,onResultInt);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so a pick flow still in progress survives the fragment being recreated while the
        // other activity is in front.
        if (labelForPickActivity != null) {
            outState.putSerializable(STATE_PARAM_LABEL_ID_FOR_PICK_ACTION, labelForPickActivity);
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(STATE_PARAM_LABEL_ID_FOR_PICK_ACTION)) {
                labelForPickActivity = (Label) savedInstanceState.getSerializable(STATE_PARAM_LABEL_ID_FOR_PICK_ACTION);
            }
        }
    }

    //region LabelActions


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed pick clears the pending label and does nothing else. Each handled
        // case reads the chosen ids from the result extras. Request codes not listed fall through
        // and also clear the label.
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != Activity.RESULT_OK) {
            labelForPickActivity = null;
            return;
        }

        Bundle extras;
        long [] itemIds;

        switch (requestCode) {
            case REQUEST_CODE_PICK_FROM_SOURCE_TO_CREATE: {
                extras = data.getExtras();
                itemIds = extras.getLongArray(AndroidPickItemsFromSource.RESULT_ITEM_IDS);
                // The create flow passes the still-unsaved label (id -1) to addToLabel together
                // with the picked ids.
                addToNewLabel(itemIds);
            }
            break;
            case REQUEST_CODE_PICK_FROM_SOURCE_TO_ADDTO:
                extras = data.getExtras();
                itemIds = extras.getLongArray(AndroidPickItemsFromSource.RESULT_ITEM_IDS);
                labelsViewController.addToLabel(AndroidUtils.convertLongArray(itemIds), labelForPickActivity, false);
                break;
            case REQUEST_CODE_PICK_FROM_SOURCE_TO_COVER:
                extras = data.getExtras();
                itemIds = extras.getLongArray(AndroidPickItemsFromSource.RESULT_ITEM_IDS);
                // Only the first id is used, matching the single-item cover picker.
                labelsViewController.setCover(itemIds[0], labelForPickActivity);
                break;
        }

        labelForPickActivity = null;
    }

    /**
     * Hands the picked ids and the pending label to the controller, then clears the label.
     */
    protected void addToNewLabel(long itemIds[]) {
        labelsViewController.addToLabel(AndroidUtils.convertLongArray(itemIds), labelForPickActivity, false);
        labelForPickActivity = null;
    }

    @Override
    public void onDetach() {
        if (labelsRVAdapter != null) {
            // Passing null releases the adapter's current cursor when the fragment leaves its
            // activity.
            labelsRVAdapter.changeCursor(null);
        }
        isLabelPicker = false;
        super.onDetach();
    }

    @Override
    public boolean isLabelPicker() {
        return isLabelPicker;
    }

    /**
     * Case-insensitive scan of every row in the adapter's cursor; an empty cursor returns false.
     * It moves the shared cursor's position as a side effect.
     */
    public boolean isLabelNameThere(String labelName) {
        Cursor cursor = labelsRVAdapter.getCursor();
        cursor.moveToFirst();

        if (!cursor.isAfterLast()) {
            do {
                Label label = AndroidDataUtils.parseLabel(cursor);
                String currLabelName = label.getName();
                if (currLabelName.equalsIgnoreCase(labelName)) {
                    return true;
                }
            } while (cursor.moveToNext());
        }

        return false;
    }

    @Override
    public void handleLabelClick(Label selectedLabel) {

        // While multiselect is active, a tap only toggles selection and never opens or reports the
        // label.
        if (isMultiSelectOn()) {
            toggleSelection(selectedLabel);
            return;
        }

        // Both the host activity and the target fragment are told if they implement
        // LabelPickerCallback. Notifying either sets isLabelPicker, so the filtered view below is
        // then skipped.
        notifyCallerOfSelectedLabel(selectedLabel, getContainerActivity());
        notifyCallerOfSelectedLabel(selectedLabel, getTargetFragment());

        if (!isLabelPicker()) {
            launchSourceFilteredView(selectedLabel);
        }
    }

    /**
     * Deselecting the last label finishes the action mode, which clears the selection and nulls
     * actionmode in onDestroyActionMode. Otherwise the title shows the localised selected count.
     */
    private void toggleSelection(Label selectedLabel) {
        labelsRVAdapter.toggleSelectionById(selectedLabel.getId());
        int count = labelsRVAdapter.getSelectedItemCount();

        if (count == 0) {
            actionmode.finish();
        } else {
            Localization localization = Controller.getInstance().getLocalization();
            actionmode.setTitle(localization.getLanguageWithNumber("actionbar_items_selected", count));
            actionmode.invalidate();
        }
    }

    /**
     * Non-null exactly while the multiselect action mode is running; isMultiSelectOn relies on
     * this.
     */
    private ActionMode actionmode;

    private boolean isMultiSelectOn() {
        return actionmode != null;
    }

    @Override
    public boolean handleLabelLongClick(Label selectedLabel) {
        // Long-press does nothing unless the EXTRA_LABELS_SUPPORT_MULTISELECT argument is true.
        if (!isMultiSelectEnabled()) {
            return false;
        }

        if (actionmode == null) {
            AppCompatActivity supportActivity = (AppCompatActivity) getActivity();
            if (supportActivity == null) {
                return false;
            }

            actionmode = supportActivity.startSupportActionMode(getActionmodeCallback());
        }

        // Because actionmode is now set, handleLabelClick toggles the label. The first long-press
        // thus starts the mode with one label selected, giving a count of 1.
        handleLabelClick(selectedLabel);
        return true;
    }

    private boolean isMultiSelectEnabled() {
        Bundle arguments = getArguments();
        return arguments != null && arguments.getBoolean("EXTRA_LABELS_SUPPORT_MULTISELECT", false);
    }

    private ActionMode.Callback getActionmodeCallback() {

        // Inflates the merge menu once; onPrepareActionMode returns false because nothing is
        // updated on invalidate.
        return new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater menuInflater = mode.getMenuInflater();
                menuInflater.inflate(R.menu.labels_multiselect_menu, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_merge_labels:
                        return mergeLabels(mode);
                    default:
                        return false;
                }
            }

            protected boolean mergeLabels(ActionMode mode) {
                // Merge messages are shown as alert dialogs, and the mode ends only when the
                // controller reports true through finishConsumer.
                Consumer<String> messageConsumer = s -> showMessage(s);

                Consumer<Boolean> finishConsumer = (Boolean b) -> {
                    if (b) {
                        if (actionmode != null) {
                            actionmode.finish();
                        }
                    }
                };

                return labelsViewController.mergeLabels(labelsRVAdapter.getSelectedItemsIds(),
                        finishConsumer,
                        messageConsumer
                );

            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Runs however the mode ends, so the selection is always cleared and multiselect
                // turned off.
                labelsRVAdapter.clearSelection();
                actionmode = null;
            }
        };
    }

    private void showMessage(String s) {
        PlatformFactory.getDialogManager().showAlertDialog((Screen) getContainerUiScreen(), s);
    }

    /**
     * Takes an Object so both the activity and the target fragment can be passed; null or anything
     * that is not a LabelPickerCallback is ignored.
     */
    private void notifyCallerOfSelectedLabel(Label selectedLabel, Object activity) {
        if (activity instanceof LabelPickerCallback) {
            isLabelPicker = true;
            ((LabelPickerCallback) activity).onLabelSelected(selectedLabel);
        }
    }

    protected void launchSourceFilteredView(Label label) {
        // Opens the label through the display manager, passing null as the second argument.
        Controller.getInstance().getDisplayManager().showLabel(label, null);
    }
    //endregion

    protected boolean isLabelSharingAvailable() {
        // Depends on isLabelPicker, so the result differs for picker and normal use.
        return labelsViewController.isShareAvailable(sourcePlugin, externalServices, isLabelPicker);
    }

    //region labelsanalytics view
    @Override
    public void reportAnalytics(String eventName, HashMap<String, String> customParams) {
        // Analytics events are forwarded with this fragment's log tag.
        LabelsSharingReporter.reportAnalytics(eventName, customParams, TAG_LOG);
    }
    //endregion

    @Override
    public void scrollToTop() {
        // Jumps without smooth scrolling.
        labelsRecyclerView.scrollToPosition(0);
    }

    @Override
    public void scrollToItem(long id) {

        // Linear search of adapter item ids. If no id matches, the position stays 0 and the list
        // scrolls to the top; nothing happens before the RecyclerView exists.
        if (labelsRecyclerView != null) {
            int position = 0;
            RecyclerView.Adapter adapter = labelsRecyclerView.getAdapter();

            int childCount = adapter.getItemCount();
            for (int i = 0; i < childCount; i++) {
                long itemId = adapter.getItemId(i);
                if (itemId == id) {
                    position = i;
                    break;
                }
            }

            labelsRecyclerView.scrollToPosition(position);
        }

    }
}
