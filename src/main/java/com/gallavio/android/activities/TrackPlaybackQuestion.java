/*
 * Asks, in a dialog the user cannot skip, how music playback should handle streaming, and stores
 * the answer as the playback mode of the music plugin's item player. The yes and cancel buttons
 * are always offered. A third button for local-only playback appears only when the playback holds
 * at least one local item, and choosing it also opens the item screen. Every answer, and pressing
 * back, sets a mode before the activity closes.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.controller.Playback;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.DialogManager;
import com.gallavio.platform.PlatformFactory;

public class TrackPlaybackQuestion extends ScreenBasicFragmentActivity implements Screen {

    private DisplayManager dm;
    private SourcePlugin sourcePlugin;
    private ItemPlayer player;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // create reference to DisplayManager to use later for opening the track
        AppInitializer appInitializer = AppInitializer.i(this);
        this.dm = appInitializer.getDisplayManager();
        // Both the player and the display manager are taken from the music plugin when the
        // activity is created, so each answer acts on that player.
        this.sourcePlugin = appInitializer.getRefreshablePluginManager().getSourcePlugin(RefreshablePluginManager.MUSIC_ID);

        this.player = sourcePlugin.getItemPlayer();
        Playback playback = player.getPlayback();

        Localization localization = Controller.getInstance().getLocalization();

        // The config is built first with the title, message, yes and cancel buttons, which both
        // branches share.
        DialogManager.AlertDialogConfig dialogConfig = prepareDialog(localization);

        if (!playback.hasAtLeastOneLocalItem()){
            PlatformFactory.getDialogManager().showAlertDialog(this, dialogConfig);
        } else {
            // The neutral button is added only in this branch. With no local item, the dialog
            // shows just the two shared buttons.
            dialogConfig.neutralActionText = localization.getLanguage("dialog_streaming_warning_answer_no");
            dialogConfig.neutralActionRunnable = () -> neutralAnswer();
            PlatformFactory.getDialogManager().showAlertDialog(this, dialogConfig);
        }
    }

    @Override
    public Controller.ScreenID getScreenId() { return Controller.ScreenID.TRACK_PLAYBACK_QUESTION_SCREEN_ID;}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Leaving with back resets the mode to UNDEFINED, the same as the cancel button.
        this.player.getPlayback().setPlaybackMode(Playback.PlaybackMode.UNDEFINED);
    }

    @NonNull
    private DialogManager.AlertDialogConfig prepareDialog(Localization localization) {
        // Create and show confirm/cancel dialog on screen
        DialogManager.AlertDialogConfig dialogConfig = new DialogManager.AlertDialogConfig();
        dialogConfig.title = localization.getLanguage("dialog_streaming_warning_title");
        dialogConfig.message = localization.getLanguage("dialog_streaming_warning_question");
        dialogConfig.positiveActionText = localization.getLanguage("dialog_streaming_warning_answer_yes");
        dialogConfig.positiveActionRunnable = () -> positiveAnswer();
        dialogConfig.negativeActionText = localization.getLanguage("dialog_streaming_warning_answer_cancel");
        dialogConfig.negativeActionRunnable = () -> negativeAnswer();
        // Setting cancelable to false means only one of the buttons can close the dialog.
        dialogConfig.cancelable = false;
        return dialogConfig;
    }

    private void positiveAnswer() {
        this.player.getPlayback().setPlaybackMode(Playback.PlaybackMode.LOCAL_AND_REMOTE);
        finish();
    }

    private void negativeAnswer() {
        this.player.getPlayback().setPlaybackMode(Playback.PlaybackMode.UNDEFINED);
        finish();
    }

    private void neutralAnswer() {
        this.player.getPlayback().setPlaybackMode(Playback.PlaybackMode.LOCAL_ONLY);
        // The item screen is requested before finish, using the display manager that was stored in
        // onCreate.
        openCorrectTrack();
        finish();
    }

    private void openCorrectTrack() {
        // The player is fetched from the plugin again and null-checked along with its playback.
        // The screen opens only when both exist.
        ItemPlayer player = this.sourcePlugin.getItemPlayer();
        if ((player != null) && (player.getPlayback() != null)) {
            // There is a media track. Open it!
            dm.showScreen(Controller.ScreenID.OPEN_ITEM_SCREEN_ID, this.sourcePlugin);
        }
    }

    @Override
    public Activity getUiScreen() {
        // Implements Screen by returning this activity as its UI screen.
        return this;
    }
}
