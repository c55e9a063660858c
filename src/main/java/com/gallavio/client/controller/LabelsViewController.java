/*
 * Drives a labels list view for one source plugin: it queries labels using the configured origins,
 * ordering, limit, excluded id and joined-collaborative flag, hands the result to the view and
 * keeps the loading and empty states in step. Re-queries come from three paths: bus messages
 * handled here, membership and metadata messages routed through helper handlers into
 * MetadataTableBasicUpdater callbacks, and a table observer on the shared labels table. Label
 * actions are delegated to a LabelActionsHandler and clicks to an optional LabelClickHandler. The
 * constructor registers every handler and the observer, initScreen runs the first query, and
 * onDestroy must be called to unregister them and cancel pending queries.
 */
package com.gallavio.client.controller;

import android.support.annotation.NonNull;

import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.services.ExternalServiceHandler;
import com.gallavio.client.services.ExternalServices;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.LabelMembershipBusMessage;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.LabelsBusMessage;
import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.MetadataMultipleOperationsBusMessage;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.LabelActionsView;
import com.gallavio.client.ui.view.LabelsAnalyticsReporterView;
import com.gallavio.client.ui.view.LabelsView;
import com.gallavio.functional.Consumer;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.Table;
import com.gallavio.storage.TableObserver;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

public class LabelsViewController implements CommonLabelActions, BusMessageHandler {

    private static final String TAG_LOG = LabelsViewController.class.getSimpleName();

    protected LabelsView labelsView;
    private Screen screen;
    protected SourcePlugin sourcePlugin;
    private Controller controller;
    protected Localization localization;
    private String[] origins;
    /**
     * Maps a column name to an ascending flag; the LinkedHashMap keeps insertion order, so the
     * first entry is the primary sort key. The map is stored by reference, not copied.
     */
    private LinkedHashMap<String, Boolean> orderBy;
    /**
     * Passed unchanged to the query; null until setLimit or withLimit is called.
     */
    private String limit;
    // Whether joined collaborative labels are included in the query
    private boolean includeJoinedCollaborativeLabels = false;
    /**
     * Local id handed to the query as the label to leave out; stays -1 until excludeLabelWith is
     * called.
     */
    private long excludedLabelId = -1;


    protected LabelActionsHandler labelActionsHandler;

    private LabelMembershipTableEventHandler labelMembershipTableEventHandler;
    private MetadataTableBasicUpdater labelMembershipUpdater;

    private MetadataTableBasicUpdater labelsUpdater;
    private LabelsObserver labelsObserver;


    private MetadataTableEventHandler metadataTableEventHandler;
    private MetadataTableBasicUpdater metadataUpdater;

    /**
     * Count from the most recent query result; it is 0 before the first result and when the result
     * was null. isLoading depends on it.
     */
    protected int lastLabelsCount;

    private LabelClickHandler labelClickHandler;

