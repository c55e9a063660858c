/*
 * Carries out the actions offered on a highlight label, all resolved through the Controller
 * singleton and the gallery plugin. Adding to an existing label copies the highlight's items into
 * it and then removes the highlight locally. Saving as an album sends a "label" "save" POST on a
 * background thread and, on success, rewrites the local label row with the default origin and the
 * new name. Both paths post a HighlightSavedMessage on the Bus and then run an optional callback.
 * Link copying and sharing go through CopyLink and ShareVia with the gallery plugin.
 */
package com.gallavio.client.controller;

import android.content.Context;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.share.intent.ShareVia;
import com.gallavio.client.share.link.CopyLink;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.SapiResultError;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class HighlightActionsController {
    private static final String TAG_LOG = HighlightActionsController.class.getSimpleName();

    private SapiHandler sapiHandler;

    public void handleAddHighlightToLabel(Label highlight, Label label) {
        handleAddHighlightToLabel(highlight, label, null);
    }
    
    /**
     * Runs synchronously on the caller's thread. Items are added to the target label before the
     * highlight is removed, and the removal passes false for the remote delete flag. The callback
     * runs after the Bus message.
     */
    public void handleAddHighlightToLabel(Label highlight, Label label, Runnable runnable) {
        RefreshablePlugin plugin = Controller.getInstance().getRefreshablePluginManager()
                .getRefreshablePlugin(RefreshablePluginManager.GALLERY_ID);

        Vector<Long> localIds = getHighlightLocalIds(highlight);
        LabelActionsHandler handler = new LabelActionsHandler(Controller.getInstance(),
                plugin, null);

        handler.addToLabel(localIds, label, false);
        LabelActionsHandler.removeLabel(highlight, null, false);
        Bus.getInstance().sendMessage(new HighlightSavedMessage(label));
        if (runnable != null) {
            runnable.run();
        }
    }

    public void handleSaveHighlight(Label highlight, String albumName) {
        handleSaveHighlight(highlight, albumName, null);
    }

    /**
     * When the display manager reports no connection, this returns at once and no request is sent.
     * Otherwise the conversion and the optional callback run on a new background thread, not on
     * the caller's thread.
     */
    public void handleSaveHighlight(final Label highlight, final String albumName, Runnable runnable) {
        if (!Controller.getInstance().getDisplayManager().isConnectionAvailableOrDisplayMessage()) {
            return;
        }
        Thread thread = new Thread() {
            @Override
            public void run() {
                convertHighlightIntoAlbum(highlight, albumName, runnable);
            }
        };
        thread.start();
    }

    public void handleGetLinkHighlight(Label highlight) {
        Vector<Long> localIds = getHighlightLocalIds(highlight);
        // A highlight with no resolvable members copies no link.
        if (localIds.size() > 0) {
            List<Long> selectedItemIds = new ArrayList<>();
            selectedItemIds.addAll(localIds);
            CopyLink.from(Controller.getInstance())
                    .withItems(selectedItemIds, getGalleryPlugin(), highlight.getName())
                    .toClipboard();
        }
    }

    public void handleShareLinkHighlight(Label highlight, Context context) {
        // A null highlight is ignored.
        if (highlight != null) {
            ShareVia.from(context, Controller.getInstance()).withLabel(highlight, getGalleryPlugin()).show();
        }
    }

    /**
     * Reads the guids linked to the highlight's id from the label membership, then converts them
     * to local ids through the gallery plugin's metadata table.
     */
    private Vector<Long> getHighlightLocalIds(Label highlight) {
        Labels labels = Controller.getInstance().getLabels();
        List<String> memberGuids = labels.getLabelsMemberShip().getItemsGuidsAssociatedToLabelId(highlight.getId());

        Vector<Long> localIds = new Vector<Long>(
                MediaMetadataUtils.getLuidsFromGuids(memberGuids, getGalleryPlugin().getMetadataTable()));
        return localIds;
    }

    private RefreshablePlugin getGalleryPlugin() {
        return Controller.getInstance().getRefreshablePluginManager().getRefreshablePlugin(
                RefreshablePluginManager.GALLERY_ID);
    }

    /**
     * True only when a response arrives without an "error" key. Exceptions are logged and return
     * false, and server errors are only logged.
     */
    protected boolean convertHighlightIntoAlbum(Label highlight, String albumName, Runnable refresh) {
        Log.debug(TAG_LOG, "converting highlight into album");
        
        // Reuses the cached handler, which is created on first use.
        SapiHandler sapiHandler = getSapiHandler();
        try {
            JSONObject sapiResponse = sapiHandler.query("label",
                    "save", null, null, getRequest(highlight, albumName), "POST");
            // A null response, or one carrying an "error" key, falls through to the error logging
            // and returns false.
            if (sapiResponse != null) {
                if (!sapiResponse.has("error")) {
                    // Positive handler response. The save operation succeeded.
                    handlePositiveSaveResponse(highlight, albumName, refresh);
                    return true;
                }
            }
            
            // Now use the sapi response to return to the user an explanation of
            // the occurred error
            if (SapiResultError.hasError(sapiResponse)) {
                SapiResultError error = SapiResultError.extractFromSapiResponse(sapiResponse);
                Log.error(TAG_LOG, "Unable to convert highlight into album due to error: " + error);
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Unable to convert highlight into album: " + e);
            return false;
        }
        return false;
    }

    /**
     * Builds {"data": {"labelid": guid, "name": albumName, "origin": default origin}}, using the
     * highlight's guid rather than its local id.
     */
    private JSONObject getRequest(Label highlight, String albumName) throws JSONException {
        JSONObject root = new JSONObject();
        JSONObject data = new JSONObject();
        data.put("labelid", highlight.getGuid());
        data.put("name", albumName);
        data.put("origin", Labels.Origin.DEFAULT.toString());
        root.put("data", data);
        return root;
    }

    /**
     * Lazily creates one SapiHandler per controller instance from the configuration and its
     * credentials provider. It is protected so subclasses can supply another handler.
     */
    protected SapiHandler getSapiHandler() {
        if (sapiHandler == null) {
            Configuration configuration = Controller.getInstance().getConfiguration();
            sapiHandler = new SapiHandler(configuration, configuration.getCredentialsProvider());
        }
        return sapiHandler;
    }

    /**
     * Mirrors the server change locally by setting the origin to the default and the name to
     * albumName on the highlight's row. Exceptions while writing the table are swallowed. The Bus
     * message and callback still follow, and the message carries the label re-read by its id.
     */
    private void handlePositiveSaveResponse(Label highlight, String albumName, Runnable runnable) {
        Labels labels = Controller.getInstance().getLabels();
        Table labelsTable = labels.getTable();
        Tuple highlightTuple = labels.getLabelWithLabelId(highlight.getId());
        highlightTuple.setField(highlightTuple.getColIndexOrThrow("origin"),
                Labels.Origin.DEFAULT.toString());
        highlightTuple.setField(highlightTuple.getColIndexOrThrow("name"), albumName);
        try {
            labelsTable.open();
            labelsTable.update(highlightTuple);
            labelsTable.close();
        } catch (Exception e) {
            // Do nothing
        }
        Bus.getInstance().sendMessage(new HighlightSavedMessage(labels.getLabel(highlight.getId())));
        if (runnable != null) {
            runnable.run();
        }
    }
}
