/*
 * Binds the upload card to its state. The constructor creates an upload view model and looks up
 * the pending-upload and upload-control repositories. bind() hands the model the upload events,
 * pending info, control status, network, roaming, credentials, battery and forced-upload streams,
 * along with this view's intents, then lets TransferView subscribe to the resulting states. The
 * wiring is the same as in DownloadTransferView; only the upload sources differ.
 */
package com.gallavio.android.widget.transfer;

import android.content.Context;

import com.gallavio.android.AndroidLocalization;
import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.network.NetworkConstraintObserver;
import com.gallavio.client.network.NetworkStatusObserver;
import com.gallavio.client.network.RoamingConstraintObserver;
import com.gallavio.client.transfer.TransferControlRepositoryI;
import com.gallavio.client.transfer.upload.PendingUploadRepository;
import com.gallavio.client.transfer.upload.UploadTransferControlRepository;
import com.gallavio.client.transfer.upload.UploadsMonitor;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.transfer.TransferViewModel;
import com.gallavio.client.ui.transfer.UploadTransferViewModel;
import com.gallavio.dal.ForcedUploadRepository;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.rx.RxCredentialsCheckPending;

import io.reactivex.disposables.Disposable;

public class UploadTransferView extends TransferView {

    /**
     * A single final model per view, reused by every bind() call.
     */
    private final TransferViewModel transferViewModel;
    private final PendingUploadRepository pendingUploadRepository;
    private final TransferControlRepositoryI transferControlRepository;

    public UploadTransferView(Context context, Screen screen, Configuration configuration) {
        super(context, screen);
        transferViewModel = new UploadTransferViewModel(AndroidLocalization.from(context), AndroidDisplayManager.from(context), configuration);
        pendingUploadRepository = PendingUploadRepository.getInstance(context);
        transferControlRepository = UploadTransferControlRepository.getInstance();
    }

    @Override
    public Disposable bind() {
        // Intents are wired first so clicks from the renderers reach this model. All inputs are
        // set before the base bind subscribes to states().
        transferViewModel.setViewIntents(intents());
        transferViewModel.setTransferEvents(UploadsMonitor.getInstance().getUploadEvents());
        transferViewModel.setTransferPendingInfo(pendingUploadRepository.getTransferPendingInfo());
        transferViewModel.setTransferControlStatus(transferControlRepository.getStatus());
        transferViewModel.setNetworkStatus(NetworkStatusObserver.getInstance().asObservable());
        transferViewModel.setNetworkConstraint(NetworkConstraintObserver.getInstance().asObservable());
        transferViewModel.setRoamingConstraint(RoamingConstraintObserver.getInstance().asObservable());
        transferViewModel.setCredentialsCheckPending(RxCredentialsCheckPending.observe());
        transferViewModel.setBatteryStatus(PlatformFactory.getBatteryLevelController().getBatteryStatusObserver());
        // After the forced-upload status, the base bind returns a composite. Disposing that
        // composite stops rendering and completes this view's intents.
        transferViewModel.setForcedStatus(ForcedUploadRepository.getInstance().wasForced());
        return bind(transferViewModel);
    }
}
