/*
 * Carries out intents from the upload transfer view: it opens a screen, records a pause or play
 * choice, or marks the upload as forced. processAction wraps the work in fromCallable, so nothing
 * runs until something subscribes, and each subscription runs it again. The emitted value is
 * always the intent itself. For a storage request it blocks on the promoted-plan lookup to choose
 * which screen to show.
 */
package com.gallavio.client.ui.transfer;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SubscriptionHelper;
import com.gallavio.client.transfer.TransferControlStatus;
import com.gallavio.client.transfer.upload.UploadTransferControlRepository;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.dal.ForcedUploadRepository;
import com.gallavio.dal.PromotedPlanRepository;
import com.gallavio.functional.Optional;

import io.reactivex.Observable;

public class UploadTransferActionProcessor implements TransferActionProcessor {

    /**
     * These defaults are created per instance. The setters below replace them, but they only
     * affect intents processed after the call.
     */
    private PromotedPlanRepository promotedPlanRepository = new PromotedPlanRepository();
    private SubscriptionHelper subscriptionHelper = SubscriptionHelper.getNewInstance();

    protected final DisplayManager displayManager;

    public UploadTransferActionProcessor(DisplayManager displayManager) {
        this.displayManager = displayManager;
    }

    protected void setPromotedPlanRepository(PromotedPlanRepository promotedPlanRepository) {
        this.promotedPlanRepository = promotedPlanRepository;
    }

    public void setSubscriptionHelper(SubscriptionHelper subscriptionHelper) {
        this.subscriptionHelper = subscriptionHelper;
    }

    @Override
    public Observable<Object> processAction(Object intent) {
        // Deferred execution means an exception thrown in process reaches subscribers as onError
        // instead of being thrown here.
        return Observable.fromCallable(() -> process(intent));
    }

    /**
     * An intent matching none of the types causes no side effect and is still returned unchanged.
     */
    private Object process(Object intent) {
        if (intent instanceof TransferViewIntent.GetStorageIntent) {
            handleGetStorageIntent();
        } else if (intent instanceof TransferViewIntent.ChangeSettingsIntent) {
            displayManager.showScreen(Controller.ScreenID.SETTINGS_SCREEN_ID);
        } else if (intent instanceof TransferViewIntent.PauseIntent) {
            // Pause, play and force write to shared singleton repositories, not to the injected
            // fields.
            UploadTransferControlRepository.getInstance().save(TransferControlStatus.Paused);
        } else if (intent instanceof TransferViewIntent.PlayIntent) {
            UploadTransferControlRepository.getInstance().save(TransferControlStatus.Playing);
        } else if (intent instanceof TransferViewIntent.ForcePlayIntent) {
            ForcedUploadRepository.getInstance().wasForced(true);
        }
        return intent;
    }

    private void handleGetStorageIntent() {
        // blockingGet holds the subscribing thread until the lookup finishes. A non-null plan
        // opens the promoted-plan screen; otherwise the subscription screen is shown with an empty
        // Optional.
        if (promotedPlanRepository.getPromotedPlanImmediate().blockingGet() != null) {
            displayManager.showScreen(Controller.ScreenID.PROMOTED_PLAN_SCREEN_ID);
        } else {
            subscriptionHelper.showSubscriptionScreen(Optional.empty());
        }
    }
}
