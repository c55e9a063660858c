/*
 * Shows upload progress and blocking conditions as one Android notification. bind() feeds a
 * transfer view model with upload events, pending info, pause control, network, roaming,
 * credential, battery and forced-upload streams. It then picks a renderer for each emitted view
 * state by its type, builds the notification off the main thread, and posts or cancels it on the
 * main thread. Taps and action buttons become broadcasts that carry a TransferViewIntent, and
 * intents pushed through sendTransferViewIntent flow back into the view model. After a swipe, a
 * dismissed flag kept by UploadNotificationDismissedReceiver hides each blocked or paused state
 * until a Running state clears it.
 */
package com.gallavio.android.widget.transfer.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;

import com.gallavio.android.AndroidLocalization;
import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.android.receivers.StartApplicationIntentReceiver;
import com.gallavio.android.receivers.UploadNotificationDismissedReceiver;
import com.gallavio.android.receivers.UploadTransferViewIntentReceiver;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.MainScreenController;
import com.gallavio.client.network.NetworkConstraintObserver;
import com.gallavio.client.network.NetworkStatusObserver;
import com.gallavio.client.network.RoamingConstraintObserver;
import com.gallavio.client.transfer.TransferControlStatus;
import com.gallavio.client.transfer.upload.PendingUploadRepository;
import com.gallavio.client.transfer.upload.UploadTransferControlRepository;
import com.gallavio.client.transfer.upload.UploadsMonitor;
import com.gallavio.client.ui.transfer.ITransferView;
import com.gallavio.client.ui.transfer.TransferState;
import com.gallavio.client.ui.transfer.TransferStatus;
import com.gallavio.client.ui.transfer.TransferViewIntent;
import com.gallavio.client.ui.transfer.TransferViewModel;
import com.gallavio.client.ui.transfer.TransferViewState;
import com.gallavio.client.ui.transfer.UploadTransferViewModel;
import com.gallavio.client.ui.transfer.UploadTransferViewStateFactory;
import com.gallavio.dal.ForcedUploadRepository;
import com.gallavio.domain.service.notification.ChannelIdProvider;
import com.gallavio.functional.Optional;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.RXUtils;
import com.gallavio.util.rx.RxCredentialsCheckPending;
import com.jazz.androidsync.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.TimeUnit;

public class UploadTransferNotification implements ITransferView {

    /**
     * Every state is posted under this one id, so each new notification replaces the previous one
     * instead of stacking beside it.
     */
    public static final int NOTIFICATION_ID = 987450;

    /**
     * Extra key under which createPendingIntentFor stores the TransferViewIntent that
     * UploadTransferViewIntentReceiver gets.
     */
    public static final String EXTRA_VIEW_INTENT = "EXTRA_VIEW_INTENT";

    private final TransferViewModel transferViewModel;

    /**
     * Lazily created process-wide instance; it keeps whatever context was passed on the first
     * getInstance call.
     */
    private static UploadTransferNotification instance;

    private final NotificationManager notificationManager;

    private final Context context;

    /**
     * A PublishSubject does not replay, so intents sent before the view model subscribes through
     * bind() are not delivered.
     */
    private final PublishSubject<TransferViewIntent> intentsSubject = PublishSubject.create();

    private final PendingUploadRepository pendingUploadRepository;

    private UploadTransferNotification(Context context, Configuration configuration) {
        this.context = context;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The view model gets the localization, display manager and configuration here; its input
        // streams are attached later in bind().
        this.transferViewModel = new UploadTransferViewModel(AndroidLocalization.from(context), AndroidDisplayManager.from(context), configuration);
        this.pendingUploadRepository = PendingUploadRepository.getInstance(context);
    }

    /**
     * Only the first call's context and the Controller's configuration at that moment are used;
     * later calls ignore their context argument and return the same object.
     */
    public static UploadTransferNotification getInstance(Context context) {
        if (instance == null) {
            instance = new UploadTransferNotification(context, Controller.getInstance().getConfiguration());
        }
        return instance;
    }

