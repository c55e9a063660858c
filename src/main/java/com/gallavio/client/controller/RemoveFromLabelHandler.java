/*
 * Removes items from a label in two steps on a new thread. The server call comes first. Only when
 * it succeeds are the matching rows deleted from the local membership table, then the label count
 * is updated and a bus message announces the change. The two public methods differ only in how
 * items are named: local ids are mapped to guids through the plugin's metadata table, while server
 * ids are used as they are. A failure before the local step ends the work and shows a message.
 */
package com.gallavio.client.controller;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.LabelsBusMessage;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.sapi.LabelSapiManager;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.Table;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Removes items from a label: on the server first, then from the local label membership. The
 * work runs on its own thread; a failure is shown on the screen that asked for it.
 */
public class RemoveFromLabelHandler {

    private static final String TAG_LOG = RemoveFromLabelHandler.class.getSimpleName();

    /**
     * Supplies the metadata table used to map local item ids to guids.
     */
    private final RefreshablePlugin refreshablePlugin;

    public RemoveFromLabelHandler(RefreshablePlugin refreshablePlugin) {
        this.refreshablePlugin = refreshablePlugin;
    }

    /**
     * Removes the items, given by their local ids, from one of the user's labels.
     */
    public void handleRemoveItemsFromLabel(final Vector<Long> itemsIds, final Label label, final Screen screen) {
        // The guid lookup and the server call block, so they run on a new thread instead of the
        // caller's.
        new Thread(new Runnable() {
            public void run() {
                List<String> guids;
                try {
                    guids = new ArrayList<String>(MediaMetadataUtils.getGuidsFromLuids(itemsIds,
                            refreshablePlugin.getMetadataTable()));
                } catch (Exception e) {
                    Log.error(TAG_LOG, "Cannot read the guids of the items to remove", e);
                    // The exception is passed on so that an IOException selects the network-error
                    // text and any other exception selects the generic text.
                    showFailure(screen, e);
                    return;
                }
                removeItems(guids, label, screen);
            }
        }).start();
    }

    /**
     * Removes the items, given by their server ids, from a label shared with the user.
     */
    public void handleRemoveItemsFromJoinedLabel(final List<String> itemsSapiIds, final Label label, final Screen screen) {
        new Thread(new Runnable() {
            public void run() {
                // Copied, so the caller may change its own list while the thread runs.
                removeItems(new ArrayList<String>(itemsSapiIds), label, screen);
            }
        }).start();
    }

    private void removeItems(List<String> guids, Label label, Screen screen) {
        // An empty list makes no server call and no local change, and shows nothing.
        if (guids.isEmpty()) {
            return;
        }
        try {
            JSONObject response = LabelSapiManager.createNew().removeItemsFromLabel(label.getGuid(), guids);
            // A response holding an error key counts as a refusal even though no exception was
            // thrown; a null response is treated as success.
            if (response != null && response.has("error")) {
                Log.error(TAG_LOG, "Server refused to remove items from label " + label.getGuid() + ": " + response);
                // Passing null selects the generic error text, because null is never an instance
                // of IOException.
                showFailure(screen, null);
                return;
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to remove items from label " + label.getGuid(), e);
            showFailure(screen, e);
            return;
        }
        // Reached only after the server accepted, so local rows are deleted only once the server
        // side has succeeded.
        removeItemsFromLocalLabel(guids, label);
    }

    private void removeItemsFromLocalLabel(List<String> guids, Label label) {
        Labels labels = Controller.getInstance().getLabels();
        Table membership = labels.getLabelsMemberShipTable();
        try {
            membership.open();
            // Throws if the column is missing; the catch below then logs it and no row is deleted.
            int labelIdIndex = membership.getColIndexOrThrow("label_id");
            int itemGuidIndex = membership.getColIndexOrThrow("item_guid");
            for (String guid : guids) {
                QueryFilter filter = new QueryFilter();
                // The filter matches rows with both this label id and the current guid, so the
                // same item stays in other labels.
                filter.addValueFilter(labelIdIndex, true, 0, label.getId());
                filter.addValueFilter(itemGuidIndex, true, 0, guid);
                membership.deleteMatching(filter);
            }
        } catch (Exception e) {
            // A local failure is only logged; the count update and the bus message still run
            // afterwards.
            Log.error(TAG_LOG, "Failed to remove items from local label " + label.getId(), e);
        } finally {
            try {
                // Closed in finally so the table is released even when a delete throws; an
                // IOException from close is ignored.
                membership.close();
            } catch (IOException e) {
                // Ignored
            }
        }
        labels.updateLabelCount(label.getId());
        // Sent after the count update, so listeners that react to UPDATED see the new count.
        BusService.sendMessage(new LabelsBusMessage(label.getId(), BusMessage.Action.UPDATED));
    }

    private void showFailure(Screen screen, Exception e) {
        Controller controller = Controller.getInstance();
        Localization localization = controller.getLocalization();
        DisplayManager displayManager = controller.getDisplayManager();
        // Both texts reuse the add-to-label message keys for this removal.
        String message = e instanceof IOException
                ? localization.getLanguage("add_to_label_failed_notification_detail_network_error")
                : localization.getLanguage("add_to_label_failed_notification_detail_generic_error");
        // With a null screen the message goes through the overload that takes no screen.
        if (screen != null) {
            displayManager.showMessage(screen, message);
        } else {
            displayManager.showMessage(message);
        }
    }
}
