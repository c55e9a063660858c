/*
 * Tracks whether the montage feature is supported and mirrors each change onto the given
 * MontagePlayer on the main thread, starting from an assumed false. One published stream feeds two
 * subscribers: one forwards every change, the other waits for the final value to decide once
 * whether to show the hint. Showing the hint stores the current time in the controller cache, and
 * onDestroy disposes both subscriptions.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.dal.MontagesFeatureCompat;
import com.gallavio.util.Log;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observables.ConnectableObservable;

public class MontagePlayerController {
    private static final String TAG_LOG = MontagePlayerController.class.getSimpleName();

    protected static final String LAST_POPUP_SHOWN_CACHE_ENTRY_KEY = "LAST_POPUP_SHOWN_CACHE_ENTRY_KEY";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
     */
    private static final long PLAY_MONTAGE_TOOLTIP_TIME_DISTANCE = 24 * 60 * 60 * 1000;
    private MontagePlayer montagePlayer;

    CompositeDisposable compositeDisposable = new CompositeDisposable();

    public MontagePlayerController(MontagePlayer montagePlayer) {
        this.montagePlayer = montagePlayer;
        setupMontageButton();
    }

    private void setupMontageButton() {
        // publish() lets both subscribers below share one upstream subscription, and connect() at
        // the end starts it only after both are attached, so neither misses the initial false;
        // distinctUntilChanged also drops a leading false from the source, since it repeats the
        // startWith value.
        ConnectableObservable<Boolean> featureIsSupportedConnectable =
                new MontagesFeatureCompat().isMontageFeatureSupported()
                        .startWith(false)
                        .distinctUntilChanged()
                        .doOnNext(isSupported -> Log.debug(TAG_LOG, "received montage feature status change: " + isSupported))
                        .observeOn(AndroidSchedulers.mainThread())
                        .publish();

        compositeDisposable.add(featureIsSupportedConnectable.subscribe(
                montagePlayer::showMontageFeature, // onNext
                error -> Log.error(TAG_LOG, "error listening to montage feature observable", error) // onError
        ));

        // last(false) emits only when the stream completes, passing its final value, or false if
        // nothing came; while the source stays open this subscriber never runs.
        compositeDisposable.add(featureIsSupportedConnectable
                .last(false)
                .subscribe(isSupported -> {
                    if (isSupported && isShowMontagesTooltip()) {
                        montagePlayer.showMontageHint(true);
                        Controller.getInstance().getCache().put(LAST_POPUP_SHOWN_CACHE_ENTRY_KEY, System.currentTimeMillis());
                    }
                }));
        featureIsSupportedConnectable.connect();
    }

    public boolean isShowMontagesTooltip() {
        Controller controller = Controller.getInstance();
        Configuration configuration = controller.getConfiguration();
        boolean montagePlayed = configuration.getMontagePlayed();

        // A missing entry becomes 0, so the difference is the whole current epoch time, far above
        // one day, and the tooltip is due unless a montage was already played.
        Long lastShown = (Long) controller.getCache().get(LAST_POPUP_SHOWN_CACHE_ENTRY_KEY);
        if (lastShown == null) {
            lastShown = 0L;
        }

        long diffBetweenNowAndLastTimeShown = System.currentTimeMillis() - lastShown;
        // Strictly greater: at exactly 86,400,000 ms since the last showing the tooltip is still
        // held back.
        boolean isMoreThan24HoursAgo = diffBetweenNowAndLastTimeShown > PLAY_MONTAGE_TOOLTIP_TIME_DISTANCE;
        return !montagePlayed && isMoreThan24HoursAgo;
    }

    public void onDestroy() {
        if (compositeDisposable != null && !compositeDisposable.isDisposed()) {
            compositeDisposable.dispose();
        }
        montagePlayer = null;
    }
}
