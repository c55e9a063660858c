/*
 * After the parent class handles a label update, this controller reloads the label cover on its
 * view. It can also set the screen title from the label's current name.
 */
package com.gallavio.client.controller;

import android.app.Activity;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.Label;
import com.gallavio.client.ui.LabelCoverView;
import com.gallavio.client.ui.SourceFilteredView;

/**
 * Controller for labels album view
 */
public class SourceLabelFilteredAlbumViewController extends SourceLabelFilteredViewController {

    public SourceLabelFilteredAlbumViewController(Controller controller,
                                                 SourceFilteredView sourceFilteredView,
                                                 RefreshablePlugin refreshablePlugin,
                                                 long labelId) {
        super(controller, sourceFilteredView, refreshablePlugin, labelId);
    }

    @Override
    protected void onLabelUpdated() {
        super.onLabelUpdated();
        // The cast requires the view passed to the constructor to be a LabelCoverView; any other
        // view type fails here with a ClassCastException.
        LabelCoverView labelCoverView = (LabelCoverView) sourceFilteredView;
        labelCoverView.reloadLabel();
    }

    /**
     * Shows the label's current name as the title of the view's screen.
     */
    public void updateToolbarTitle() {
        Activity activity = sourceFilteredView.getUiScreen();
        Label label = controller.getLabels().getLabel(labelId);
        // Nothing changes when the view has no screen or the label id no longer resolves to a
        // label.
        if (activity != null && label != null) {
            activity.setTitle(label.getName());
        }
    }
}
