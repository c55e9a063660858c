/*
 * Schedules and runs background contacts sync jobs through Firebase JobDispatcher, using four job
 * tags: periodic, contacts-content-change, one-off and reset. Every scheduled job lands in
 * onStartJob, which runs run() on a one-thread executor. run() builds a ContactsSyncTask that
 * checks its preconditions, shows a foreground notification and runs the sync. The job asks to be
 * rescheduled until the contacts source has a sync anchor, meaning a first sync has finished. A
 * CancelSyncMessage on the bus stops a running task; cancelAll and onStopJob both send it.
 */
package com.gallavio.android.jobs;

import android.accounts.Account;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.ObservedUri;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.gallavio.android.AndroidAccountManager;
import com.gallavio.android.AndroidConfiguration;
import com.gallavio.android.AndroidLocalization;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.controller.AndroidController;
import com.gallavio.android.jobs.contacts.ContactsSyncMonitor;
import com.gallavio.android.jobs.contacts.ContactsSyncStatus;
import com.gallavio.android.receivers.StartApplicationIntentReceiver;
import com.gallavio.android.runtime.permissions.Permissions;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ProfileHelper;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.SyncTask;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.sync.SyncSource;
import com.gallavio.sync.client.TrackableSyncSource;
import com.gallavio.syncml.spds.SyncMLAnchor;
import com.gallavio.util.Log;
import com.gallavio.util.RXUtils;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;
import com.jazz.androidsync.R;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ContactsSyncJob extends JobService {

    private static final String TAG_LOG = "ContactsSyncJob";
    /**
     * Each job kind has its own tag, so the replace-current rules below apply per kind and
     * cancelAll can cancel each one separately.
     */
    private static final String SINGLE_JOB_TAG = "Single" + ContactsSyncJob.class.getSimpleName();
    private static final String PERIODIC_JOB_TAG = "Periodic" + ContactsSyncJob.class.getSimpleName();
    private static final String CONTENT_URI_JOB_TAG = "ContentUri" + ContactsSyncJob.class.getSimpleName();
    private static final String RESET_JOB_TAG = "Reset" + ContactsSyncJob.class.getSimpleName();
    /**
     * Only the content-URI job sets this extra; ContactsSyncTask uses it to skip a sync when the
     * tracker reports no local changes.
     */
    private static final String CHECK_LOCAL_CHANGES_EXTRA = "CHECK_LOCAL_CHANGES_EXTRA";
    private static final String RESET_DIRECTION_EXTRA = "RESET_DIRECTION_EXTRA";
    private static final int FOREGROUND_NOTIFICATION_ID = 34763487;
    /**
     * Jobs started on this service instance run one at a time on this thread, so two syncs never
     * overlap here.
     */
    private final ExecutorService singleThread = Executors.newFixedThreadPool(1);
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * Repeats roughly every auto-sync period; for a 60-minute period the trigger window is 3600 to
     * 3960 seconds, because the window adds 10% of the period.
     */
    public static void schedulePeriodic(Context context) {
        Log.info(TAG_LOG, () -> "Scheduling periodic trigger");

        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));

        Customization customization = AppInitializer.i(context).getController().getCustomization();

        int contactsFrequencyInSeconds = (int) TimeUnit.MINUTES.toSeconds(customization.getAutoSyncPeriod());
        // The period in seconds times 0.1, rounded to the nearest int; a 15-minute period gives
        // 900 seconds and a window of 90.
        int windowSize = ((int) Math.round((Double.valueOf(contactsFrequencyInSeconds) * 0.1)));

        Job httpJob = dispatcher.newJobBuilder()
                .setService(ContactsSyncJob.class)
                .setTag(PERIODIC_JOB_TAG)
                .setRecurring(true)
                .setLifetime(1)
                .setTrigger(Trigger.executionWindow(contactsFrequencyInSeconds, contactsFrequencyInSeconds + windowSize))
                .setReplaceCurrent(false)
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .addConstraint(2)
                .build();

        dispatcher.schedule(httpJob);
    }

    /**
     * Fires the job when the contacts content URI changes, and marks the run so it can be skipped
     * if nothing local changed.
     */
    public static void scheduleContentUri(Context context) {
        Log.info(TAG_LOG, () -> "Scheduling Content Uri trigger");

        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));

        List<ObservedUri> uris = new ArrayList<>();
        uris.add(new ObservedUri(ContactsContract.Contacts.CONTENT_URI, 1));

        Bundle bundle = new Bundle();
        bundle.putBoolean(CHECK_LOCAL_CHANGES_EXTRA, true);

        Job httpJob = dispatcher.newJobBuilder()
                .setService(ContactsSyncJob.class)
                .setTag(CONTENT_URI_JOB_TAG)
                .setRecurring(true)
                .setLifetime(1)
                .setTrigger(Trigger.contentUriTrigger(uris))
                .setReplaceCurrent(true)
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .addConstraint(2)
                .setExtras(bundle)
                .build();

        dispatcher.schedule(httpJob);
    }

    public static void scheduleSingle(Context context) {
        Log.info(TAG_LOG, () -> "Scheduling single trigger");

        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));

        Job httpJob = dispatcher.newJobBuilder()
                .setService(ContactsSyncJob.class)
                .setTag(SINGLE_JOB_TAG)
                .setRecurring(false)
                .setLifetime(1)
                .setTrigger(Trigger.NOW)
                .setReplaceCurrent(true)
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .addConstraint(2)
                .build();

        dispatcher.schedule(httpJob);
    }

    /**
     * Runs a sync at once in reset mode; the direction travels in the extras and is passed
     * unchanged to setResetMode by the task constructor.
     */
    public static void scheduleReset(Context context, int direction) {
        Log.info(TAG_LOG, () -> "Scheduling reset trigger");

        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));

        Bundle bundle = new Bundle();
        bundle.putInt(RESET_DIRECTION_EXTRA, direction);

        Job httpJob = dispatcher.newJobBuilder()
                .setService(ContactsSyncJob.class)
                .setTag(RESET_JOB_TAG)
                .setRecurring(false)
                .setLifetime(1)
                .setTrigger(Trigger.NOW)
                .setReplaceCurrent(true)
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .addConstraint(2)
                .setExtras(bundle)
                .build();

        dispatcher.schedule(httpJob);
    }

    /**
     * Cancels all four tags and also broadcasts a cancel so that a sync already running stops too.
     */
    public static void cancelAll(Context context) {
        Log.info(TAG_LOG, () -> "Cancelling all triggers");

        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        dispatcher.cancel(PERIODIC_JOB_TAG);
        dispatcher.cancel(CONTENT_URI_JOB_TAG);
        dispatcher.cancel(SINGLE_JOB_TAG);
        dispatcher.cancel(RESET_JOB_TAG);

        BusService.sendMessage(new CancelSyncMessage());
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.info(TAG_LOG, () -> "Starting job: " + params.getTag());

        // The sync runs on the single-thread executor; whatever run() returns becomes the
        // reschedule flag. Any exception is logged and treated as a request to reschedule.
        compositeDisposable.add(
                Observable.fromCallable(() -> run(params))
                        .subscribeOn(Schedulers.from(singleThread))
                        .subscribe(reschedule -> jobCompleted(params, reschedule), err -> {
                            Log.error(TAG_LOG, "Contacts sync job failed", err);
                            jobCompleted(params, true);
                        })
        );

        // True tells the dispatcher that work goes on in the background; jobCompleted must later
        // call jobFinished for this job.
        return true;
    }

    private void jobCompleted(JobParameters job, boolean reschedule) {
        Log.info(TAG_LOG, () -> "Job " + job.getTag() + " completed. Reschedule = " + reschedule);
        jobFinished(job, reschedule);
    }

    /**
     * Returns the reschedule flag: true while no first sync has completed, so failed or skipped
     * early runs are retried. The finally block resets the monitor to Idle even if the task
     * throws, and the exception then reaches the error handler in onStartJob.
     */
    private boolean run(JobParameters params) {
        boolean completed;
        try {
            ContactsSyncMonitor.getInstance().updateStatus(ContactsSyncStatus.Running);

            AndroidController controller = AppInitializer.i(this).getController();
            ContactsSyncTask task = new ContactsSyncTask(controller, params);
            task.run();

            completed = isFirstSyncCompleted(controller);
        } finally {
            ContactsSyncMonitor.getInstance().updateStatus(ContactsSyncStatus.Idle);
        }
        return !completed;
    }

    /**
     * A last-sync anchor above zero means at least one sync has been recorded for the contacts
     * source; the anchor is assumed to be a SyncMLAnchor.
     */
    private boolean isFirstSyncCompleted(Controller controller) {
        SyncSource source = getContactsPlugin(controller).getSyncSource();
        SyncMLAnchor anchor = (SyncMLAnchor) source.getSyncAnchor();
        return anchor.getLast() > 0;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Stops a running task through its bus handler; returning true asks the dispatcher to
        // retry the job.
        BusService.sendMessage(new CancelSyncMessage());
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing the subscriptions first keeps pending callbacks from calling jobFinished after
        // the service is gone, then the executor stops taking work.
        compositeDisposable.clear();
        singleThread.shutdown();
    }

    /**
     * One sync run of the contacts plugin. It registers for CancelSyncMessage only while the sync
     * runs, so a cancel sent before or after that window does not reach this task.
     */
    private class ContactsSyncTask extends SyncTask implements BusMessageHandler {

        final Controller controller;
        final JobParameters job;

        public ContactsSyncTask(Controller controller, JobParameters job) {
            super(controller.getCustomization(), controller.getConfiguration());
            this.controller = controller;
            this.setRefreshablePlugin(getContactsPlugin(controller));
            this.job = job;

            // Only jobs scheduled by scheduleReset carry the direction extra; all others run as a
            // normal sync.
            if (job.getExtras() != null && job.getExtras().containsKey(RESET_DIRECTION_EXTRA)) {
                int direction = job.getExtras().getInt(RESET_DIRECTION_EXTRA);
                setResetMode(true, direction);
            }
        }

        @Override
        public boolean runOnSeparateThread() {
            // The task is already invoked on the job's executor thread from run(params).
            return false;
        }

        @Override
        public void run() {
            // Each check below that fails ends the run without syncing; run(params) then still
            // reports whether a first sync exists, so the job is rescheduled until one does.
            if (!contactsEnabled()) {
                Log.error(TAG_LOG, () -> "Contacts plugin is not enabled -> giving up");
                return;
            }

            if (!contactsPermissionGranted()) {
                Log.error(TAG_LOG, () -> "Contacts permission is not granted -> giving up");
                return;
            }

            if (!isLoggedIn()) {
                Log.error(TAG_LOG, () -> "User is not logged in -> giving up");
                return;
            }

            if (!checkNativeAccount()) {
                Log.error(TAG_LOG, () -> "Native account not created properly -> giving up");
                return;
            }

            // A sync is skipped only for content-URI runs made after the first sync, and only when
            // the tracker says nothing changed; before the first sync a full sync always runs.
            if (isFirstSyncCompleted(controller) && checkLocalChanges() && !hasLocalChanges()) {
                Log.error(TAG_LOG, () -> "No local changes to propagate -> giving up");
                return;
            }

            Notification notification = createForegroundNotification(getApplicationContext());
            // The foreground notification is shown only once every check has passed; the finally
            // block below removes it whether the sync ends normally or throws.
            startForeground(FOREGROUND_NOTIFICATION_ID, notification);

            prepareSync();
            // Registered just before the sync starts and unregistered in finally, so cancel
            // messages reach this task only while it is syncing.
            BusService.registerMessageHandler(CancelSyncMessage.class, this);
            try {
                Log.info(TAG_LOG, () -> "Contacts sync started");
                super.run();
            } finally {
                Log.info(TAG_LOG, () -> "Contacts sync completed");
                BusService.unregisterMessageHandler(CancelSyncMessage.class, this);
                stopForeground(true);
            }
        }

        /**
         * For auth type 2 a profile request is made before syncing; any failure is ignored so the
         * sync still goes ahead.
         */
        private void prepareSync() {
            if (configuration.getAuthType() == 2) {
                Log.info(TAG_LOG, () -> "Performing SAPI call in order to ensure a refreshed firebase token");
                try {
                    new ProfileHelper(controller).getUserProfile();
                } catch (Exception ignore) {}
            }
        }

        /**
         * Without extras, or without the flag, this is false, so periodic, single and reset runs
         * never skip on the no-changes check.
         */
        private boolean checkLocalChanges() {
            return job.getExtras() != null ? job.getExtras().getBoolean(CHECK_LOCAL_CHANGES_EXTRA, false) : false;
        }

        /**
         * Sources that do not track changes are always treated as changed, so they are never
         * skipped.
         */
        private boolean hasLocalChanges() {
            SyncSource source = getRefreshablePlugin().getSyncSource();
            if (source instanceof TrackableSyncSource) {
                TrackableSyncSource trackableSyncSource = (TrackableSyncSource) source;
                return trackableSyncSource.getTracker().hasChanges();
            }
            return true;
        }

        /**
         * A missing plugin or plugin config counts as disabled rather than failing.
         */
        private boolean contactsEnabled() {
            RefreshablePlugin refreshablePlugin = getRefreshablePlugin();
            if (refreshablePlugin == null) {
                Log.error(TAG_LOG, () -> "refreshable plugin is null, returning contacts sync as disabled");
                return false;
            }
            if (refreshablePlugin.getConfig() == null) {
                Log.error(TAG_LOG, () -> "contacts config is null, returning contacts sync as disabled");
                return false;
            }
            return refreshablePlugin.getConfig().getEnabled();
        }

        private boolean contactsPermissionGranted() {
            return Permissions.Check.from(getApplicationContext()).isContactsPermissionGranted();
        }

        private boolean isLoggedIn() {
            // Logged in means no credentials check is pending.
            return !configuration.isCredentialsCheckPending();
        }

        private boolean checkNativeAccount() {
            // Native address book sync needs no app account; otherwise reuse or create one
            if (customization.isNativeDataSyncEnable() && ((AndroidConfiguration) configuration).isNativeAddressBookAvailable()) {
                return true;
            }

            // An existing native account is reused; only when none exists is a new one created.
            Account account = AndroidAccountManager.getNativeAccount(getApplicationContext());

            if (account == null) {
                String username = configuration.getUsername();
                // If no username is configured, the profile user id fills the ${USERNAME}
                // placeholder in the localized account label instead.
                if (StringUtil.isNullOrEmpty(username)) {
                    username = configuration.getProfileModel().getUserid();
                }

                String label = AndroidLocalization.from(getApplicationContext())
                        .getLanguage("account_name")
                        .replace("${USERNAME}", username);

                account = AndroidAccountManager.addNewGallavioAccount(getApplicationContext(), label, null);
            }

            // True when an account existed or was just created; a failed creation stops the sync.
            return account != null;
        }

        @Override
        public void receiveMessage(BusMessage message) {
            // Any other message type is ignored.
            if (message instanceof CancelSyncMessage) {
                cancel();
            }
        }
    }

    private static class CancelSyncMessage extends BusMessage {
    }

    /**
     * Builds the low-priority notification shown while a sync runs; tapping it sends a broadcast
     * that starts the app.
     */
    private Notification createForegroundNotification(Context context) {
        Localization localization = AppInitializer.i(context.getApplicationContext()).getLocalization();

        PendingIntent intent = null;
        try {
            Intent mainActivity = StartApplicationIntentReceiver.getIntentBuilder().build(context.getApplicationContext());
            intent = PendingIntent.getBroadcast(context, 0, mainActivity, PendingIntent.FLAG_UPDATE_CURRENT);
        } catch (Throwable err) {
            Log.error(TAG_LOG, "Failed to compute pending intent for contacts sync notification", err);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // The accent color is set only on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(context.getResources().getColor(R.color.notification_background_color));
        }
        return builder
                .setContentTitle(localization.getLanguage("app_name"))
                .setContentText(localization.getLanguage("contacts_sync_notification"))
                .setSmallIcon(R.drawable.ic_logo_notify)
                .setContentIntent(intent)
                .setShowWhen(false)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build();
    }

    /**
     * Shared by the task constructor and isFirstSyncCompleted, so both look at the same contacts
     * plugin and sync source.
     */
    private RefreshablePlugin getContactsPlugin(Controller controller) {
        return controller.getRefreshablePluginManager().getRefreshablePlugin(RefreshablePluginManager.CONTACTS_ID);
    }
}