    /**
     * The caller owns the returned Disposable and must dispose it to stop posting; calling bind
     * again attaches fresh sources to the same view model.
     */
    @Override
    public Disposable bind() {
        // Every input stream is set on the view model before states() is read below.
        transferViewModel.setViewIntents(intents());
        transferViewModel.setTransferEvents(UploadsMonitor.getInstance().getUploadEvents());
        transferViewModel.setTransferPendingInfo(pendingUploadRepository.getTransferPendingInfo());
        transferViewModel.setTransferControlStatus(UploadTransferControlRepository.getInstance().getStatus());
        transferViewModel.setNetworkStatus(NetworkStatusObserver.getInstance().asObservable());
        transferViewModel.setNetworkConstraint(NetworkConstraintObserver.getInstance().asObservable());
        transferViewModel.setRoamingConstraint(RoamingConstraintObserver.getInstance().asObservable());
        transferViewModel.setCredentialsCheckPending(RxCredentialsCheckPending.observe());
        transferViewModel.setBatteryStatus(PlatformFactory.getBatteryLevelController().getBatteryStatusObserver());
        transferViewModel.setForcedStatus(ForcedUploadRepository.getInstance().wasForced());

        // throttleLast keeps only the newest state in each 100 ms window. For example, three
        // states arriving 20 ms apart lead to one notification built from the third. Building runs
        // on the computation scheduler and posting runs on the main thread, and stream errors go
        // to the logging handler.
        return transferViewModel.states()
                .throttleLast(100, TimeUnit.MILLISECONDS)
                .observeOn(Schedulers.computation())
                .map(viewState -> notification(viewState))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(notification -> render(notification), RXUtils.LOG_ERROR);
    }

    /**
     * Builds a Pending notification directly, outside the bind() stream; while uploads are paused
     * (a pause-forced upload runs) the Paused one, which keeps its Resume action. Neither renderer
     * returns null here, so the result is always present.
     */
    @NonNull
    public Optional<Notification> getPreparingUploadsNotification() {
        // blockingFirst holds the calling thread until the control-status stream emits its first
        // value.
        boolean paused = UploadTransferControlRepository.getInstance().getStatus().blockingFirst() == TransferControlStatus.Paused;
        // Example: paused and not dismissed gives Paused; paused but dismissed gives Pending; not
        // paused gives Pending whatever the dismissed flag is.
        TransferState state = TransferState.fromStatus(paused && !isTransferNotificationDismissed() ? TransferStatus.Paused : TransferStatus.Pending);
        // The view state comes from the factory with the Controller's localization, bypassing the
        // view model and the bind() stream.
        return notification(new UploadTransferViewStateFactory(Controller.getInstance().getLocalization()).createViewState(state));
    }

    /**
     * Pushes a user action into the intent stream that bind() hands to the view model as its view
     * intents.
     */
    public void sendTransferViewIntent(TransferViewIntent transferViewIntent) {
        intentsSubject.onNext(transferViewIntent);
    }

    @Override
    public Observable<TransferViewIntent> intents() {
        return intentsSubject;
    }

