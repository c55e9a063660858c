/*
 * Activity for a single highlight that builds on the album view and adds an options menu to
 * discard the highlight, copy or share its link, save it to an album, or play it as a montage.
 * Every menu action except discard first asks the display manager whether a connection is
 * available; that call shows a message when it is not, and the action is skipped. Saving takes two
 * steps: a label picker screen is opened for a result under a private request code, then
 * onActivityResult adds the highlight to the picked label or saves it under a new album name. The
 * highlight is looked up each time from labelFilter, which is inherited from the album view.
 */
package com.gallavio.android.activities;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.HighlightActionsController;
import com.gallavio.client.controller.LabelActionsHandler;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.Label;
import com.jazz.androidsync.R;

import java.util.HashMap;
import java.util.Map;

public class AndroidSingleHighlightView extends AndroidAlbumView {

    /**
     * Request code that ties the label picker's result back to onActivityResult; keep it distinct
     * from any codes the parent view uses, because results are forwarded there too.
     */
    private static final int REQUEST_SAVE_HIGHLIGHT = 897;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_single_highlight_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The handler asks the user for confirmation before removing the label, and finish is
            // passed as the callback so the screen closes after removal; unlike the other items,
            // no connection check is made here.
            case R.id.menuid_highlights_discard: {
                Label l = Controller.getInstance().getLabels().getLabel(labelFilter);
                new LabelActionsHandler(Controller.getInstance(), refreshablePlugin, this)
                        .askConfirmationAndRemoveLabel(l, () -> finish());
                return true;
            }
            case R.id.menuid_highlights_get_link:
                if (Controller.getInstance().getDisplayManager().isConnectionAvailableOrDisplayMessage()) {
                    handleGetLinkAction(getHighlight());
                }
                return true;
            case R.id.menuid_highlights_share:
                if (Controller.getInstance().getDisplayManager().isConnectionAvailableOrDisplayMessage()) {
                    handleShareAction(getHighlight());
                }
                return true;
            case R.id.menuid_highlights_add_to_album:
                if (Controller.getInstance().getDisplayManager().isConnectionAvailableOrDisplayMessage()) {
                    handleSaveAction(getHighlight());
                }
                return true;
            case R.id.menuid_highlights_play_montage:
                if (Controller.getInstance().getDisplayManager().isConnectionAvailableOrDisplayMessage()) {
                    handlePlayMontageAction(getHighlight());
                }
                return true;
        }

        // Items not handled here fall back to the album view's menu handling.
        return super.onOptionsItemSelected(item);
    }

    public void handleShareAction(Label source) {
        new HighlightActionsController().handleShareLinkHighlight(source, this);
    }

    public void handleGetLinkAction(Label source) {
        new HighlightActionsController().handleGetLinkHighlight(source);
    }

    public void handleSaveAction(Label label) {
        showLabelPickerForHighlight(label);
    }

    public void handlePlayMontageAction(Label source) {
        new LabelActionsHandler(Controller.getInstance(), refreshablePlugin, this)
                .playMontage(source);
    }

    private void showLabelPickerForHighlight(Label h) {
        Map<String, Object> screenParams = new HashMap<String, Object>();
        screenParams.put("REFRESHABLE_PLUGIN_ID_PARAM", RefreshablePluginManager.GALLERY_ID);
        // Gives the picker the highlight's name as the default album name.
        screenParams.put("PARAM_DEFAULT_ALBUM_NAME", h.getName());

        Controller.getInstance().getDisplayManager().showScreenForResult(Controller.ScreenID.LABEL_PICKER_SCREEN_ID, screenParams, REQUEST_SAVE_HIGHLIGHT, this);
    }

    /**
     * Reads the label from the controller on every call instead of caching it, so each action uses
     * the current entry for labelFilter.
     */
    private Label getHighlight() {

        return Controller.getInstance().getLabels().getLabel(labelFilter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //Check first if this was an activity result for the label picker
        if (requestCode == REQUEST_SAVE_HIGHLIGHT && resultCode == RESULT_OK) {
            // The picker returns either an existing label as a serialized extra or a name for a
            // new album; if neither extra is present, nothing is saved and the activity stays
            // open.
            if (data.hasExtra("RESULT_LABEL_SELECTED")) {
                Label selectedLabel = (Label) data.getSerializableExtra("RESULT_LABEL_SELECTED");
                new HighlightActionsController().handleAddHighlightToLabel(
                        getHighlight(), selectedLabel, () -> finish());
            } else if (data.hasExtra("RESULT_CREATE_NEW_LABEL")) {
                String newAlbumName = data.getStringExtra("RESULT_CREATE_NEW_LABEL");
                new HighlightActionsController().handleSaveHighlight(
                        getHighlight(), newAlbumName, () -> finish());
            }
        }
        //Always forward the result to the parent activity
        super.onActivityResult(requestCode, resultCode, data);
    }
}
