/*
 * Decides which media types and account items need a refresh, runs them in order, and reports each
 * phase as RefreshMessage events on the bus. refresh() first rejects overlapping or logged-out
 * calls, then asks checkIfSyncsAreRequired for the changed keys. fireSynchronization then updates
 * account data, runs one folder sync, syncs each matching media plugin and finally labels. The
 * in-progress, cancelling and media flags are shared by refresh, fireSynchronization and
 * cancelRefresh, and are reset when a refresh ends. onPostSyncRequest then runs the notification,
 * highlight, token, analytics and grace-period checks.
 */
package com.gallavio.client.controller;

import com.gallavio.client.account.AccountInformationHandler;
import com.gallavio.client.account.AccountQuotaHandler;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.engine.FolderSyncTask;
import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.client.engine.SyncTask;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.monitor.BaseMonitor;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.Devices;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.dal.FirstHighlightRepository;
import com.gallavio.dal.PromotedPlanRepository;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.sapisync.source.SapiSyncSource;
import com.gallavio.sync.SyncSource;
import com.gallavio.sync.client.TrackableSyncSource;
import com.gallavio.util.Log;
import com.gallavio.util.RXUtils;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusService;

import io.reactivex.Maybe;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Triggers refreshes: checks which sources and account information changed
 * and synchronizes them, sending the refresh status on the bus.
 */
public class RefreshTrigger {

    private final static String TAG_LOG = "RefreshTrigger";

    /**
     * Supplies the plugin manager, configuration, devices and import monitor, and is handed to the
     * folder sync task and the helper handlers.
     */
    private final Controller controller;

    private final Configuration configuration;

    /**
     * True only while refresh() runs its sync phase; any second refresh() call returns false at
     * once while it is set.
     */
    private boolean refreshInProgress = false;

    /**
     * Set by cancelRefresh and read before each plugin sync in fireSynchronization; cleared when a
     * refresh starts and again when it ends.
     */
    private boolean refreshIsCancelling = false;

    /**
     * Built once over the folders source and reused for every refresh, so cancelRefresh can stop a
     * folder sync that is running.
     */
    private final FolderSyncTask folderSyncTask;

    /**
     * True between markMediaSyncStart and markMediaSyncEnd; refresh() also clears it in its
     * finally block, which covers the cancel path that skips markMediaSyncEnd.
     */
    private boolean isMediaSync = false;

    private RefreshablePluginManager refreshablePluginManager;

    public RefreshTrigger(Controller controller) {
        this.controller = controller;

        refreshablePluginManager = controller.getRefreshablePluginManager();

        configuration = controller.getConfiguration();

        folderSyncTask = new FolderSyncTask(refreshablePluginManager.getFoldersSource(), controller);
    }

    public boolean isRefreshInProgress() {
        return refreshInProgress;
    }

    public boolean isMediaRefreshInProgress() {
        // Also check if the refresh is in progress as the
        // flag is reset anyway when the refresh is terminated.
        return isRefreshInProgress() && isMediaSync;
    }

    public boolean isRefreshCancelling() {
        return refreshIsCancelling;
    }

    /**
     * Sets to true the entry of each key that needs a deep sync. Returns the server's
     * responsetime, or -1 when no query was made, the response was null, or the query failed
     * before a time was read. In the all-changed cases only keys already in the map are reset, so
     * callers must fill the map with every key first.
     */
    private long computeDeepSyncSources(final List<RefreshablePlugin> refreshablePlugins,
                                        LinkedHashMap<String, Boolean> sourcesArray) {
        long lastSyncTime = -1;
        SapiHandler sapiHandler = createSapiHandler();
        final int logDebug = Log.DEBUG;

        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Checking if there are local changes");
        }

        // Add the list of supported origins
        Vector<String> origins = new Vector<String>();

