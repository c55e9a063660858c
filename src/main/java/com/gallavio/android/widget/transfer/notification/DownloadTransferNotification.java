/*
 * Turns the download view model's stream of transfer view states into a single system
 * notification, which is posted or cancelled under a fixed ID. bind wires up the view model's
 * inputs: user intents from intentsSubject, download events, pending info, control status,
 * network, roaming, credentials, battery and forced status. It then throttles the resulting
 * states, builds a notification for each on a computation thread and posts it on the main thread.
 * createTransferNotificationRenderer picks a renderer by view state class, and each renderer fills
 * a TransferNotificationBuilder wrapped around a fresh NotificationCompat.Builder. Taps and
 * buttons are broadcast PendingIntents carrying a TransferViewIntent, and a dismissed flag kept by
 * DownloadNotificationDismissedReceiver hides most non-running states after a swipe.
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
import com.gallavio.android.receivers.DownloadNotificationDismissedReceiver;
import com.gallavio.android.receivers.DownloadTransferViewIntentReceiver;
import com.gallavio.android.receivers.StartApplicationIntentReceiver;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.MainScreenController;
import com.gallavio.client.engine.DownloadMonitor;
import com.gallavio.client.network.NetworkConstraintObserver;
import com.gallavio.client.network.NetworkStatusObserver;
import com.gallavio.client.network.RoamingConstraintObserver;
import com.gallavio.client.transfer.download.DownloadTransferControlRepository;
import com.gallavio.client.transfer.download.PendingDownloadRepository;
import com.gallavio.client.ui.transfer.DownloadTransferViewModel;
import com.gallavio.client.ui.transfer.DownloadTransferViewStateFactory;
import com.gallavio.client.ui.transfer.ITransferView;
import com.gallavio.client.ui.transfer.TransferState;
import com.gallavio.client.ui.transfer.TransferStatus;
import com.gallavio.client.ui.transfer.TransferViewIntent;
import com.gallavio.client.ui.transfer.TransferViewModel;
import com.gallavio.client.ui.transfer.TransferViewState;
import com.gallavio.dal.ForcedDownloadRepository;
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

/**
 * A notification showing the current download status.
 */
public class DownloadTransferNotification implements ITransferView {
    /**
     * Every notify and cancel in render uses this one ID, so each new state replaces the previous
     * notification instead of adding another one.
     */
    public static final int NOTIFICATION_ID = 4587775;
    /**
     * Extra key under which createPendingIntentFor stores the TransferViewIntent in each broadcast
     * to DownloadTransferViewIntentReceiver.
     */
    public static final String EXTRA_VIEW_INTENT = "EXTRA_VIEW_INTENT";

    private final Context context;
    private final NotificationManager notificationManager;
    private final TransferViewModel transferViewModel;
    private final PendingDownloadRepository pendingDownloadRepository;

    /**
     * Backs intents(). A PublishSubject replays nothing, so an intent sent before the view model
     * has subscribed is never seen by it.
     */
    private final PublishSubject<TransferViewIntent> intentsSubject = PublishSubject.create();
    /**
     * Process-wide instance, created lazily by getInstance.
     */
    private static DownloadTransferNotification instance;

    private DownloadTransferNotification(Context context, Configuration configuration) {
        this.context = context;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.transferViewModel = new DownloadTransferViewModel(
                AndroidLocalization.from(context),
                AndroidDisplayManager.from(context),
                configuration);
        this.pendingDownloadRepository = PendingDownloadRepository.getInstance(context);
    }

