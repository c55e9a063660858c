/*
 * Lists labels from the collaborative source and routes per-label user actions.
 * getNewDefaultInstance gathers its collaborators from the Controller singleton and builds the
 * controller. updateLabels queries the collaborative labels manager with the stored sort field and
 * direction, hands the result to the view and refreshes the loading state. Each action method
 * (remove, leave, rename, add to, unshare, get link, share link, set cover) logs a debug line and
 * then delegates to a LabelActionsHandler built for the source plugin that owns the label. The
 * empty view and the loading view share one image resource, which is set from outside.
 */
package com.gallavio.client.controller;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.CollaborativeLabelsManager;
import com.gallavio.client.source.ICollaborativeLabelsManager;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.LabelsAnalyticsReporterView;
import com.gallavio.client.ui.view.LabelsView;
import com.gallavio.storage.QueryResult;
import com.gallavio.util.Log;

import java.util.Vector;

public class CollaborativeLabelsViewController extends LabelsViewController implements CommonLabelActions {

    private static final String TAG_LOG = CollaborativeLabelsViewController.class.getSimpleName();

    private Controller controller;

    private LabelsView labelsView;

    /**
     * Sort column and direction are passed to getCollaborativeLabels on every updateLabels call;
     * they are fixed at construction and have no setter here.
     */
    private String sortField;
    private boolean ascending;

    private ICollaborativeLabelsManager collaborativeLabelsManager;

    private Labels labels;

    private Screen screen;

    private Localization localization;

    /**
     * The resource used as background image on empty and loading view.
     */
    private int emptyViewResource;

    /**
     * Package-private, so code outside this package gets instances from getNewDefaultInstance; the
     * arguments the parent needs are forwarded to super, and the rest are kept in this class's own
     * fields for the methods below.
     */
    CollaborativeLabelsViewController(LabelsView labelsView,
                                      SourcePlugin labelSourcePlugin,
                                      Controller controller,
                                      Screen screen,
                                      String[] supportedOrigins,
                                      String sortField,
                                      boolean ascending,
                                      ICollaborativeLabelsManager collaborativeLabelsManager,
                                      Labels labels,
                                      Localization localization) {
        super(labelsView, labelSourcePlugin, controller, screen, supportedOrigins, sortField, ascending);
        this.controller = controller;
        this.labelsView = labelsView;
        this.sortField = sortField;
        this.ascending = ascending;
        this.collaborativeLabelsManager = collaborativeLabelsManager;
        this.labels = labels;
        this.screen = screen;
        this.localization = localization;
    }

    public static CollaborativeLabelsViewController getNewDefaultInstance(LabelsView labelsView,
                                                                         Screen screen,
                                                                         String sortField,
                                                                         boolean ascending) {
        Controller controller = Controller.getInstance();
        ICollaborativeLabelsManager collaborativeLabelsManager = CollaborativeLabelsManager.getNewInstance();

        RefreshablePluginManager pluginManager = controller.getRefreshablePluginManager();
        // 2048 is the id of the labels source plugin
        SourcePlugin labelSourcePlugin = pluginManager.getSourcePlugin(RefreshablePluginManager.GALLERY_ID);
        Labels labels = controller.getLabels();
        Localization localization = controller.getLocalization();

        // Only the DEFAULT and SHARED origins are passed to the parent as supported origins.
        String[] origins = {Labels.Origin.DEFAULT.toString(), Labels.Origin.SHARED.toString()};

        return new CollaborativeLabelsViewController(labelsView, labelSourcePlugin, controller,
                screen, origins, sortField, ascending, collaborativeLabelsManager, labels, localization);
    }

    @Override
    public void updateLabels() {
        QueryResult collaborativeLabels = collaborativeLabelsManager.getCollaborativeLabels(sortField, ascending);
        // A null result from the manager counts as zero, so lastLabelsCount becomes 0 while the
        // null itself is still handed to setLabels.
        lastLabelsCount = collaborativeLabels != null ? collaborativeLabels.getCount() : 0;
        labelsView.setLabels(collaborativeLabels);
        updateLoadingVisibility();
    }

    public String getEmptyViewTitle() {
        return localization.getLanguage("collaborative_empty_view_title");
    }

    public String getEmptyViewText() {
        return localization.getLanguage("collaborative_empty_view_description");
    }

    @Override
    public String getEmptyViewStepsText() {
        // Returns an empty string, so this screen supplies no steps text for the empty view.
        return "";
    }

    /**
     * Returns 0 until setEmptyAndLoadingViewResourceId is called, because the int field has no
     * other initialiser; getLoadingViewImage returns the same value.
     */
    public int getEmptyViewResourceId() {
        return emptyViewResource;
    }

    @Override
    public int getLoadingViewImage() {
        return emptyViewResource;
    }

    public void setEmptyAndLoadingViewResourceId(int emptyViewResource) {
        this.emptyViewResource = emptyViewResource;
    }

    @Override
    public void removeLabel(Label label) {
        Log.debug(TAG_LOG, () -> "Calling removeLabel");
        // A fresh handler is built for each action, and null is passed as the second argument both
        // here and in leaveLabel.
        getActionHandlerForLabel(label).askConfirmationAndRemoveLabel(label, null);
    }

    @Override
    public void leaveLabel(Label label) {
        Log.debug(TAG_LOG, () -> "Calling leaveLabel");
        getActionHandlerForLabel(label).askConfirmationAndLeaveLabel(label, null);
    }

    @Override
    public void renameLabel(Label label) {
        Log.debug(TAG_LOG, () -> "Calling renameLabel");
        getActionHandlerForLabel(label).renameLabel(label);
    }

    @Override
    public void addToLabel(Vector<Long> keys, Label label, boolean addToShared) {
        Log.debug(TAG_LOG, () -> "Calling addToLabel");
        getActionHandlerForLabel(label).addToLabel(keys, label, addToShared);
    }

    @Override
    public void removeShareLabel(Label label) {
        Log.debug(TAG_LOG, () -> "Calling removeShareLabel");
        // labelsView must also implement LabelsAnalyticsReporterView, otherwise this cast throws
        // ClassCastException when the action runs.
        getActionHandlerForLabel(label).removeShareLabel(label, (LabelsAnalyticsReporterView) labelsView);
    }

    @Override
    public void getLink(Label label) {
        Log.debug(TAG_LOG, () -> "Calling getLink");
        getActionHandlerForLabel(label).getLink(label);
    }

    @Override
    public void shareLink(Label label) {
        Log.debug(TAG_LOG, () -> "Calling shareLink");
        getActionHandlerForLabel(label).shareLink(label);
    }

    @Override
    public void setCover(Long key, Label label) {
        Log.debug(TAG_LOG, () -> "Calling setCover");
        getActionHandlerForLabel(label).setCover(key, label);
    }

    protected LabelActionsHandler getActionHandlerForLabel(Label label) {
        // Resolves the owning plugin through the labels model on every call and wraps it in a new
        // LabelActionsHandler with the stored controller and screen; nothing is cached between
        // actions.
        SourcePlugin plugin = labels.getSourcePluginForLabel(Controller.getInstance().getRefreshablePluginManager(), label);
        return new LabelActionsHandler(controller, plugin, screen);
    }
}
