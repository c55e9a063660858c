/*
 * Binds the download card to its state. The constructor builds a download view model and fetches
 * the pending-download and download-control repositories. bind() then feeds that model every input
 * stream and hands it to TransferView, which subscribes to the model's states and renders them.
 * The view's own intents stream is one of those inputs, so clicks from the card flow back into the
 * same model that drives it.
 */
package com.gallavio.android.widget.transfer;

import android.content.Context;

import com.gallavio.android.AndroidLocalization;
import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.engine.DownloadMonitor;
import com.gallavio.client.network.NetworkConstraintObserver;
import com.gallavio.client.network.NetworkStatusObserver;
import com.gallavio.client.network.RoamingConstraintObserver;
import com.gallavio.client.transfer.TransferControlRepositoryI;
import com.gallavio.client.transfer.download.DownloadTransferControlRepository;
import com.gallavio.client.transfer.download.PendingDownloadRepository;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.transfer.DownloadTransferViewModel;
import com.gallavio.client.ui.transfer.TransferViewModel;
import com.gallavio.dal.ForcedDownloadRepository;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.rx.RxCredentialsCheckPending;

import io.reactivex.disposables.Disposable;

public class DownloadTransferView extends TransferView {

    /**
     * A single final model instance, so every bind() call feeds the same model.
     */
    private final TransferViewModel transferViewModel;
    private final PendingDownloadRepository pendingDownloadRepository;
    private final TransferControlRepositoryI transferControlRepository;

    public DownloadTransferView(Context context, Screen screen, Configuration configuration) {
        super(context, screen);
        transferViewModel = new DownloadTransferViewModel(AndroidLocalization.from(context), AndroidDisplayManager.from(context), configuration);
        pendingDownloadRepository = PendingDownloadRepository.getInstance(context);
        transferControlRepository = DownloadTransferControlRepository.getInstance();
    }

    @Override
    public Disposable bind() {
        // Intents are wired first so pause, resume and settings clicks from the renderers reach
        // this model. Every setter here runs before bind(transferViewModel) subscribes to the
        // model's states.
        transferViewModel.setViewIntents(intents());
        transferViewModel.setTransferEvents(DownloadMonitor.getInstance().getDownloadEvents());
        transferViewModel.setTransferPendingInfo(pendingDownloadRepository.getTransferPendingInfo());
        transferViewModel.setTransferControlStatus(transferControlRepository.getStatus());
        transferViewModel.setNetworkStatus(NetworkStatusObserver.getInstance().asObservable());
        transferViewModel.setNetworkConstraint(NetworkConstraintObserver.getInstance().asObservable());
        transferViewModel.setRoamingConstraint(RoamingConstraintObserver.getInstance().asObservable());
        transferViewModel.setCredentialsCheckPending(RxCredentialsCheckPending.observe());
        transferViewModel.setBatteryStatus(PlatformFactory.getBatteryLevelController().getBatteryStatusObserver());
        // The forced-download status is the last input. The base bind then returns a composite,
        // and disposing it both stops rendering and completes this view's intents.
        transferViewModel.setForcedStatus(ForcedDownloadRepository.getInstance().wasForced());
        return bind(transferViewModel);
    }

}