    /**
     * The configuration is fetched from the Controller only on first creation. Every later call
     * returns that same instance with its first context and configuration, and the context passed
     * in is ignored.
     */
    public static DownloadTransferNotification getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadTransferNotification(context, Controller.getInstance().getConfiguration());
        }
        return instance;
    }

    @Override
    public Disposable bind() {
        // All of the view model's inputs are set here, before states() is subscribed below. User
        // taps arrive through intents(), and everything else comes from the app's monitors,
        // observers and repositories.
        transferViewModel.setViewIntents(intents());
        transferViewModel.setTransferEvents(DownloadMonitor.getInstance().getDownloadEvents());
        transferViewModel.setTransferPendingInfo(pendingDownloadRepository.getTransferPendingInfo());
        transferViewModel.setTransferControlStatus(DownloadTransferControlRepository.getInstance().getStatus());
        transferViewModel.setNetworkStatus(NetworkStatusObserver.getInstance().asObservable());
        transferViewModel.setNetworkConstraint(NetworkConstraintObserver.getInstance().asObservable());
        transferViewModel.setRoamingConstraint(RoamingConstraintObserver.getInstance().asObservable());
        transferViewModel.setCredentialsCheckPending(RxCredentialsCheckPending.observe());
        transferViewModel.setBatteryStatus(PlatformFactory.getBatteryLevelController().getBatteryStatusObserver());
        transferViewModel.setForcedStatus(ForcedDownloadRepository.getInstance().wasForced());

        // throttleLast emits only the latest state of each 100 ms window, so ten progress updates
        // within 100 ms produce one notification. Building runs on the computation scheduler
        // because setLargeIcon decodes a bitmap file, and posting happens back on the main thread.
        // An error goes to RXUtils.LOG_ERROR and terminates the subscription. The caller owns the
        // returned Disposable and stops updates by disposing it.
        return transferViewModel.states()
                .throttleLast(100, TimeUnit.MILLISECONDS)
                .observeOn(Schedulers.computation())
                .map(viewState -> notification(viewState))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(notification -> render(notification), RXUtils.LOG_ERROR);
    }

    /**
     * Builds the Pending-state notification directly, outside the bind stream, from a view state
     * made by DownloadTransferViewStateFactory with the Controller's localization. The Pending
     * renderer never consults the dismissed flag, so this is built regardless of an earlier swipe.
     */
    @NonNull
    public Optional<Notification> getPreparingDownloadsNotification() {
        TransferState state = TransferState.fromStatus(TransferStatus.Pending);
        TransferViewState viewState = new DownloadTransferViewStateFactory(
                Controller.getInstance().getLocalization())
                .createViewState(state);
        return notification(viewState);
    }

    /**
     * Pushes a user action into intentsSubject, and through it into the view model once bind has
     * run.
     */
    public void sendTransferViewIntent(TransferViewIntent intent) {
        intentsSubject.onNext(intent);
    }

    @Override
    public Observable<TransferViewIntent> intents() {
        return intentsSubject;
    }

    /**
     * An empty Optional removes the notification. A present one posts it, replacing any earlier
     * one under NOTIFICATION_ID.
     */
    private void render(Optional<Notification> notification) {
        if (notification.isPresent()) {
            notificationManager.notify(NOTIFICATION_ID, notification.get());
        } else {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * Picks the renderer for the state's class and hands it a wrapper around a brand-new builder
     * from builder(). Because the builder is new each time, buttons added by addAction for one
     * state never carry over into the next.
     */
    private Optional<Notification> notification(TransferViewState viewState) {
        return Optional.of(createTransferNotificationRenderer(viewState)
                .render(viewState, TransferNotificationBuilder.from(builder())));
    }

    /**
     * Maps each known TransferViewState subclass to its renderer. A new renderer object is made on
     * every call, but renderers hold no fields of their own, so nothing is shared between renders.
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
        } else if (viewState instanceof TransferViewState.Paused) {
            return new TransferNotificationRenderer_Paused();
        } else if (viewState instanceof TransferViewState.AutoPaused) {
            return new TransferNotificationRenderer_AutoPaused();
        } else {
            return null;
        }
    }

    /**
     * The idle state renders nothing and returns null instead of a notification.
     */
    private class TransferNotificationRenderer_Idle implements TransferNotificationRenderer<TransferViewState.Idle> {
        @Override
        public Notification render(TransferViewState.Idle viewState, TransferNotificationBuilder builder) {
            return null;
        }
    }

    /**
     * After a swipe, the flag read by isTransferNotificationDismissed keeps this state hidden.
     * Otherwise the notification can be swiped, its delete intent broadcasts to
     * DownloadNotificationDismissedReceiver, and a tap sends GetStorageIntent.
     */
    private class TransferNotificationRenderer_NeedStorage implements TransferNotificationRenderer<TransferViewState.NeedStorage> {
        @Override
        public Notification render(TransferViewState.NeedStorage viewState, TransferNotificationBuilder builder) {
            if (isTransferNotificationDismissed()) {
                return null;
            } else {
                return builder.setTitle(viewState.title())
                        .setSubtitle(viewState.subtitle())
                        .setDetails(viewState.details())
                        .setSmallIcon(R.drawable.ic_logo_notify)
                        .setLargeIcon(viewState.thumbnailPath())
                        .setOngoing(false)
                        .setActionIntent(getGetStorageIntent())
                        .setDeleteIntent(getTransferNotificationDismissedIntent())
                        .build();
            }
        }
    }

    /**
     * Uses the same dismissible layout as the storage case, but a tap sends ChangeSettingsIntent.
     */
    private class TransferNotificationRenderer_NeedWifi implements TransferNotificationRenderer<TransferViewState.NeedWifi> {
        @Override
        public Notification render(TransferViewState.NeedWifi viewState, TransferNotificationBuilder builder) {
            if (isTransferNotificationDismissed()) {
                return null;
            } else {
                return builder.setTitle(viewState.title())
                        .setSubtitle(viewState.subtitle())
                        .setDetails(viewState.details())
                        .setSmallIcon(R.drawable.ic_logo_notify)
                        .setLargeIcon(viewState.thumbnailPath())
                        .setOngoing(false)
                        .setActionIntent(getChangeSettingsIntent())
                        .setDeleteIntent(getTransferNotificationDismissedIntent())
                        .build();
            }
        }
    }

    /**
     * Identical to the Wi-Fi case, including the ChangeSettingsIntent tap action.
     */
    private class TransferNotificationRenderer_Roaming implements TransferNotificationRenderer<TransferViewState.Roaming> {
        @Override
        public Notification render(TransferViewState.Roaming viewState, TransferNotificationBuilder builder) {
            if (isTransferNotificationDismissed()) {
                return null;
            } else {
                return builder.setTitle(viewState.title())
                        .setSubtitle(viewState.subtitle())
                        .setDetails(viewState.details())
                        .setSmallIcon(R.drawable.ic_logo_notify)
                        .setLargeIcon(viewState.thumbnailPath())
                        .setOngoing(false)
                        .setActionIntent(getChangeSettingsIntent())
                        .setDeleteIntent(getTransferNotificationDismissedIntent())
                        .build();
            }
        }
    }

    /**
     * Dismissible like the other blocked states, but a tap opens the app rather than sending a
     * view intent.
     */
    private class TransferNotificationRenderer_NoConnection implements TransferNotificationRenderer<TransferViewState.NoConnection> {
        @Override
        public Notification render(TransferViewState.NoConnection viewState, TransferNotificationBuilder builder) {
            if (isTransferNotificationDismissed()) {
                return null;
            } else {
                return builder.setTitle(viewState.title())
                        .setSubtitle(viewState.subtitle())
                        .setDetails(viewState.details())
                        .setSmallIcon(R.drawable.ic_logo_notify)
                        .setLargeIcon(viewState.thumbnailPath())
                        .setOngoing(false)
                        .setActionIntent(openAppIntent())
                        .setDeleteIntent(getTransferNotificationDismissedIntent())
                        .build();
            }
        }
    }

    /**
     * This preparing state is shown even after a dismissal and has no delete intent. The details
     * text goes in the content line, the bar is indeterminate, and a pause button sends
     * PauseIntent.
     */
    private class TransferNotificationRenderer_Pending implements TransferNotificationRenderer<TransferViewState.Pending> {
        @Override
        public Notification render(TransferViewState.Pending viewState, TransferNotificationBuilder builder) {
            return builder.setTitle(viewState.title())
                    .setSubtitle(viewState.details())
                    .setProgressIndeterminate()
                    .setSmallIcon(R.drawable.ic_logo_notify)
                    .setLargeIcon(viewState.thumbnailPath())
                    .setOngoing(false)
                    .setActionIntent(openAppIntent())
                    .addAction(new NotificationCompat.Action(
                            R.drawable.ic_pause_circle_filled_black_24dp,
                            getPauseActionText(),
                            getPauseIntent()))
                    .build();
        }
    }

    /**
     * Clears the dismissed flag first, so if this download later pauses or gets blocked, those
     * states are shown again. setOngoing(true) stops the user from swiping it while progress runs,
     * and no delete intent is set.
     */
    private class TransferNotificationRenderer_Running implements TransferNotificationRenderer<TransferViewState.Running> {
        @Override
        public Notification render(TransferViewState.Running viewState, TransferNotificationBuilder builder) {
            resetDismissedTransferStatus();
            return builder.setTitle(viewState.title())
                    .setSubtitle(viewState.details())
                    .setProgress(viewState.progress())
                    .setSmallIcon(R.drawable.ic_logo_notify)
                    .setLargeIcon(viewState.thumbnailPath())
                    .setOngoing(true)
                    .setActionIntent(openAppIntent())
                    .addAction(new NotificationCompat.Action(
                            R.drawable.ic_pause_circle_filled_black_24dp,
                            getPauseActionText(),
                            getPauseIntent()))
                    .build();
        }
    }

    /**
     * Paused by the user: the subtitle is emptied, the details go in the sub-text, and the button
     * sends PlayIntent.
     */
    private class TransferNotificationRenderer_Paused implements TransferNotificationRenderer<TransferViewState.Paused> {
        @Override
        public Notification render(TransferViewState.Paused viewState, TransferNotificationBuilder builder) {
            if (isTransferNotificationDismissed()) {
                return null;
            } else {
                return builder.setTitle(viewState.title())
                        .setSubtitle("")
                        .setDetails(viewState.details())
                        .setSmallIcon(R.drawable.ic_logo_notify)
                        .setLargeIcon(viewState.thumbnailPath())
                        .setOngoing(false)
                        .setActionIntent(openAppIntent())
                        .setDeleteIntent(getTransferNotificationDismissedIntent())
                        .addAction(new NotificationCompat.Action(
                                R.drawable.ic_play_circle_filled_black_24dp,
                                getResumeActionText(),
                                getPlayIntent()))
                        .build();
            }
        }
    }

    /**
     * Paused automatically: laid out like the user-paused case, but the resume button sends
     * ForcePlayIntent rather than PlayIntent.
     */
    private class TransferNotificationRenderer_AutoPaused implements TransferNotificationRenderer<TransferViewState.AutoPaused> {
        @Override
        public Notification render(TransferViewState.AutoPaused viewState, TransferNotificationBuilder builder) {
            if (isTransferNotificationDismissed()) {
                return null;
            } else {
                return builder.setTitle(viewState.title())
                        .setSubtitle("")
                        .setDetails(viewState.details())
                        .setSmallIcon(R.drawable.ic_logo_notify)
                        .setLargeIcon(viewState.thumbnailPath())
                        .setOngoing(false)
                        .setActionIntent(openAppIntent())
                        .setDeleteIntent(getTransferNotificationDismissedIntent())
                        .addAction(new NotificationCompat.Action(
                                R.drawable.ic_play_circle_filled_black_24dp,
                                getResumeActionText(),
                                getForcePlayIntent()))
                        .build();
            }
        }
    }

    /**
     * Generic over the state class so that each renderer's render takes its own subclass.
     * createTransferNotificationRenderer returns the raw type and calls it with the base state.
     */
    private interface TransferNotificationRenderer<T extends TransferViewState> {
        Notification render(T viewModel, TransferNotificationBuilder builder);
    }

    /**
     * Button labels are looked up by localization key on every call, through a fresh
     * AndroidLocalization built from the stored context.
     */
    private String getResumeActionText() {
        return AndroidLocalization.from(context).getLanguage("native_notification_action_resume");
    }

    private String getPauseActionText() {
        return AndroidLocalization.from(context).getLanguage("native_notification_action_pause");
    }

    /**
     * Creates a new builder for every notification on the download channel given by
     * ChannelIdProvider. setColor exists only from Lollipop (API 21), hence the version check. For
     * every state, the timestamp is hidden and the priority is kept low.
     */
    private NotificationCompat.Builder builder() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                ChannelIdProvider.from(context, new AndroidLocalization(context)).getNotificationChannelId(
                        ChannelIdProvider.Channel.DOWNLOAD_TRANSFER_NOTIFICATION_CHANNEL));

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(context.getResources().getColor(R.color.notification_background_color));
        }

        return builder.setShowWhen(false)
                .setPriority(NotificationCompat.PRIORITY_LOW);
    }

    /**
     * Broadcasts to StartApplicationIntentReceiver asking for the main screen with the highlight
     * widget. With request code 0 and FLAG_UPDATE_CURRENT, one PendingIntent for this receiver is
     * reused and its extras are refreshed on each call.
     */
    private PendingIntent openAppIntent() {
        Intent startAppIntent = StartApplicationIntentReceiver.getIntentBuilder()
                .withWidget(MainScreenController.WidgetId.HIGHLIGHT_WIDGET)
                .build(context.getApplicationContext());
        return PendingIntent.getBroadcast(context, 0, startAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);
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
     * PendingIntent matching ignores extras, so all view intents share one PendingIntent for this
     * receiver under request code 0. FLAG_UPDATE_CURRENT replaces its EXTRA_VIEW_INTENT with the
     * most recently built one.
     */
    private PendingIntent createPendingIntentFor(TransferViewIntent intent) {
        Intent resultIntent = new Intent(context.getApplicationContext(), DownloadTransferViewIntentReceiver.class);
        resultIntent.putExtra(EXTRA_VIEW_INTENT, intent);
        return PendingIntent.getBroadcast(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Set as the delete intent of the dismissible states, so swiping the notification away sends a
     * broadcast to DownloadNotificationDismissedReceiver.
     */
    private PendingIntent getTransferNotificationDismissedIntent() {
        Intent dismissIntent = new Intent(context.getApplicationContext(), DownloadNotificationDismissedReceiver.class);
        return PendingIntent.getBroadcast(context, 0, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The dismissed flag lives in DownloadNotificationDismissedReceiver and is shared between the
     * delete broadcast and these renderers. The running renderer clears it through
     * resetDismissedTransferStatus below.
     */
    private boolean isTransferNotificationDismissed() {
        return DownloadNotificationDismissedReceiver.isTransferNotificationDismissed();
    }

    private void resetDismissedTransferStatus() {
        DownloadNotificationDismissedReceiver.resetDismissedTransferStatus();
    }
}
