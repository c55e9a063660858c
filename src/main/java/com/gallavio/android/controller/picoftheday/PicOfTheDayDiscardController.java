/*
 * Removes the pic of the day through PicOfTheDayManager in one of two ways. The first discards at
 * once, then shows a snackbar whose action restores the item. The second discards only after the
 * user confirms an OK/Cancel question, then runs a callback from the caller. The manager reports
 * completion through a callback, so each path posts its UI work to the main looper. The screen
 * given at creation is where the question and the snackbar are shown.
 */
package com.gallavio.android.controller.picoftheday;

import android.os.Handler;
import android.os.Looper;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.picoftheday.PicOfTheDayManager;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.Log;

public class PicOfTheDayDiscardController {

    private static final String TAG_LOG = PicOfTheDayDiscardController.class.getSimpleName();

    private final PicOfTheDayManager picOfTheDayManager;
    private final DisplayManager displayManager;
    private final Screen screen;

    /**
     * Pairs the given screen with a fresh manager and with the display manager held by the
     * Controller singleton.
     */
    public static PicOfTheDayDiscardController getNewInstance(Screen screen) {
        return new PicOfTheDayDiscardController(
                screen,
                PicOfTheDayManager.getNewInstance(),
                Controller.getInstance().getDisplayManager());
    }

    private PicOfTheDayDiscardController(Screen screen,
            PicOfTheDayManager picOfTheDayManager,
            DisplayManager displayManager) {

        this.screen = screen;
        this.picOfTheDayManager = picOfTheDayManager;
        this.displayManager = displayManager;
    }

    /**
     * Discards the pic of the day and the discard action can be undone.
     */
    public void discardWithUndo() {

        // The method reference delays the snackbar until the manager reports that the discard is
        // finished.
        picOfTheDayManager.discardPicOfTheDayAsync(this::showSnackbarForDiscardOperation);
    }

    /**
     * Discards the pic of the day and the discard action cannot be undone.
     * After discarding an item, the callback is executed.
     */
    public void discardWithQuestion(Runnable onAfterDiscardCallback) {

        String discardQuestion = Controller.getInstance().getLocalization().getLanguage("pic_of_the_day_discard_question");
        // The discard starts only from the Yes action, and the caller's callback is posted to the
        // main thread once the manager finishes.
        Runnable onYesAction = () -> picOfTheDayManager.discardPicOfTheDayAsync(() -> runActionOnUiThread(onAfterDiscardCallback));
        // No Cancel action is passed, so declining never calls the manager.
        displayManager.askOkCancelQuestion(screen, discardQuestion, onYesAction, null, 0L);
    }

    private void showSnackbarForDiscardOperation() {

        runActionOnUiThread(() -> {
            // Any exception here is logged instead of thrown, so a failure to build the snackbar
            // does not escape the posted task on the main thread.
            try {
                DisplayManager displayManager = Controller.getInstance().getDisplayManager();
                String message = Controller.getInstance().getLocalization().getLanguage("pic_of_the_day_discarded");
                String actionLabel = Controller.getInstance().getLocalization().getLanguage("pic_of_the_day_undo_action");
                // The snackbar action calls the manager to restore the discarded item.
                Runnable onActionAfterDiscard = picOfTheDayManager::undiscardPicOfTheDayAsync;
                displayManager.showSnackBar(screen, message, actionLabel, onActionAfterDiscard, null);
            } catch (Exception exception) {
                Log.error(TAG_LOG, () -> "Error handling the snackbar for discarding the pic of the day", exception);
            }
        });
    }

    private void runActionOnUiThread(Runnable action) {

        // Posting, even from the main thread, runs the action later rather than synchronously.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(action);
    }
}
