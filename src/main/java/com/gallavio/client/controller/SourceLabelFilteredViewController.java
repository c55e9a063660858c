package com.gallavio.client.controller;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.ui.SourceFilteredView;
import com.gallavio.client.ui.view.LabelActionsView;
import com.gallavio.client.ui.view.LabelsAnalyticsReporterView;

import java.util.Vector;

/**
 * Each label action is passed to a LabelActionsHandler built with the same controller, plugin and
 * view. The casts below require that view to implement LabelActionsView or
 * LabelsAnalyticsReporterView.
 */
public class SourceLabelFilteredViewController extends BasicSourceLabelFilteredViewController implements CommonLabelActions {

    private LabelActionsHandler labelActionsHandler;

    public SourceLabelFilteredViewController(Controller controller,
                                             SourceFilteredView sourceFilteredView,
                                             RefreshablePlugin refreshablePlugin,
                                             long labelId) {
        super(controller, sourceFilteredView, refreshablePlugin, labelId);
        labelActionsHandler = new LabelActionsHandler(controller, refreshablePlugin, sourceFilteredView);
    }

    /**
     * Ask confirmation and leave the users label.
     * @param label
     */
    @Override
    public void leaveLabel(Label label) {
        labelActionsHandler.askConfirmationAndLeaveLabel(label, null);
    }

    /**
     * Ask confirmation and remove the users label.
     * @param label
     */
    @Override
    public void removeLabel(Label label) {
        // Unlike leaveLabel, this passes a callback, so this view is told through
        // onAllItemsRemovedFromLabel.
        Runnable onLabelRemoved = () -> onAllItemsRemovedFromLabel();

        labelActionsHandler.askConfirmationAndRemoveLabel(label, onLabelRemoved);
    }

    /**
     * Prompt and rename the users label
     * @param label
     */
    @Override
    public void renameLabel(Label label) {
        labelActionsHandler.renameLabel(label);
    }

    /**
     * Add items to a new or existing users label
     * @param baseItemSelection
     * @param label
     * @param createLabel
     */
    @Override
    public void addToLabel(Vector<Long> baseItemSelection, Label label, boolean createLabel) {
        labelActionsHandler.addToLabel(baseItemSelection, label, createLabel);
    }


    /**
     * Removes the album share label associated with the given label. Reports the analytics with
     * this controller's view
     * @param partialLabel
     */
    @Override
    public void removeShareLabel(Label partialLabel) {
        // The argument is only trusted for its id. The full label is read again from Labels before
        // the handler uses it. getLink, shareLink and playLabelMontage do the same.
        Label label = new Labels().getLabel(partialLabel.getId());
        labelActionsHandler.removeShareLabel(label, (LabelsAnalyticsReporterView) sourceFilteredView);
    }

    /**
     * Generate and copy the share link for the given label
     * @param partialLabel
     */
    @Override
    public void getLink(Label partialLabel) {
        Label label = new Labels().getLabel(partialLabel.getId());
        labelActionsHandler.getLink(label);
    }

    /**
     * Generate the share link for the given label. A dialog appears with the different options
     * to share the link
     * @param partialLabel
     */
    @Override
    public void shareLink(Label partialLabel) {
        Label label = new Labels().getLabel(partialLabel.getId());
        labelActionsHandler.shareLink(label);
    }

    /**
     * Set cover image of the label
     * @param baseItemSelection must have only ONE item
     * @param label
     */
    @Override
    public void setCover(Long baseItemSelection, Label label) {
        labelActionsHandler.setCover(baseItemSelection, label);
    }

    /**
     * Without network these launchers do nothing and show no message here.
     */
    @Override
    public void promptLabelName(Label label) {
        if (LabelActionsHandler.hasNetwork()) {
            ((LabelActionsView) sourceFilteredView).promptLabelName(label);
        }
    }

    @Override
    public void addToLaunchPicker(Label label) {
        if (LabelActionsHandler.hasNetwork()) {
            ((LabelActionsView) sourceFilteredView).launchPickItemActivity(label,
                LabelActionsView.LaunchPickItemOptions.ADDTO);
        }
    }

    @Override
    public void setCoverLaunchPicker(Label label) {
        if (LabelActionsHandler.hasNetwork()) {
            ((LabelActionsView) sourceFilteredView).launchPickItemActivity(label,
                LabelActionsView.LaunchPickItemOptions.SETCOVER);
        }
    }

    @Override
    public void playLabelMontage(Label partialLabel) {
        // The network is checked first, so without a connection the label is not looked up at all.
        if (LabelActionsHandler.hasNetwork()) {
            Label label = new Labels().getLabel(partialLabel.getId());
            labelActionsHandler.playMontage(label);
        }
    }

}