    /**
     * Holds every query subscription so onDestroy can cancel them all at once.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    public interface LabelClickHandler {

        void handleLabelClick(Label label);

        /**
         * @return true if gesture has been consumed
         */
        boolean handleLabelLongClick(Label label);
    }


    /**
     * The screen parameter is declared as Object but cast to Screen, so any other type fails here
     * with ClassCastException. The screen field is assigned before createLabelActionsHandler
     * because the default handler is built with it.
     */
    public LabelsViewController(LabelsView labelsView, SourcePlugin sourcePlugin,
                                Controller controller, Object screen, String[] origins) {
        this.labelsView = labelsView;
        this.sourcePlugin = sourcePlugin;
        this.controller = controller;
        this.localization = controller.getLocalization();
        this.screen = (Screen) screen;
        labelActionsHandler = createLabelActionsHandler(sourcePlugin, controller);
        this.origins = origins;

        // By default labels are ordered by name
        this.orderBy = new LinkedHashMap<>();
        // true means ascending, so the default is name A to Z.
        this.orderBy.put("name", true);

        // Build label membership updater
        labelMembershipTableEventHandler = new LabelMembershipTableEventHandler();
        // All three updaters wrap the same updateLabels callback; they differ only in which source
        // reports the change.
        labelMembershipUpdater = new MetadataTableBasicUpdater(() ->  updateLabels());
        labelMembershipTableEventHandler.setListener(labelMembershipUpdater);

        // Build labels updater
        labelsUpdater = new MetadataTableBasicUpdater(() ->  updateLabels());
        labelsObserver = new LabelsObserver();
        // The observer is registered on the singleton's labels table, and onDestroy unregisters it
        // from the same table, so both must keep going through Controller.getInstance().
        Labels labels = Controller.getInstance().getLabels();
        Table labelsTable = labels.getTable();
        labelsTable.registerObserver(labelsObserver);

        // Build metadata updater
        metadataTableEventHandler = new MetadataTableEventHandler(sourcePlugin.getMetadataTable(), sourcePlugin);
        metadataUpdater = new MetadataTableBasicUpdater(() -> updateLabels());
        metadataTableEventHandler.setListener(metadataUpdater);

        // Registration comes last so every handler and updater it hands to the bus already exists.
        registerBusMessageHandlers();
    }

    public void setLimit(String limit) {
        this.limit = limit;
    }

    private void setIncludeJoinedCollaborativeLabels(boolean includeJoinedCollaborativeLabels) {
        this.includeJoinedCollaborativeLabels = includeJoinedCollaborativeLabels;
    }

    public String getLimit() {
        return limit;
    }

    /**
     * The cast assumes the customization's placeholder content is an Integer resource id.
     */
    public int getLoadingViewImage() {
        return (Integer) Controller.getInstance().getCustomization()
                .getSourcePlaceHolderIcon(sourcePlugin.getId())
                .getContent();
    }

    /**
     * Exclude an item from the list using its localId
     * @param excludedLabelId
     */
    public void excludeLabelWith(long excludedLabelId) {
        this.excludedLabelId = excludedLabelId;
    }

    /**
     * Ask a confirmation and then merge one or more labels
     * @param ids The labels that must be merged
     * @param onStartCallback An optional callback that gets called when the user
     *                        answers the confirmation. The callback has a boolean accept
     *                        parameter (true if user wants to merge).
     * @param onError Receives the error message if fewer than two labels are given
     * @return true if the merging procedure can start, false otherwise
     */
    public boolean mergeLabels(List<Long> ids, Consumer<Boolean> onStartCallback, Consumer<String> onError) {
        // With ids [5, 9] the check passes; with [5] the localized error goes to onError and no
        // dialog is shown.
        if (ids.size() < 2) {
            String error = Controller.getInstance().getLocalization().getLanguage("dialog_merge_error_please_select_multiple");
            onError.accept(error);
            return false;
        }

        // Stops before any label lookup or dialog when the connection check fails.
        if (!Controller.getInstance().getDisplayManager().isConnectionAvailableOrDisplayMessage()) {
            return false;
        }

        Labels labels = new Labels();
        List<Long> guids = new ArrayList<>(ids.size());
        Long guidToHold = null;
        String nameToHold = null;

        // Example: for ids [5, 9, 12], where label 5 has no name and label 9 is named Trip, guids
        // holds all three guids in order, guidToHold is the guid of 9 and nameToHold is Trip, so
        // the dialog asks to merge into Trip. A guid that is not a number is logged and skipped,
        // so guids can be shorter than ids.
        for (long id : ids) {
            try {
                Label lt = labels.getLabel(id);
                Long guid = Long.valueOf(lt.getGuid());
                // Keep the guid and name of the first label that has a name
                if (guidToHold == null && StringUtil.isNotNullNorEmpty(lt.getName())) {
                    nameToHold = lt.getName();
                    guidToHold = guid;
                }
                guids.add(guid);
            } catch (NumberFormatException ignored) {
                Log.error(TAG_LOG, "unable to convert guid to long");
            }
        }

        // Fall back to the first guid if no label has a name
        if (guidToHold == null) {
            guidToHold = guids.get(0);
        }

        Localization localization = Controller.getInstance().getLocalization();
        // The ${NAME} placeholder is replaced literally with the kept label's name.
        String message = nameToHold == null
                ? localization.getLanguage("dialog_confirm_merge_all_unnamed")
                : localization.getLanguage("dialog_confirm_merge_with_name").replace("${NAME}", nameToHold);

        String yes = localization.getLanguage("dialog_confirm_merge_yes");
        String no = localization.getLanguage("dialog_confirm_merge_no");
        // A separate final copy is needed because guidToHold is reassigned above, and lambdas can
        // only capture effectively final locals.
        Long finalGuidToHold = guidToHold;
        // The merge starts only from the yes callback. The optional onStartCallback is told true
        // or false before anything else runs.
        PlatformFactory.getDialogManager().showAlertDialog(screen, null, message,
                yes, () -> {
                    if (onStartCallback != null) {
                        onStartCallback.accept(true);
                    }
                    labelActionsHandler.mergeLabels(guids, finalGuidToHold);
                },
                no, () -> {
                    if (onStartCallback != null) {
                        onStartCallback.accept(false);
                    }
                });

        // true only means the dialog was shown, not that the user confirmed.
        return true;
    }

    /**
     * Creates a LabelsViewController with the default origin
     * @param labelsView
     * @param sourcePlugin
     * @param controller
     */
    public LabelsViewController(LabelsView labelsView, SourcePlugin sourcePlugin,
                                Controller controller, Object screen) {
        // A single-element array with the default origin.
        this(labelsView, sourcePlugin, controller, screen,
                new String[]{Labels.Origin.DEFAULT.toString()});
    }

    public LabelsViewController withLimit(String limit) {
        setLimit(limit);
        return this;
    }

    public LabelsViewController withJoinedCollaborativeLabels() {
        setIncludeJoinedCollaborativeLabels(true);
        return this;
    }

    /**
     * Creates a LabelsViewController with custom origins, ordered by a single field
     * @param orderField the field used to order the labels
     * @param ascending true to order ascending
     */
    public LabelsViewController(LabelsView labelsView, SourcePlugin sourcePlugin,
                                Controller controller, Object screen, String[] origins,
                                String orderField, boolean ascending) {
        // The delegating constructor first registers all handlers and sets the default name
        // ordering, then replaces that ordering with the single given field.
        this(labelsView, sourcePlugin, controller, screen, origins);
        LinkedHashMap<String, Boolean> orderBy = new LinkedHashMap<>();
        orderBy.put(orderField, ascending);
        withOrderBy(orderBy);
    }

    /**
     * Set a custom orderBy variable
     */
    public LabelsViewController withOrderBy(LinkedHashMap<String, Boolean> orderBy) {
        // Replaces the whole map, discarding the default name ordering; it takes effect on the
        // next updateLabels.
        this.orderBy = orderBy;
        return this;
    }

    /**
     * Creates a LabelsViewController with a custom origins and a custom orderBy variable
     */
    public LabelsViewController(LabelsView labelsView, SourcePlugin sourcePlugin,
                                Controller controller, Object screen, String[] origins,
                                LinkedHashMap<String, Boolean> orderBy) {
        this(labelsView, sourcePlugin, controller, screen, origins);
        withOrderBy(orderBy);
    }

    /**
     * Factory hook for subclasses. It runs inside the constructor before origins is set and before
     * subclass field initializers run, so an override must not rely on either.
     */
    @NonNull
    protected LabelActionsHandler createLabelActionsHandler(SourcePlugin sourcePlugin,
                                                            Controller controller) {
        return new LabelActionsHandler(controller, sourcePlugin, screen);
    }


    /**
     * This controller handles label change, labels and refresh messages itself. Membership and
     * metadata messages go to the helper handlers, which reach updateLabels through their
     * updaters. Every registration must be mirrored in unregisterBusMessageHandlers.
     */
    private void registerBusMessageHandlers() {
        BusService.registerMessageHandler(ExternalServiceHandler.LabelChangeMessage.class, this);
        BusService.registerMessageHandler(LabelsBusMessage.class, this);
        BusService.registerMessageHandler(LabelMembershipBusMessage.class, labelMembershipTableEventHandler);
        BusService.registerMessageHandler(MetadataBusMessage.class, metadataTableEventHandler);
        BusService.registerMessageHandler(MetadataMultipleOperationsBusMessage.class, metadataTableEventHandler);
        BusService.registerMessageHandler(RefreshMessage.class, this);
    }

    /**
     * Must list exactly the same class and handler pairs as registerBusMessageHandlers, or a
     * handler stays registered after onDestroy.
     */
    private void unregisterBusMessageHandlers() {
        BusService.unregisterMessageHandler(ExternalServiceHandler.LabelChangeMessage.class, this);
        BusService.unregisterMessageHandler(LabelsBusMessage.class, this);
        BusService.unregisterMessageHandler(LabelMembershipBusMessage.class, labelMembershipTableEventHandler);
        BusService.unregisterMessageHandler(MetadataBusMessage.class, metadataTableEventHandler);
        BusService.unregisterMessageHandler(MetadataMultipleOperationsBusMessage.class, metadataTableEventHandler);
        BusService.unregisterMessageHandler(RefreshMessage.class, this);
    }

    /**
     * Loading visibility is computed from the count before any query, which is 0 at first, and
     * then the first query starts.
     */
    public void initScreen() {
        updateLoadingVisibility();
        updateLabels();
    }

    /**
     * The query runs on the io scheduler using the field values read when the callable runs, and
     * the result is applied on the Android main thread. lastLabelsCount is set before
     * updateLoadingVisibility so isLoading sees the new count. Errors are only logged and leave
     * the view unchanged.
     */
    public void updateLabels() {
        disposables.add(Observable.fromCallable(() -> sourcePlugin.getLabelsForSource(origins, orderBy,
                        limit, includeJoinedCollaborativeLabels, excludedLabelId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(labels -> {
                    // A null result counts as zero labels, and null is still passed to setLabels.
                    lastLabelsCount = labels != null ? labels.getCount() : 0;
                    labelsView.setLabels(labels);
                    updateLoadingVisibility();
                }, (e) -> Log.error(TAG_LOG, () -> "error updating labels", e)));
    }

    protected void updateLoadingVisibility() {
        labelsView.setLoadingViewVisibility(isLoading());
    }

    /**
     * Equal to {@link ShareAbilityManager#isShareAvailable(String, ExternalServices, boolean)}
     */
    public boolean isShareAvailable(SourcePlugin sourcePlugin, ExternalServices externalServices, boolean isNetworkAvailable) {
        // Uses the sourcePlugin argument, not this controller's own field.
        return ShareAbilityManager.isShareAvailable(sourcePlugin.getId(), externalServices, isNetworkAvailable);
    }

    @Override
    public void removeLabel(Label label) {
        labelActionsHandler.askConfirmationAndRemoveLabel(label, null);
    }

    @Override
    public void leaveLabel(Label label) {
        labelActionsHandler.askConfirmationAndLeaveLabel(label, null);
    }

    @Override
    public void renameLabel(Label label) {
        labelActionsHandler.renameLabel(label);
    }

    @Override
    public void addToLabel(Vector<Long> itemIds, Label label, boolean fromOutsideTheApp) {
        labelActionsHandler.addToLabel(itemIds, label, fromOutsideTheApp);
    }

    @Override
    public void removeShareLabel(Label label) {
        // Requires labelsView to also be a LabelsAnalyticsReporterView, or the cast throws.
        labelActionsHandler.removeShareLabel(label, (LabelsAnalyticsReporterView) labelsView);
    }

    @Override
    public void getLink(Label label) {
        labelActionsHandler.getLink(label);
    }

    @Override
    public void shareLink(Label label) {
        labelActionsHandler.shareLink(label);
    }

    @Override
    public void setCover(Long item, Label label) {
        labelActionsHandler.setCover(item, label);
    }

    @Override
    public void playLabelMontage(Label label) {
        labelActionsHandler.playMontage(label);
    }

    @Override
    public void promptLabelName(Label label) {
        // Without network nothing happens. labelsView must also implement LabelActionsView for the
        // cast.
        if (LabelActionsHandler.hasNetwork()) {
            ((LabelActionsView) labelsView).promptLabelName(label);
        }
    }

    @Override
    public void addToLaunchPicker(Label label) {
        // Same network gate; the picker opens in ADDTO mode.
        if (LabelActionsHandler.hasNetwork()) {
            ((LabelActionsView) labelsView).launchPickItemActivity(label,
                    LabelActionsView.LaunchPickItemOptions.ADDTO);
        }
    }

    @Override
    public void setCoverLaunchPicker(Label label) {
        // Same network gate; the picker opens in SETCOVER mode.
        if (LabelActionsHandler. hasNetwork()) {
            ((LabelActionsView) labelsView).launchPickItemActivity(label,
                    LabelActionsView.LaunchPickItemOptions.SETCOVER);
        }
    }

    /**
     * With no click handler set, clicks are ignored.
     */
    public void onLabelClick(Label label) {
        if (labelClickHandler != null) {
            labelClickHandler.handleLabelClick(label);
        }
    }

    public boolean onLabelLongClick(Label label) {
        if (labelClickHandler != null) {
            return labelClickHandler.handleLabelLongClick(label);
        }
        // With no handler the long click reports not consumed.
        return false;
    }

    public void setLabelClickHandler(LabelClickHandler labelClickHandler) {
        this.labelClickHandler = labelClickHandler;
    }

    public String getCounterText(Label label) {
        return label.getLabelItemsAndState(localization);
    }

    /**
     * Picker views and plain list views use different localized keys, each resolved with the
     * source tag.
     */
    public String getEmptyViewTitle() {
        return labelsView.isLabelPicker()
                ? localization.getLanguageWithSource("label_picker_empty_title", sourcePlugin.getTag())
                : localization.getLanguageWithSource("labels_empty_title", sourcePlugin.getTag());
    }

    public String getLoadingViewTitle() {
        return localization.getLanguage("loading_string");
    }

    public boolean isLoading() {
        // Loading only while nothing has been loaded and a media refresh is running: a count of 0
        // during a refresh gives true, and a count of 3 during a refresh gives false.
        return this.lastLabelsCount == 0 && controller.getRefreshTrigger().isMediaRefreshInProgress();
    }

    public String getEmptyViewText() {
        return labelsView.isLabelPicker()
                ? localization.getLanguageWithSource("label_picker_empty_text", sourcePlugin.getTag())
                : localization.getLanguageWithSource("labels_empty_text", sourcePlugin.getTag());
    }

    public String getEmptyViewStepsText() {
        // For now we're not showing steps
        return null;
    }

    public int getEmptyViewResourceId() {
        return (Integer) controller.getCustomization()
                .getSourceLabelsPlaceHolderIcon(sourcePlugin.getId())
                .getContent();
    }

    /**
     * Order matters: bus handlers are unregistered and pending queries disposed first, so no new
     * result reaches the view; then listeners are detached and the updaters destroyed and nulled.
     * Nulling labelsUpdater makes late LabelsObserver callbacks no-ops. The controller should not
     * be reused afterwards, because a disposed CompositeDisposable disposes anything added later.
     */
    public void onDestroy() {
        unregisterBusMessageHandlers();
        disposables.dispose();

        labelMembershipTableEventHandler.setListener(null);
        if (labelMembershipUpdater != null) {
            labelMembershipUpdater.onDestroy();
            labelMembershipUpdater = null;
        }

        Labels labels = Controller.getInstance().getLabels();
        Table labelsTable = labels.getTable();
        labelsTable.unregisterObserver(labelsObserver);
        if (labelsUpdater != null) {
            labelsUpdater.onDestroy();
            labelsUpdater = null;
        }

        metadataTableEventHandler.setListener(null);
        if (metadataUpdater != null) {
            metadataUpdater.onDestroy();
            metadataUpdater = null;
        }
    }

    @Override
    public void receiveMessage(BusMessage msg) {
        // Only successful label changes trigger a re-query; failures are ignored.
        if (msg instanceof ExternalServiceHandler.LabelChangeMessage) {
            ExternalServiceHandler.LabelChangeMessage labelChange = (ExternalServiceHandler.LabelChangeMessage) msg;
            if (labelChange.isSuccess()) {
                // TODO optimization: we can also check the labels properties (source plugin origin and
                // the origins) and request update only in this case.
                updateLabels();
            }
        } else if (msg instanceof LabelsBusMessage) {
            // Labels messages update the loading state and re-query.
            updateLoadingVisibility();
            updateLabels();
        } else if (msg instanceof RefreshMessage) {
            // Refresh messages only update the loading state, because refresh progress feeds
            // isLoading but does not change the data.
            updateLoadingVisibility();
        }
    }

    @Override
    public boolean runOnSeparateThread() {
        return true;
    }

    /**
     * Every kind of labels table change, including reset and drop, is treated the same and
     * forwarded to labelsUpdater.
     */
    class LabelsObserver implements TableObserver {

        @Override
        public void tupleInserted(Tuple tuple) {
            // The null check covers callbacks that arrive after onDestroy has nulled the updater.
            if (labelsUpdater != null) {
                labelsUpdater.metadataChanged();
            }
        }

        @Override
        public void tupleUpdated(Tuple tuple) {
            if (labelsUpdater != null) {
                labelsUpdater.metadataChanged();
            }
        }

        @Override
        public void tupleDeleted(Object classSection) {
            if (labelsUpdater != null) {
                labelsUpdater.metadataChanged();
            }
        }

        @Override
        public void tableReset() {
            if (labelsUpdater != null) {
                labelsUpdater.metadataChanged();
            }
        }

        @Override
        public void tableDropped() {
            if (labelsUpdater != null) {
                labelsUpdater.metadataChanged();
            }
        }

        @Override
        public void operationsPerformed(List<Table.BulkOperation> ops) {
            if (labelsUpdater != null) {
                labelsUpdater.metadataChanged();
            }
        }
    }
}
