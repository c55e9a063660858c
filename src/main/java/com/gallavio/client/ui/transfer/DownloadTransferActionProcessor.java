/*
 * Turns a transfer view intent into its download side effect: showing the storage or settings
 * screen, storing a paused or playing control status, or marking the download as forced. Each
 * action is emitted back unchanged once its effect has run.
 */
package com.gallavio.client.ui.transfer;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.transfer.TransferControlStatus;
import com.gallavio.client.transfer.download.DownloadTransferControlRepository;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.dal.ForcedDownloadRepository;

import io.reactivex.Observable;

public class DownloadTransferActionProcessor implements TransferActionProcessor {

    protected final DisplayManager displayManager;


    public DownloadTransferActionProcessor(DisplayManager displayManager) {
        this.displayManager = displayManager;
    }

    @Override
    public Observable<Object> processAction(Object action) {
        // fromCallable defers the work: nothing happens until subscription, and each new
        // subscription runs the effect again. A null result, as from a null action, becomes a
        // NullPointerException error.
        return Observable.fromCallable(() ->  process(action));
    }

    private Object process(Object action) {

        if (action instanceof TransferViewIntent.GetStorageIntent) {

            displayManager.showScreen(Controller.ScreenID.EXPAND_PHONE_SCREEN_ID);
        }
        else if (action instanceof TransferViewIntent.ChangeSettingsIntent) {

            displayManager.showScreen(Controller.ScreenID.SETTINGS_SCREEN_ID);
        }
        else if (action instanceof TransferViewIntent.PauseIntent) {

            DownloadTransferControlRepository.getInstance().save(TransferControlStatus.Paused);
        }
        else if (action instanceof TransferViewIntent.PlayIntent) {

            DownloadTransferControlRepository.getInstance().save(TransferControlStatus.Playing);
        }
        else if (action instanceof TransferViewIntent.ForcePlayIntent) {

            // Only sets the forced flag; no control status is saved here.
            ForcedDownloadRepository.getInstance().wasForced(true);
        }

        return action;
    }
}