    /**
     * A present value is posted or replaces the shown one under NOTIFICATION_ID; an empty value
     * removes it.
     */
    private void render(Optional<Notification> notification) {
        if (notification.isPresent()) {
            notificationManager.notify(NOTIFICATION_ID, notification.get());
        } else {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * A new NotificationCompat builder is made for each state, so nothing carries over from the
     * previously rendered notification.
     */
    private Optional<Notification> notification(TransferViewState transferState) {

        return Optional.of(createTransferNotificationRenderer(transferState)
                .render(transferState, TransferNotificationBuilder.from(builder())));
    }

    /**
     * Chooses the renderer from the runtime class of the view state; any state type not listed
     * here yields no renderer.
     */
    private TransferNotificationRenderer createTransferNotificationRenderer(TransferViewState viewState) {

        if (viewState instanceof TransferViewState.Idle) {

            return new TransferNotificationRenderer_Idle();
        } else if (viewState instanceof TransferViewState.Pending) {

            return new TransferNotificationRenderer_Pending();
        } else if (viewState instanceof TransferViewState.Running) {

            return new TransferNotificationRenderer_Running();
        } else if (viewState instanceof TransferViewState.NoConnection) {

            return new TransferNotificationRenderer_NoConnection();
        } else if (viewState instanceof TransferViewState.Roaming) {

            return new TransferNotificationRenderer_Roaming();
        } else if (viewState instanceof TransferViewState.NeedWifi) {

            return new TransferNotificationRenderer_NeedWifi();
        } else if (viewState instanceof TransferViewState.NeedStorage) {

            return new TransferNotificationRenderer_NeedStorage();
        } else if (viewState instanceof TransferViewState.NeedStorageNoUpgrade) {

            return new TransferNotificationRenderer_NeedStorageNoUpgrade();
        } else if (viewState instanceof TransferViewState.Paused) {

            return new TransferNotificationRenderer_Paused();
        } else if (viewState instanceof TransferViewState.AutoPaused) {

            return new TransferNotificationRenderer_AutoPaused();
        } else {
            return null;
        }
    }

    /**
     * Each implementation turns one view-state type into a built Notification, or returns null
     * where no notification should be shown.
     */
    private interface TransferNotificationRenderer<T extends TransferViewState> {

        Notification render(T transferViewState, TransferNotificationBuilder notification);
    }

    /**
     * Idle never shows anything, so its renderer always returns null.
     */
    private class TransferNotificationRenderer_Idle implements TransferNotificationRenderer<TransferViewState.Idle> {

        @Override
        public Notification render(TransferViewState.Idle idle, TransferNotificationBuilder notification) {

            return null;
        }
    }

    /**
     * Pending shows an indeterminate bar and offers Pause. It is not ongoing, so it can be swiped
     * away, but with no delete intent a swipe does not set the dismissed flag.
     */
    private class TransferNotificationRenderer_Pending implements TransferNotificationRenderer<TransferViewState.Pending> {

        @Override
        public Notification render(TransferViewState.Pending pending, TransferNotificationBuilder notification) {

            return notification
                    .setTitle(pending.title())
                    .setSubtitle(pending.details())
                    .setProgressIndeterminate()
                    .setSmallIcon(R.drawable.ic_logo_notify)
                    .setLargeIcon(pending.thumbnailPath())
                    .setOngoing(false)
                    .setActionIntent(openAppIntent())
                    .addAction(new NotificationCompat.Action(R.drawable.ic_pause_circle_filled_black_24dp, getPauseActionText(), getPauseIntent()))
                    .build();
        }
    }

    /**
     * Running is the only renderer that clears the dismissed flag. Example: the user swipes a
     * NoConnection notice, uploads later resume and reach Running, and a later NoConnection is
     * shown again.
     */
    private class TransferNotificationRenderer_Running implements TransferNotificationRenderer<TransferViewState.Running> {

        @Override
        public Notification render(TransferViewState.Running running, TransferNotificationBuilder notification) {

            resetDismissedTransferStatus();

            // Ongoing keeps the progress notification from being swiped away while uploads run;
            // the bar shows running.progress().
            return notification
                    .setTitle(running.title())
                    .setSubtitle(running.details())
                    .setProgress(running.progress())
                    .setSmallIcon(R.drawable.ic_logo_notify)
                    .setLargeIcon(running.thumbnailPath())
                    .setOngoing(true)
                    .setActionIntent(openAppIntent())
                    .addAction(new NotificationCompat.Action(R.drawable.ic_pause_circle_filled_black_24dp, getPauseActionText(), getPauseIntent()))
                    .build();
        }
    }

    /**
     * While the dismissed flag is set this returns null; otherwise the delete intent reports a
     * swipe to UploadNotificationDismissedReceiver, which sets that flag.
     */
    private class TransferNotificationRenderer_NoConnection implements TransferNotificationRenderer<TransferViewState.NoConnection> {

        @Override
        public Notification render(TransferViewState.NoConnection noConnection, TransferNotificationBuilder notification) {

            if (isTransferNotificationDismissed())
                return null;

            return notification
                    .setTitle(noConnection.title())
                    .setSubtitle(noConnection.subtitle())
                    .setDetails(noConnection.details())
                    .setSmallIcon(R.drawable.ic_logo_notify)
                    .setLargeIcon(noConnection.thumbnailPath())
                    .setOngoing(false)
                    .setActionIntent(openAppIntent())
                    .setDeleteIntent(getTransferNotificationDismissedIntent())
                    .build();
        }
    }

    /**
     * Same dismissal handling as NoConnection, but a tap sends a ChangeSettingsIntent instead of
     * opening the app.
     */
    private class TransferNotificationRenderer_Roaming implements TransferNotificationRenderer<TransferViewState.Roaming> {

        @Override
        public Notification render(TransferViewState.Roaming roaming, TransferNotificationBuilder notification) {


            if (isTransferNotificationDismissed())
                return null;

            return notification
                    .setTitle(roaming.title())
                    .setSubtitle(roaming.subtitle())
                    .setDetails(roaming.details())
                    .setSmallIcon(R.drawable.ic_logo_notify)
                    .setLargeIcon(roaming.thumbnailPath())
                    .setOngoing(false)
                    .setActionIntent(getChangeSettingsIntent())
                    .setDeleteIntent(getTransferNotificationDismissedIntent())
                    .build();
        }
    }

    /**
     * Like Roaming, a tap sends a ChangeSettingsIntent; it is hidden while the dismissed flag is
     * set.
     */
    private class TransferNotificationRenderer_NeedWifi implements TransferNotificationRenderer<TransferViewState.NeedWifi> {

        @Override
        public Notification render(TransferViewState.NeedWifi needWifi, TransferNotificationBuilder notification) {

            if (isTransferNotificationDismissed())
                return null;

            return notification
                    .setTitle(needWifi.title())
                    .setSubtitle(needWifi.subtitle())
                    .setDetails(needWifi.details())
                    .setSmallIcon(R.drawable.ic_logo_notify)
                    .setLargeIcon(needWifi.thumbnailPath())
                    .setOngoing(false)
                    .setActionIntent(getChangeSettingsIntent())
                    .setDeleteIntent(getTransferNotificationDismissedIntent())
                    .build();
        }
    }

    /**
     * A tap sends a GetStorageIntent; the parameter name suggests the upgrade variant, opposite to
     * NeedStorageNoUpgrade, which opens the app.
     */
    private class TransferNotificationRenderer_NeedStorage implements TransferNotificationRenderer<TransferViewState.NeedStorage> {

        @Override
        public Notification render(TransferViewState.NeedStorage needStorageWithUpgrade, TransferNotificationBuilder notification) {

            if (isTransferNotificationDismissed())
                return null;

            return notification
                    .setTitle(needStorageWithUpgrade.title())
                    .setSubtitle(needStorageWithUpgrade.subtitle())
                    .setDetails(needStorageWithUpgrade.details())
                    .setSmallIcon(R.drawable.ic_logo_notify)
                    .setLargeIcon(needStorageWithUpgrade.thumbnailPath())
                    .setOngoing(false)
                    .setActionIntent(getGetStorageIntent())
                    .setDeleteIntent(getTransferNotificationDismissedIntent())
                    .build();
        }
    }

    /**
     * Without an upgrade path, a tap only opens the app; dismissal handling matches the other
     * blocked states.
     */
    private class TransferNotificationRenderer_NeedStorageNoUpgrade implements TransferNotificationRenderer<TransferViewState.NeedStorageNoUpgrade> {

        @Override
        public Notification render(TransferViewState.NeedStorageNoUpgrade needStorage, TransferNotificationBuilder notification) {

            if (isTransferNotificationDismissed())
                return null;

            return notification
                    .setTitle(needStorage.title())
                    .setSubtitle(needStorage.subtitle())
                    .setDetails(needStorage.details())
                    .setSmallIcon(R.drawable.ic_logo_notify)
                    .setLargeIcon(needStorage.thumbnailPath())
                    .setOngoing(false)
                    .setActionIntent(openAppIntent())
                    .setDeleteIntent(getTransferNotificationDismissedIntent())
                    .build();
        }
    }

    /**
     * Subtitle is set to an empty string, and the Resume action sends a PlayIntent through the
     * view-intent receiver.
     */
    private class TransferNotificationRenderer_Paused implements TransferNotificationRenderer<TransferViewState.Paused> {

        @Override
        public Notification render(TransferViewState.Paused paused, TransferNotificationBuilder notification) {

            if (isTransferNotificationDismissed())
                return null;

            return notification
                    .setTitle(paused.title())
                    .setSubtitle("")
                    .setDetails(paused.details())
                    .setSmallIcon(R.drawable.ic_logo_notify)
                    .setLargeIcon(paused.thumbnailPath())
                    .setOngoing(false)
                    .setActionIntent(openAppIntent())
                    .setDeleteIntent(getTransferNotificationDismissedIntent())
                    .addAction(new NotificationCompat.Action(R.drawable.ic_play_circle_filled_black_24dp, getResumeActionText(), getPlayIntent()))
                    .build();
        }
    }

    /**
     * Differs from Paused only in its Resume action, which sends a ForcePlayIntent instead of a
     * PlayIntent.
     */
    private class TransferNotificationRenderer_AutoPaused implements TransferNotificationRenderer<TransferViewState.AutoPaused> {

        @Override
        public Notification render(TransferViewState.AutoPaused autoPaused, TransferNotificationBuilder notification) {

            if (isTransferNotificationDismissed())
                return null;

            return notification
                    .setTitle(autoPaused.title())
                    .setSubtitle("")
                    .setDetails(autoPaused.details())
                    .setSmallIcon(R.drawable.ic_logo_notify)
                    .setLargeIcon(autoPaused.thumbnailPath())
                    .setOngoing(false)
                    .setActionIntent(openAppIntent())
                    .setDeleteIntent(getTransferNotificationDismissedIntent())
                    .addAction(new NotificationCompat.Action(R.drawable.ic_play_circle_filled_black_24dp, getResumeActionText(), getForcePlayIntent()))
                    .build();
        }
    }

    /**
     * Looks up the localized label by key on each call rather than caching it.
     */
    private String getResumeActionText() {

        return AndroidLocalization.from(context).getLanguage("native_notification_action_resume");
    }

    private String getPauseActionText() {

        return AndroidLocalization.from(context).getLanguage("native_notification_action_pause");
    }

    /**
     * The channel id comes from ChannelIdProvider for the upload-transfer channel, so every state
     * posts on the same channel.
     */
    private NotificationCompat.Builder builder() {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ChannelIdProvider.from(context, new AndroidLocalization(context))
                .getNotificationChannelId(ChannelIdProvider.Channel.UPLOAD_TRANSFER_NOTIFICATION_CHANNEL));

        // setColor only has an effect from Lollipop on, so older versions skip the resource
        // lookup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(context.getResources().getColor(R.color.notification_background_color));
        }

        // Hides the timestamp and uses low priority so progress updates stay unobtrusive.
        return builder
                .setShowWhen(false)
                .setPriority(NotificationCompat.PRIORITY_LOW);
    }