        try {
            StringBuilder sb = new StringBuilder();

            // Smallest server last sync end time among media sources without local changes;
            // MAX_VALUE here means no source contributed.
            long lastModificationTime = Long.MAX_VALUE;
            for (int i=0;i<refreshablePlugins.size();++i) {
                RefreshablePlugin ss = refreshablePlugins.get(i);
                if (ss.isMedia()) {
                    SyncSource source = ss.getSyncSource();
                    // A media plugin whose last sync status is anything other than 128 is always
                    // deep synced and takes no part in the time window or the server query.
                    if (ss.getConfig().getLastSyncStatus() != 128) {
                        for (String sapiType : ss.getSapiMediaTypes()) {
                            sourcesArray.put(sapiType, true);
                        }
                        continue;
                    }
                    // Check the modification time and local changes
                    boolean hasLocalChanges = false;
                    // Only trackable sources can report local changes; for other sources
                    // hasLocalChanges stays false and their map entries keep the value they had.
                    if (source instanceof TrackableSyncSource) {
                        hasLocalChanges = ((TrackableSyncSource)source).getTracker().hasChanges();

                        if (Log.isLoggable(Log.INFO)) {
                            Log.info(TAG_LOG, "Source " + ss.getTag() + " local changes=" + hasLocalChanges);
                        }
                        for (String sapiType : ss.getSapiMediaTypes()) {
                            sourcesArray.put(sapiType, hasLocalChanges);
                        }
                    }

                    // Sources with local changes will be synced anyway, so only unchanged ones
                    // shape the time window and join the query.
                    if (!hasLocalChanges) {
                        // No local changes
                        long lastSync = ss.getConfig().getServerLastSyncEndTime();
                        // Keeping the smallest end time makes the query cover every change since
                        // the oldest sync. Example: end times 5000 and 3000 give from=3000.
                        if (lastSync < lastModificationTime) {
                            lastModificationTime = lastSync;
                        }

                        // Add supported origins of the current source
                        if (ss.getSyncSource() instanceof SapiSyncSource) {
                            SapiSyncSource sapiSource = (SapiSyncSource)ss.getSyncSource();
                            Vector<String> supportedOrigins = sapiSource.getSupportedOrigins();
                            // Origins from all unchanged SAPI sources are merged without
                            // duplicates into one list for the query.
                            if (supportedOrigins != null && !supportedOrigins.isEmpty()) {
                                for (String o : supportedOrigins) {
                                    if (!origins.contains(o)) {
                                        origins.add(o);
                                    }
                                }
                            }
                        }
                        // Appends each type once, comma separated; the check looks for the type's
                        // text anywhere in the list built so far.
                        for (String sapiType : ss.getSapiMediaTypes()) {
                            int index = sb.indexOf(sapiType);
                            if (index < 0) {
                                if (sb.length() > 0) {
                                    sb.append(",");
                                }
                                sb.append(sapiType);
                            }
                        }
                    }
                }
            }
            // Enable label sync if needed
            sourcesArray.put("label", Controller.getInstance().getLabelsSyncManager().isSyncNeeded());
            // Account keys follow the media types. Example: types x and y give
            // x,y,profile,subscription,family,familystatus,label; with no types the list starts at
            // profile.
            if (sb.length() > 0) {
                sb.append(",");
            }
            //now we can check also profile and subscription changes
            sb.append(PROFILE_INFO_CHANGED_FLAG);
            sb.append(",");
            sb.append(SUBSCRIPTIONS_CHANGED_FLAG);
            sb.append(",");
            // "family" is appended only when the text "family," is not already in the list.
            if (!sb.toString().contains("family" + ",")) {
                sb.append("family");
                sb.append(",");
            }

            sb.append(FAMILY_STATUS_CHANGED_FLAG);
            sb.append(",");
            sb.append(LABELS_CHANGED_FLAG);

            // With no contributing source, or a negative end time, the window falls back to 0,
            // meaning no usable start time.
            if (lastModificationTime == Long.MAX_VALUE || lastModificationTime < 0) {
                lastModificationTime = 0;
            }
            if (Log.isLoggable(logDebug)) {
                Log.debug(TAG_LOG, "Checking if there are remote changes sourcesList=" + sb);
            }
            // Without a window the server is not queried, every key in the map is marked for deep
            // sync, and the method returns -1.
            if (lastModificationTime == 0) {
                // Mark all values as changed
                for (String sapiType : sourcesArray.keySet()) {
                    sourcesArray.put(sapiType, true);
                }
            } else {
                Vector<String> queryParams = new Vector<String>();
                // Example query: from=3000, type=x,y,profile,...,label, plus origin=a,b when
                // origins were collected.
                queryParams.addElement("from=" + lastModificationTime);
                queryParams.addElement("type=" + sb.toString());
                if (!origins.isEmpty()) {
                    queryParams.addElement("origin=" + StringUtil.toCommaSeparatedList(origins));
                }

                JSONObject response = sapiHandler.query("profile/changes", "get", queryParams, null, null, "GET");
                if (response != null) {
                    // The response time is returned so checkIfSyncsAreRequired can store it as the
                    // new sync end time of plugins that need no sync.
                    if (response.has("responsetime")) {
                        lastSyncTime = response.getLong("responsetime");
                    }

                    if (response.has("data")) {
                        JSONObject data = response.getJSONObject("data");
                        // data can have requested collections
                        // Go through all SyncSources
                        for (RefreshablePlugin plugin : refreshablePlugins) {
                            // Types are looked up through the plugins, so a key in data that no
                            // given plugin lists is not marked. Any listed type also marks quota,
                            // even when its value is null.
                            for (String sapiType : plugin.getSapiMediaTypes()) {
                                if (data.has(sapiType)) {
                                    JSONObject changes = data.getJSONObject(sapiType);
                                    if (changes != null) {
                                        sourcesArray.put(sapiType, true);
                                    }
                                    // Sincronize quota for every collection this is just a very basic test
                                    sourcesArray.put(QUOTA_CHANGED_FLAG, true);
                                }
                            }
                        }
                        // Check labels
                        if (data.has("label")) {
                            sourcesArray.put("label", true);
                        }
                        // Check account photo, profile, subscription and family status changes
                        if (data.has("changes")) {
                            JSONArray changes = data.getJSONArray("changes");
                            for (int j=0;j<changes.length(); ++j) {
                                JSONObject change = changes.getJSONObject(j);
                                if (change.getString("type").equals(PROFILE_PICTURE_CHANGED_FLAG)) {
                                    //silently update the profile picture
                                    sourcesArray.put(PROFILE_PICTURE_CHANGED_FLAG, true);
                                } else if (change.getString("type").equals(PROFILE_INFO_CHANGED_FLAG)) {
                                    sourcesArray.put(PROFILE_INFO_CHANGED_FLAG, true);
                                } else if (change.getString("type").equals(SUBSCRIPTIONS_CHANGED_FLAG)) {
                                    sourcesArray.put(SUBSCRIPTIONS_CHANGED_FLAG, true);
                                } else if (change.getString("type").equals(FAMILY_STATUS_CHANGED_FLAG)) {
                                    sourcesArray.put(FAMILY_STATUS_CHANGED_FLAG, true);
                                }
                            }
                        }
                    }
                } else {
                    // A null response returns -1 and leaves all flags as they were.
                    lastSyncTime = -1;
                }
            }
        } catch (Exception e) {
            // Any exception during the check marks every key in the map as changed; lastSyncTime
            // keeps whatever was set before the failure.
            Log.error(TAG_LOG, "Cannot get list of incremental changes", e);
            // Mark all values as changed
            for (String sapiType : sourcesArray.keySet()) {
                sourcesArray.put(sapiType, true);
            }
        }
        return lastSyncTime;
    }

    /**
     * Always reports that a refresh runs on the calling thread.
     */
    public boolean runOnSeparateThread() {
        return false;
    }

    /**
     * Returns true when the caller should start another refresh: a folder sync network error, a
     * failed plugin sync, or a remote import still running. Calls with a null list, a running
     * refresh or a pending credentials check return false before anything runs, including the
     * post-sync checks.
     */
    public boolean refresh(
            final boolean refreshIfNoChanges,
            final List<RefreshablePlugin> refreshablePlugins
    ) {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, () -> "Received refresh request");
        }
        if (refreshablePlugins == null) {
            Log.error(TAG_LOG, () -> "refreshablePlugins is null");
            return false;
        }
        if (isRefreshInProgress()) {
            Log.info(TAG_LOG, () -> "Ignoring request to start a refresh as there is one running");
            return false;
        }
        if (Controller.getInstance().getConfiguration().isCredentialsCheckPending()) {
            Log.info(TAG_LOG, () -> "Ignoring request to start a refresh as the user is not logged in");
            return false;
        }

        boolean needToBeRefreshedAgain = false;

        try {
            Vector<String> deepSyncSources = checkIfSyncsAreRequired(refreshIfNoChanges, refreshablePlugins);

            // With nothing to sync no START or END message is sent, yet the outer finally still
            // runs onPostSyncRequest, and a running remote import still asks for a retry.
            if (deepSyncSources.isEmpty()) {
                Log.info(TAG_LOG, () -> "No changes to deep sync");
                return isRemoteImportInProgress(refreshablePlugins);
            } else {
                Log.info(TAG_LOG, () -> "Number of changes to deep sync " + deepSyncSources.size());
            }

            try {
                // Flags are set before syncing so isRefreshInProgress and the cancel check see
                // this refresh; the finally block resets them and sends END even if syncing
                // throws.
                refreshInProgress = true;
                refreshIsCancelling = false;
                isMediaSync = false;
                needToBeRefreshedAgain = fireSynchronization(deepSyncSources);
            } finally {
                refreshInProgress = false;
                refreshIsCancelling = false;
                isMediaSync = false;
                syncEnded(needToBeRefreshedAgain);
            }
        } finally {
            // Runs after the no-change return, after the sync phase, and also when
            // checkIfSyncsAreRequired throws.
            onPostSyncRequest();
        }

        return needToBeRefreshedAgain;
    }

    /**
     * Notifies that the refresh process has ended
     *
     * @param willBeRetried true if the refresh process will be retried immediately, false otherwise
     */
    protected void syncEnded(boolean willBeRetried) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Refresh ended");
        }
        RefreshMessage msg = new RefreshMessage(RefreshMessage.END);
        msg.setWillBeRetried(willBeRetried);
        Bus.getInstance().sendMessage(msg);
    }

    /**
     * performs app-relevant operations after a refresh is completed:
     * notifications, first highlight, GCM token check, analytics and grace period check.
     */
    public void onPostSyncRequest() {
        Log.debug(TAG_LOG,"OnpostSyncRequest");
        checkNotifications();
        checkFirstHighlight();
        checkGCMToken();
        sendAnalytics();
        checkGracePeriod();
    }

    /**
     * Runs only when the app is in the background and the network is connected; the notification
     * check itself runs on a new thread, off the refresh path.
     */
    private void checkGracePeriod() {
        if (!controller.getDisplayManager().isAppInBackground() ||
                !PlatformFactory.createNetworkStatus().isConnected()) {
            return;
        }

        GracePeriodHandler gracePeriodHandler = new GracePeriodHandler(controller);

        new Thread(() -> {
            if (gracePeriodHandler.nativeNotificationStatusShallBeShown()) {
                gracePeriodHandler.showNativeNotification();
            }

        }).start();

    }

    /**
     * Makes the first highlight from the gallery's items, now known, unless one is kept already
     * (shown or dismissed).
     */
    private void checkFirstHighlight() {
        // The chain goes on only when nothing was emitted before the empty source completed; then
        // the gallery plugin's producer builds a highlight and the repository stores it, while
        // errors are just logged.
        FirstHighlightRepository repository = FirstHighlightRepository.getInstance();
        // A kept one comes at once on subscription, otherwise the empty source ends first
        repository.getFirstHighlight().firstElement().ambWith(Maybe.empty()).isEmpty()
                .filter(none -> none)
                .flatMap(none -> new FirstHighlightProducer(refreshablePluginManager.getSourcePlugin(RefreshablePluginManager.GALLERY_ID))
                        .produceFirstHighlightInfos())
                .flatMapCompletable(repository::setFirstHighlight)
                .subscribe(() -> { }, RXUtils.LOG_ERROR);
    }

    private void checkGCMToken() {
        // A null or empty token triggers a fresh token request and upload to the server; otherwise
        // nothing is sent.
        String token = Controller.getInstance().getConfiguration().getGoogleCloudMessagingToken();
        if (StringUtil.isNullOrEmpty(token)) {
            Log.info(TAG_LOG, "Missing GCM token in configuration, updating it");
            GCMController.updateTokenAndSendToServer();
        } else {
            Log.info(TAG_LOG, "we have GCM token in configuration, no need to get it");
        }
    }

    private void checkNotifications() {
        // Failures are logged and swallowed so the remaining post-sync checks still run.
        try {
            RoundRobinNativeNotificationHandler nativeNotificationHandler = new RoundRobinNativeNotificationHandler(controller);
            nativeNotificationHandler.checkAndNotifyIfNeeded();
        } catch (Exception e) {
            Log.error(TAG_LOG, "error checking notifications", e);
        }
    }

    /**
     * Sends quota usage information to the monitor.
     */
    private void sendAnalytics() {
        Controller controller = Controller.getInstance();
        BaseMonitor monitor = controller.getMonitor();
        Configuration configuration = controller.getConfiguration();
        Localization localization = controller.getLocalization();

        // -1 stands for unlimited space and passes unchanged through the megabyte conversion; the
        // percentage is then sent as -1 too.
        long totalQuota;
        if(configuration.isOldSpaceIsUnlimited()) {
            totalQuota = -1;
        } else {
            totalQuota = configuration.getOldSpaceQuota();
        }
        monitor.sendAppInfo(localization.getLanguage("monitor_appinfo_total_quota"), bytesToMegabytes(totalQuota));

        long usedQuota = configuration.getOldSpaceUsed();
        monitor.sendAppInfo(localization.getLanguage("monitor_appinfo_used_quota"), bytesToMegabytes(usedQuota));

        long usedQuotaPercentage = -1;
        if (totalQuota != -1) {
            usedQuotaPercentage = computePercentage(usedQuota, totalQuota);
        }
        monitor.sendAppInfo(localization.getLanguage("monitor_app_info_used_percentage"), usedQuotaPercentage);

    }

    /**
     * Integer division truncates. Example: 5,368,709,120 bytes / 1,048,576 = 5120 MB, while
     * 1,000,000 bytes gives 0.
     */
    private long bytesToMegabytes(long total) {
        if (total == -1) {
            return -1;
        }
        int cf = 1024 * 1024;  // 1 MegaByte = 1024 * 1024 bytes
        return total / cf;
    }

    /**
     * Rounds to the nearest whole percent. Example: 750 of 2000 gives 0.375 * 100 = 37.5, rounded
     * to 38. A total of zero or less gives -1.
     */
    private long computePercentage(long part, long total) {
        if (total <= 0) {
            return -1;
        } else {
            double number = (double) part / total;
            number *= 100;
            return Math.round(number);
        }
    }

    /**
     * return true if there are no media sources or at least one media source has a sync anchor
     */
    protected boolean hasOneMediaSourceSynced(Enumeration<SourcePlugin> sources) {
        // A media source counts as synced when its download anchor is non-zero and its string form
        // is non-empty. A media source whose anchor is not a SapiSyncAnchor makes the cast throw
        // ClassCastException.
        boolean emptySources = true;
        boolean oneSourceWithAnchor = false;
        SourcePlugin c;
        while (sources.hasMoreElements()) {
            c = sources.nextElement();
            if (c.isMedia()) {
                String anchor = ((com.gallavio.sapisync.SapiSyncAnchor) c.getSyncSource().getSyncAnchor()).getDownloadAnchor() == 0 ? "" : c.getSyncSource().getSyncAnchor().toString();
                emptySources = false;
                if (!anchor.isEmpty()) {
                    oneSourceWithAnchor = true;
                }
            }
        }
        return emptySources || oneSourceWithAnchor;
    }

    /**
     * Keys matched by no registered plugin are handled as account items in fireSynchronization.
     */
    private boolean changeIsRefreshablePlugin(String change) {
        Vector<RefreshablePlugin> refreshablePlugins = getRefreshablePlugins(change);
        return !refreshablePlugins.isEmpty();
    }

    /**
     * Scans every plugin registered with the manager, not only the list given to refresh, and
     * keeps those whose types contain the given type.
     */
    private Vector<RefreshablePlugin> getRefreshablePlugins(String mediaType) {
        Vector<RefreshablePlugin> list = new Vector<>();

        Enumeration<RefreshablePlugin> plugins = refreshablePluginManager.getRefreshablePlugins();
        while (plugins.hasMoreElements()) {
            RefreshablePlugin plugin = plugins.nextElement();
            if(plugin.getSapiMediaTypes().contains(mediaType)) {
                list.add(plugin);
            }
        }
        return list;
    }

    /**
     * True when any of the plugin's types is in the deep sync list.
     */
    private boolean shallBeRefreshed(RefreshablePlugin plugin, Vector<String> deepSyncSources) {
        for (String change : plugin.getSapiMediaTypes()) {
            if(deepSyncSources.contains(change)){
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a new map on each call, with all six account flags false, so callers can change it
     * freely.
     */
    private HashMap<String, Boolean> getExtraChangeFlags() {
        HashMap<String, Boolean> extraChangeFlags = new HashMap<>();

        extraChangeFlags.put(RefreshTrigger.PROFILE_PICTURE_CHANGED_FLAG, false);
        extraChangeFlags.put(RefreshTrigger.PROFILE_INFO_CHANGED_FLAG, false);
        extraChangeFlags.put(RefreshTrigger.QUOTA_CHANGED_FLAG, false);
        extraChangeFlags.put(RefreshTrigger.SUBSCRIPTIONS_CHANGED_FLAG, false);
        extraChangeFlags.put(RefreshTrigger.FAMILY_STATUS_CHANGED_FLAG, false);
        extraChangeFlags.put(RefreshTrigger.LABELS_CHANGED_FLAG, false);

        return extraChangeFlags;
    }

    /**
     * Passes updateMD5 as true, so plugins that need no sync get their stored sync end time
     * updated.
     */
    public Vector<String> checkIfSyncsAreRequired(final boolean refreshIfNoChanges, final List<RefreshablePlugin> refreshablePlugins) {
        return checkIfSyncsAreRequired(refreshIfNoChanges, refreshablePlugins, true);
    }

    /**
     * With refreshIfNoChanges, every plugin type plus the six account flags is returned without a
     * server call, duplicate types included. Otherwise each key starts false,
     * computeDeepSyncSources marks the changed ones, and only those are returned in map insertion
     * order, plugin types first.
     */
    public Vector<String> checkIfSyncsAreRequired(final boolean refreshIfNoChanges,
                                                  final List<RefreshablePlugin> refreshablePlugins, boolean updateMD5) {
        final int logDebug = Log.DEBUG;
        if (refreshIfNoChanges) {
            Vector<String> changes = new Vector<>();

            for (RefreshablePlugin plugin:refreshablePlugins) {
                for (String sapiType : plugin.getSapiMediaTypes()) {
                    changes.add(sapiType);
                }
            }

            // add additional sources
            for (Map.Entry<String, Boolean> change : getExtraChangeFlags().entrySet()) {
                changes.add(change.getKey());
            }

            return changes;
        } else {
            LinkedHashMap<String, Boolean> sourcesArray = new LinkedHashMap<>();
            // add all the changes to a flag
            for (RefreshablePlugin refreshablePlugin:refreshablePlugins) {
                for (String change : refreshablePlugin.getSapiMediaTypes()) {
                    sourcesArray.put(change, false);
                }
            }

            //add all additional changes
            sourcesArray.putAll(getExtraChangeFlags());

            if (Log.isLoggable(logDebug)) {
                Log.debug(TAG_LOG, "Performing quick sync check");
            }
            long lastTimeSync = computeDeepSyncSources(refreshablePlugins, sourcesArray);

            Vector<String> deepSyncSources = new Vector<>();
            for (Map.Entry<String, Boolean> entry : sourcesArray.entrySet()) {
                String change = entry.getKey();
                boolean present = entry.getValue();
                if (present) {
                    deepSyncSources.add(change);
                } else if (changeIsRefreshablePlugin(change) && updateMD5) {
                    Vector<RefreshablePlugin> relatedPlugins = getRefreshablePlugins(change);
                    for (RefreshablePlugin plugin: relatedPlugins) {
                        if (plugin != null) {
                            plugin.getConfig().setServerLastSyncEndTime(lastTimeSync);
                            plugin.getConfig().save();
                        }
                    }
                }
            }
            if (Log.isLoggable(logDebug)) {
                Log.debug(TAG_LOG, "Number of sources to be deep synced " + deepSyncSources.size());
            }
            return deepSyncSources;
        }
    }

    /**
     * Runs START and MEDIA_START, a device refresh, account items, a GENERIC_CHANGES message, then
     * folder and media plugin syncs, labels and MEDIA_END. Returns true when a folder network
     * error, a failed plugin sync or a running remote import asks for another refresh. A cancel
     * returns false at once, skipping labels and MEDIA_END.
     */
    private boolean fireSynchronization(Vector<String> deepSyncSources) {
        boolean needToBeRefreshedAgain = false;

        boolean newFamilyJustCreated = false;

        BusService.sendMessage(new RefreshMessage(RefreshMessage.START));

        markMediaSyncStart();

        // Refresh the list of devices
        Devices devices = controller.getDevices();
        if(devices != null) {
            devices.refreshDevices();
        }

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Refresh started of " + deepSyncSources.size() + " source(s)");
        }
        boolean refreshAccount = false;

        for (String deepSyncSource : deepSyncSources) {
            // There are different types of information associated with the
            // account:  account info, account photo, quota about occupied space
            // on the server
            if (!changeIsRefreshablePlugin(deepSyncSource)) {
                if (deepSyncSource.equals(PROFILE_PICTURE_CHANGED_FLAG)) {
                    AccountInformationHandler accountInfoHandler = new AccountInformationHandler(controller.getConfiguration());
                    try {
                        accountInfoHandler.getAccountProfilePicture();
                        Bus.getInstance().sendMessage(new AccountSettingsScreenController.ProfileUpdatedMessage());
                    } catch (Exception e) {
                        Log.error(TAG_LOG, "Failed to retrieve account picture profile" + e.getLocalizedMessage());
                        // A failed fetch leaves refreshAccount unset for this key, but the loop
                        // goes on.
                        continue;
                    }
                } else if (deepSyncSource.equals(PROFILE_INFO_CHANGED_FLAG)) {
                    ProfileHelper profileHandler = new ProfileHelper(controller);
                    try {
                        profileHandler.getUserProfile();
                        Bus.getInstance().sendMessage(new AccountSettingsScreenController.ProfileUpdatedMessage());
                    } catch (Exception e) {
                        Log.error(TAG_LOG, "Failed to retrieve user profile", e);
                        continue;
                    }
                } else if (deepSyncSource.equals(QUOTA_CHANGED_FLAG)) {
                    updateQuotaIfNeeded();
                } else if (deepSyncSource.equals(SUBSCRIPTIONS_CHANGED_FLAG)) {
                    // Store the details about possible PromotedPlans that are offered to the user.
                    new PromotedPlanRepository().fetch().subscribe();

                    updateQuotaIfNeeded();
                    continue;
                } else if (deepSyncSource.equals(FAMILY_STATUS_CHANGED_FLAG)) {
                    boolean hadFamily = FamilyHelper.getInstance().familyExists();
                    FamilyHubActionHandler familyHubActionHandler = new FamilyHubActionHandler(controller);
                    familyHubActionHandler.updateFamilyMembersAndEnabledStatus();
                    boolean familyNowExists = FamilyHelper.getInstance().familyExists();
                    // Comparing before and after detects a family created by this update; that
                    // later adds the family type so plugins listing it are synced.
                    newFamilyJustCreated = !hadFamily && familyNowExists;
                } else {
                    // The source is not a plugin and does not
                    // require specific handling.
                    continue;
                }
                refreshAccount = true;
            }
        }

        // Tells listeners whether any account item was updated in this refresh.
        BusService.sendMessage(new RefreshMessage(refreshAccount ? RefreshMessage.GENERIC_CHANGES_HAPPEN : RefreshMessage.GENERIC_CHANGES_DIDNT_HAPPEN));

        if (newFamilyJustCreated) {
            deepSyncSources.add("family");
        }

        RefreshablePlugin refreshablePlugin;
        boolean folderSyncDone = false;
        // Walks every registered plugin, not the list given to refresh, and syncs only media
        // plugins with a type in the list.
        Enumeration<RefreshablePlugin> it = refreshablePluginManager.getRefreshablePlugins();
        while (it.hasMoreElements()) {
            refreshablePlugin = it.nextElement();
            if (!shallBeRefreshed(refreshablePlugin, deepSyncSources)) {
                continue;
            }

            if(!refreshablePlugin.isMedia()) {
                continue;
            }

            // Folder sync runs once, just before the first media plugin sync, and only when at
            // least one media plugin needs syncing.
            if (!folderSyncDone) {
                // Start with the folders synchronization.
                BusService.sendMessage(new RefreshMessage(RefreshMessage.FOLDERS_START));

                if (folderSyncTask.sync() == FolderSyncTask.STATUS_CODE_FAILURE) {
                    // Only a network error asks for a retry; other folder errors are reported with
                    // willBeRetried false. Plugin syncs still run after a folder failure.
                    int lastErrorCode = folderSyncTask.getLastErrorCode();
                    if (Log.isLoggable(Log.INFO)) {
                        Log.info(TAG_LOG, "Folders sync failed [errorCode=" + lastErrorCode + "]");
                    }
                    // If we got a retriable error, we will have to trigger the process
                    // again
                    needToBeRefreshedAgain |= (lastErrorCode == FolderSyncTask.ERROR_CODE_NETWORK);

                    RefreshMessage msg = new RefreshMessage(RefreshMessage.FOLDERS_FAILURE);
                    msg.setErrorCode(lastErrorCode);
                    msg.setWillBeRetried(needToBeRefreshedAgain);
                    BusService.sendMessage(msg);
                } else {
                    if (Log.isLoggable(Log.INFO)) {
                        Log.info(TAG_LOG, "Folders sync succeeded");
                    }
                    BusService.sendMessage(new RefreshMessage(RefreshMessage.FOLDERS_SUCCESS));
                }
                folderSyncDone = true;
            }

            // Cancel is checked before each plugin; a plugin sync already running is not
            // interrupted here.
            if (!isRefreshCancelling()) {
                needToBeRefreshedAgain |= sync(refreshablePlugin);
            } else {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Refresh is cancelling, giving up");
                }
                return false;
            }

        }

        // Labels sync runs when the label key is in the list, whether or not any media plugin
        // synced.
        if (deepSyncSources.contains(LABELS_CHANGED_FLAG)) {
            Controller.getInstance().getLabelsSyncManager().sync();
        }

        markMediaSyncEnd();

        return needToBeRefreshedAgain;
    }

    /**
     * Compares the stored quota with a freshly fetched one and sends ProfileUpdatedMessage only
     * when they differ; fetch errors are only logged at debug level.
     */
    private void updateQuotaIfNeeded() {
        AccountQuotaHandler quotaHandler = new AccountQuotaHandler(controller.getConfiguration());
        try {
            boolean quotaChanged = !quotaHandler.getAccountQuotaWithoutConnection()
                    .equals(quotaHandler.getAndUpdateAccountQuota());
            if (quotaChanged) {
                Bus.getInstance().sendMessage(new AccountSettingsScreenController.ProfileUpdatedMessage());
            }
        } catch (Exception e) {
            Log.debug(TAG_LOG, () -> "Account quota fetch failed: " + e.getMessage());
        }
    }

    protected void markMediaSyncStart() {
        isMediaSync = true;
        BusService.sendMessage(new RefreshMessage(RefreshMessage.MEDIA_START));
    }

    protected void markMediaSyncEnd() {
        isMediaSync = false;
        BusService.sendMessage(new RefreshMessage(RefreshMessage.MEDIA_END));
    }


    /**
     * Returns true when the plugin should be synced again: the task failed without being
     * cancelled, or a remote import for its types is still running. Disabled plugins return false
     * without running a task.
     */
    private boolean sync(RefreshablePlugin plugin) {
        boolean needToBeRefreshedAgain = false;

        if (!plugin.getConfig().getEnabled()) {
            // We consider a disabled plugin as "ok"
            return false;
        }

        SyncTask syncTask = new SyncTask(controller.getCustomization(), configuration);
        syncTask.setRefreshablePlugin(plugin);

        try {
            syncTask.run();
        } catch (Throwable throwable) {
            // The outcome is evaluated from the task state below
        }

        if (syncTask.isFailed() && !syncTask.isCancelled()) {
            needToBeRefreshedAgain = true;
        }
        else if (isRemoteImportInProgress(plugin)) {
            needToBeRefreshedAgain = true;
        }

        return needToBeRefreshedAgain;
    }


    /**
     * True as soon as any plugin in the list has a remote import running.
     */
    private boolean isRemoteImportInProgress(List<RefreshablePlugin> plugins) {
        for (RefreshablePlugin plugin : plugins) {
            if (isRemoteImportInProgress(plugin)) {
                return true;
            }
        }
        return false;
    }

    private boolean isRemoteImportInProgress(RefreshablePlugin plugin) {
        return controller.getServicesImportMonitor().isRemoteImportInProgress(plugin.getSapiMediaTypes());
    }

    /**
     * Does not wait: a plugin sync already running goes on, and fireSynchronization stops before
     * the next plugin. A cancel made while no refresh runs is cleared when the next refresh
     * starts.
     */
    public void cancelRefresh() {
        if (folderSyncTask != null) {
            // Stop the folders synchronization
            folderSyncTask.cancel();
        }

        this.refreshIsCancelling = true;
        RefreshMessage msg = new RefreshMessage(null, RefreshMessage.USER_CANCEL);
        Bus.getInstance().sendMessage(msg);
    }

    /**
     * Subclasses may override this to supply the handler for the changes query; a new handler is
     * made on each check.
     */
    protected SapiHandler createSapiHandler() {
        return new SapiHandler(configuration, configuration.getCredentialsProvider());
    }

    /**
     * These strings serve as map keys, as type names in the changes query, and as change types
     * matched in the server's changes list.
     */
    private static final String FAMILY_STATUS_CHANGED_FLAG = "familystatus";
    private static final String LABELS_CHANGED_FLAG = "label";
    private static final String PROFILE_INFO_CHANGED_FLAG = "profile";
    private static final String QUOTA_CHANGED_FLAG = "quota";
    private static final String PROFILE_PICTURE_CHANGED_FLAG = "profilephoto";
    private static final String SUBSCRIPTIONS_CHANGED_FLAG = "subscription";
}
