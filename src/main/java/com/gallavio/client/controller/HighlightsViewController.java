/*
 * Drives a labels view limited to the FLASHBACK and EVENT origins from the gallery source plugin,
 * ordered by "last_updated". The share, link and save actions each create a new
 * HighlightActionsController. Saving is a two-step flow: handleSaveAction remembers the highlight
 * and opens the label picker, then one of the three picker result callbacks uses that highlight
 * and clears it. A picker result therefore only has a highlight to act on after a call to
 * handleSaveAction.
 */
package com.gallavio.client.controller;

import android.content.Context;

import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.Widget;
import com.gallavio.client.ui.view.LabelsView;
import com.gallavio.client.ui.view.PicOfTheDayView;

import java.util.HashMap;
import java.util.Map;

public class HighlightsViewController extends LabelsViewController {

    /**
     * Highlight awaiting a label picker result; handleSaveAction sets it and every result callback
     * resets it to null.
     */
    private Label selectedHighlight;

    public HighlightsViewController(LabelsView labelsView, Screen screen) {
        super(labelsView,
                Controller.getInstance().getRefreshablePluginManager().getSourcePlugin(RefreshablePluginManager.GALLERY_ID),
                Controller.getInstance(),
                screen,
                new String[] {Labels.Origin.FLASHBACK.toString(), Labels.Origin.EVENT.toString()},
                "last_updated",
                false);
    }

    @Override
    public String getEmptyViewTitle() {
        return Controller.getInstance().getLocalization().getLanguage("highlights_empty_view_title");
    }

    @Override
    public String getEmptyViewText() {
        return Controller.getInstance().getLocalization().getLanguage("highlights_empty_view_text");
    }

    @Override
    public String getEmptyViewStepsText() {
        return "";
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    private boolean isViewReallyLoading() {
        boolean isLoading = super.isLoading();
        if (!(labelsView instanceof PicOfTheDayView)) {
            return isLoading;
        }
        PicOfTheDayView picOfTheDayView = (PicOfTheDayView) labelsView;
        boolean isPicOfTheDayLoading = picOfTheDayView.isPicOfTheDayLoading();
        boolean isPicOfTheDayVisible = picOfTheDayView.isPicOfTheDayVisible();
        if (isLoading) {
            return isPicOfTheDayVisible ? false : isLoading;
        }
        if (lastLabelsCount != 0 || !isPicOfTheDayLoading || picOfTheDayView.isPicOfTheDayVisible()) {
            return isLoading;
        }
        return true;
    }

    public static void removeLabel(Label label, boolean remoteDelete) {
        LabelActionsHandler.removeLabel(label, null, remoteDelete);
    }

    public void handleShareAction(Label highlight, Context context) {
        HighlightActionsController controller = new HighlightActionsController();
        controller.handleShareLinkHighlight(highlight, context);
    }

    public void handleGetLinkAction(Label highlight) {
        HighlightActionsController controller = new HighlightActionsController();
        controller.handleGetLinkHighlight(highlight);
    }

    public void handleSaveAction(Label highlight) {
        this.selectedHighlight = highlight;
        showLabelPickerForHighlight(highlight);
    }

    /**
     * Opens the label picker for a result, passing the gallery plugin id and the highlight's name
     * as the default album name. The result comes back under PICK_LABEL_REQUEST_CODE to this view.
     */
    private void showLabelPickerForHighlight(Label highlight) {
        Map<String, Object> params = new HashMap<>();
        params.put("REFRESHABLE_PLUGIN_ID_PARAM", RefreshablePluginManager.GALLERY_ID);
        params.put("PARAM_DEFAULT_ALBUM_NAME", highlight.getName());
        Controller.getInstance().getDisplayManager().showScreenForResult(Controller.ScreenID.LABEL_PICKER_SCREEN_ID,
                params, AddToLabelHandler.PICK_LABEL_REQUEST_CODE, (Widget) labelsView);
    }

    /**
     * An existing label was picked, so the highlight's items are added to it and the highlight is
     * removed.
     */
    public void onLabelPickerResultSelected(Label item) {
        HighlightActionsController controller = new HighlightActionsController();
        controller.handleAddHighlightToLabel(selectedHighlight, item);
        selectedHighlight = null;
    }

    /**
     * A new name was entered, so the highlight is converted into an album of that name on a
     * background thread.
     */
    public void onLabelPickerResultCreated(String name) {
        HighlightActionsController controller = new HighlightActionsController();
        controller.handleSaveHighlight(selectedHighlight, name);
        selectedHighlight = null;
    }

    public void onLabelPickerResultCanceled() {
        selectedHighlight = null;
    }

    /**
     * Marks the label as deleted locally first, then shows a snackbar. The first callback, paired
     * with the undo text, clears the mark. The second removes the label with remoteDelete set to
     * false.
     */
    public static void removeLabelWithUndoOption(Label label, Screen screen) {
        LabelActionsHandler.locallyMarkLabelAsDeleted(label);
        Controller.getInstance().getDisplayManager().showSnackBar(screen,
                Controller.getInstance().getLocalization().getLanguage("highlights_discarded"),
                Controller.getInstance().getLocalization().getLanguage("highlights_undo_action"),
                () -> {
                    LabelActionsHandler.locallyMarkLabelAsDeleted(label, false);
                },
                () -> {
                    HighlightsViewController.removeLabel(label, false);
                });

    }
}