    /**
     * Broadcasts to StartApplicationIntentReceiver, asking it to open the main screen on the
     * highlight widget.
     */
    private PendingIntent openAppIntent() {

        Intent intent = StartApplicationIntentReceiver.getIntentBuilder()
                .withWidget(MainScreenController.WidgetId.HIGHLIGHT_WIDGET)
                .build(context.getApplicationContext());

        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent getPlayIntent() {

        return createPendingIntentFor(new TransferViewIntent.PlayIntent());
    }

    private PendingIntent getPauseIntent() {

        return createPendingIntentFor(new TransferViewIntent.PauseIntent());
    }

    private PendingIntent getChangeSettingsIntent() {

        return createPendingIntentFor(new TransferViewIntent.ChangeSettingsIntent());
    }

    private PendingIntent getGetStorageIntent() {

        return createPendingIntentFor(new TransferViewIntent.GetStorageIntent());
    }

    private PendingIntent getForcePlayIntent() {

        return createPendingIntentFor(new TransferViewIntent.ForcePlayIntent());
    }

    /**
     * Android ignores extras when matching PendingIntents. With the fixed request code 0, every
     * call here therefore resolves to the same PendingIntent for UploadTransferViewIntentReceiver,
     * and FLAG_UPDATE_CURRENT swaps in the latest view intent.
     */
    private PendingIntent createPendingIntentFor(TransferViewIntent intent) {

        Intent viewIntent = new Intent(context.getApplicationContext(), UploadTransferViewIntentReceiver.class);
        viewIntent.putExtra(EXTRA_VIEW_INTENT, intent);

        return PendingIntent.getBroadcast(context, 0, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Sent by the system when the user swipes a notification that carries it; the receiver records
     * that as the dismissed flag.
     */
    private PendingIntent getTransferNotificationDismissedIntent() {

        Intent dismissedTransferNotificationIntent = new Intent(context.getApplicationContext(), UploadNotificationDismissedReceiver.class);
        return PendingIntent.getBroadcast(context, 0, dismissedTransferNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The flag lives in static state on UploadNotificationDismissedReceiver, so it is shared by
     * every caller in the process.
     */
    private boolean isTransferNotificationDismissed() {

        return UploadNotificationDismissedReceiver.isTransferNotificationDismissed();
    }

    /**
     * Clears that shared flag; called only from the Running renderer.
     */
    private void resetDismissedTransferStatus() {

        UploadNotificationDismissedReceiver.resetDismissedTransferStatus();
    }
}
