package com.gallavio.client.controller;

import android.app.Activity;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.LabelsBusMessage;
import com.gallavio.client.ui.SourceFilteredView;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

/**
 * Controller of the view of one label's items. It follows the changes of the label: the view's
 * menu is rebuilt when the label changes, and the view closes when the label is deleted.
 */
public class BasicSourceLabelFilteredViewController extends SourceFilteredViewController
        implements BusMessageHandler {

    private static final String TAG_LOG = BasicSourceLabelFilteredViewController.class.getSimpleName();

    protected final long labelId;

    public BasicSourceLabelFilteredViewController(Controller controller,
                                                  SourceFilteredView sourceFilteredView,
                                                  RefreshablePlugin refreshablePlugin,
                                                  long labelId) {
        super(controller, sourceFilteredView, refreshablePlugin);
        this.labelId = labelId;
        BusService.registerMessageHandler(LabelsBusMessage.class, this);
    }

    public long getLabelId() {
        return labelId;
    }

    @Override
    public void onDestroy() {
        BusService.unregisterMessageHandler(LabelsBusMessage.class, this);
        super.onDestroy();
    }

    @Override
    public void receiveMessage(BusMessage message) {
        LabelsBusMessage labelsMessage = (LabelsBusMessage) message;
        if (labelsMessage.getLabelId() != labelId) {
            return;
        }
        Label label = controller.getLabels().getLabel(labelId);
        if (labelsMessage.getAction() == BusMessage.Action.DELETED || label == null) {
            onAllItemsRemovedFromLabel();
        } else {
            onLabelUpdated();
        }
    }

    @Override
    public boolean runOnSeparateThread() {
        return true;
    }

    /**
     * The label changed (name, cover, sharing): the view's menu shows it again.
     */
    protected void onLabelUpdated() {
        Activity activity = sourceFilteredView.getUiScreen();
        if (activity != null) {
            activity.runOnUiThread(() -> sourceFilteredView.reloadOptionsMenu());
        }
    }

    /**
     * The label is gone: there is nothing left to show, so the view closes.
     */
    protected void onAllItemsRemovedFromLabel() {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Label " + labelId + " removed, closing its view");
        }
        Activity activity = sourceFilteredView.getUiScreen();
        if (activity != null) {
            activity.runOnUiThread(activity::finish);
        }
    }
}
