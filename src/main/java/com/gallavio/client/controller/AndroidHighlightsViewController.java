/*
 * Keeps the Android highlights space-saver ("FUS") button text current using RxJava.
 * startToObserverFusChanges subscribes three streams: a one-shot computation delayed by 5 seconds,
 * and recomputations on each change of the pending upload queue and of the pending download queue.
 * Each stream computes SpaceSaverInfo on an io thread, updates the button on the main thread, and
 * sends errors to RXUtils.LOG_ERROR. All subscriptions live in one CompositeDisposable that
 * stopToObserveFusChanges disposes. Because that composite is reused, subscriptions added by a
 * later start call are disposed immediately.
 */
package com.gallavio.client.controller;

import android.content.Context;

import com.gallavio.client.transfer.download.PendingDownloadRepository;
import com.gallavio.client.transfer.upload.PendingUploadRepository;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.HighlightsView;
import com.gallavio.client.ui.view.LabelsView;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.RXUtils;
import com.gallavio.util.StringUtil;
import com.jazz.androidsync.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class AndroidHighlightsViewController extends HighlightsViewController {

    private HighlightsView highlightsView;
    private Context context;

    private CompositeDisposable compositeDisposable;
    public AndroidHighlightsViewController(LabelsView labelsView, Screen screen) {
        super(labelsView, screen);

        // The casts require labelsView to be a HighlightsView and screen to be an Android Context,
        // otherwise construction throws ClassCastException.
        highlightsView = (HighlightsView) labelsView;
        context = (Context) screen;

        compositeDisposable = new CompositeDisposable();
    }

    public void startToObserverFusChanges() {
        // Schedule the updatement of the FUS button
        Disposable scheduler = Observable.fromCallable(() -> PlatformFactory.getSpaceSaver().computeSpaceSaverInfo())
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .delaySubscription(5, TimeUnit.SECONDS)
                                .subscribe(
                                    s -> updateFUSButton(s),
                                    RXUtils.LOG_ERROR);

        // Update the FUS button when upload queue changes
        Disposable disposableUpload = PendingUploadRepository.getInstance(context)
                                       .getTransferPendingInfo()
                                       .observeOn(Schedulers.io())
                                       .map(pendingTransfer -> calculateSpaceSaverInfo())
                                       .observeOn(AndroidSchedulers.mainThread())
                                       .subscribe(
                                            s -> updateFUSButton(s),
                                            RXUtils.LOG_ERROR
                                       );

        // Update the FUS button when download queue changes
        Disposable disposableDownload = PendingDownloadRepository.getInstance(context)
                                       .getTransferPendingInfo()
                                       .observeOn(Schedulers.io())
                                       .map(pendingTransfer -> calculateSpaceSaverInfo())
                                       .observeOn(AndroidSchedulers.mainThread())
                                       .subscribe(
                                            s -> updateFUSButton(s),
                                            RXUtils.LOG_ERROR
                                       );


        compositeDisposable.addAll(scheduler, disposableUpload, disposableDownload);
    }

    public void stopToObserveFusChanges() {
        compositeDisposable.dispose();
    }

    /**
     * Does the same computation as the delayed one-shot stream; it is called inside map on the io
     * scheduler.
     */
    private SpaceSaverInfo calculateSpaceSaverInfo() {
        return PlatformFactory.getSpaceSaver().computeSpaceSaverInfo();
    }

    private void updateFUSButton(SpaceSaverInfo spaceSaverInfo) {
        long space = spaceSaverInfo.getSpace();
        // A space of 0 clears the button text; any other value is shown in the human-readable size
        // format of StringUtil.
        String fusText = space == 0 ? "" : StringUtil.getFileSizeAsHuman(space);
        highlightsView.updateFUSButtonText(fusText);
    }

    @Override
    public int getEmptyViewResourceId() {
        // Drawable resource for the empty state of the highlights view.
        return R.drawable.highlights_empty;
    }

    @Override
    public int getLoadingViewImage() {
        // Drawable resource for the loading state of the highlights view.
        return R.drawable.highlights_loading;
    }
}
