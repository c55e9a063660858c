/*
 * Fetches the id of an item near the pic of the day on an RxJava IO thread and hands it to a
 * consumer from the caller on the Android main thread. Lookup failures are logged, and the
 * consumer does not run.
 */
package com.gallavio.android.controller.picoftheday;

import com.gallavio.client.controller.picoftheday.PicOfTheDayManager;
import com.gallavio.functional.Consumer;
import com.gallavio.util.Log;

import io.reactivex.Maybe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class PicOfTheDayGoToDateController {

    private static final String TAG_LOG = PicOfTheDayGoToDateController.class.getSimpleName();

    private final PicOfTheDayManager picOfTheDayManager;

    private PicOfTheDayGoToDateController(PicOfTheDayManager picOfTheDayManager) {
        this.picOfTheDayManager = picOfTheDayManager;
    }

    public static PicOfTheDayGoToDateController getNewInstance() {

        PicOfTheDayManager picOfTheDayManager = PicOfTheDayManager.getNewInstance();

        return new PicOfTheDayGoToDateController(picOfTheDayManager);
    }

    /**
     * The catch covers only failures while the chain is being built and subscribed. Errors from
     * the lookup itself reach the error handler in the subscribe call instead.
     */
    public void handleGoToDate(Consumer<Long> onAfterItemRetrieved) {

        try {

            internalHandleGoToDate(onAfterItemRetrieved);

        } catch (Exception exception) {
            Log.error(TAG_LOG, () -> "Error in go to date logic");
        }
    }

    private void internalHandleGoToDate(Consumer<Long> onAfterItemRetrieved) {

        getIdOfItemNearPicOfTheDay()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(item -> {
                    // A null consumer is allowed, and in that case the retrieved id is simply
                    // dropped.
                    if (onAfterItemRetrieved != null) {
                        onAfterItemRetrieved.accept(item);
                    }
                }, error -> Log.error(TAG_LOG, () -> "Error handling 'go to date' for pic of the day"));
    }

    private Maybe<Long> getIdOfItemNearPicOfTheDay() {

        // If the manager throws, the Maybe signals the error. In that case
        // the consumer does not run and the error is logged by the subscriber.
        return Maybe.<Long>create(emitter -> {
            try {
                // If the manager returns null, RxJava turns onSuccess(null) into an error, so the
                // consumer never receives a null id.
                emitter.onSuccess(picOfTheDayManager.getIdOfItemNearPicOfTheDay());
            } catch (Exception exc) {
                emitter.onError(exc);
            }
        }).subscribeOn(Schedulers.io());
    }
}
