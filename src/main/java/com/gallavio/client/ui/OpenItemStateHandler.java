/*
 * Decides which transfer banner state to show for an item opened on the item screen, and turns
 * that state into a localized message. computeOpenItemState checks pending downloads first, then
 * unfinished uploads, and only then whether the item's file exists on the device, so a pending
 * download outranks any upload problem. Both checks read the current network status and the
 * configured Wi-Fi constraint from the observers held in fields. The protected constructor lets
 * the repository and observers be passed in, while the public one takes the controller's
 * repository and the observer singletons.
 */
package com.gallavio.client.ui;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.network.NetworkConstraint;
import com.gallavio.client.network.NetworkConstraintObserver;
import com.gallavio.client.network.NetworkStatus;
import com.gallavio.client.network.NetworkStatusObserver;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.transfer.download.PendingDownload;
import com.gallavio.client.transfer.download.PendingDownloadRepository;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * OpenItemStateHandler is the support class to get to know the transfer state of
 * an item fetched by the OpenItem screen.
 */
public class OpenItemStateHandler {

    private static final String TAG_LOG = "OpenItemStateHandler";

    /**
     * Maps each state to a localization key; DEFAULT_STATE has no entry, so no message is produced
     * for it.
     */
    private static final Map<OpenItemScreen.OpenItemState, String> OPEN_ITEM_STATE_INFO_MAP = new HashMap<OpenItemScreen.OpenItemState, String>();

    static {
        OPEN_ITEM_STATE_INFO_MAP.put(OpenItemScreen.OpenItemState.UPLOADING, "open_item_infobar_uploading");
        OPEN_ITEM_STATE_INFO_MAP.put(OpenItemScreen.OpenItemState.SAVING, "open_item_infobar_saving");
        OPEN_ITEM_STATE_INFO_MAP.put(OpenItemScreen.OpenItemState.NEED_WIFI_TO_UPLOAD, "open_item_infobar_notuploaded_pendingwifi");
        OPEN_ITEM_STATE_INFO_MAP.put(OpenItemScreen.OpenItemState.NEED_WIFI_TO_DOWNLOAD, "open_item_infobar_notdownloaded_pendingwifi");
        OPEN_ITEM_STATE_INFO_MAP.put(OpenItemScreen.OpenItemState.NEED_NETWORK_TO_UPLOAD, "open_item_infobar_notuploaded_pendingnetwork");
        OPEN_ITEM_STATE_INFO_MAP.put(OpenItemScreen.OpenItemState.NEED_NETWORK_TO_DOWNLOAD, "open_item_infobar_notdownloaded_pendingnetwork");
        OPEN_ITEM_STATE_INFO_MAP.put(OpenItemScreen.OpenItemState.NOT_ENOUGH_SPACE, "open_item_infobar_quota_exceeded");
        OPEN_ITEM_STATE_INFO_MAP.put(OpenItemScreen.OpenItemState.NOT_ENOUGH_SPACE_SUBS_ENABLED, "open_item_infobar_quota_exceeded_subscriptions_enabled");
        OPEN_ITEM_STATE_INFO_MAP.put(OpenItemScreen.OpenItemState.REMOTE_ITEM, "open_item_infobar_not_saved_on_device");
    }

    /**
     * The Controller
     */
    private final Controller controller;

    /**
     * The RefreshablePlugin to which the item belongs
     */
    private final RefreshablePlugin refreshablePlugin;

    /**
     * The PendingDownloadRepository
     */
    private final PendingDownloadRepository pendingDownloadRepository;

    /**
     * The NetworkStatusObserver
     */
    private final NetworkStatusObserver networkStatusObserver;

    /**
     * The NetworkConstraintObserver
     */
    private final NetworkConstraintObserver networkConstraintObserver;

    public OpenItemStateHandler(Controller controller, RefreshablePlugin refreshablePlugin) {
        // If the controller returns no repository, download checks are skipped and only uploads
        // and the local file decide the state.
        this (controller, refreshablePlugin, controller.getPendingDownloadRepository(),
                NetworkStatusObserver.getInstance(), NetworkConstraintObserver.getInstance());
    }

    protected OpenItemStateHandler(Controller controller, RefreshablePlugin refreshablePlugin,
                                   PendingDownloadRepository pendingDownloadRepository,
                                   NetworkStatusObserver networkStatusObserver,
                                   NetworkConstraintObserver networkConstraintObserver) {
        // All dependencies are kept final, so one handler serves a single plugin and a fixed set
        // of observers for its whole life.
        this.controller = controller;
        this.refreshablePlugin = refreshablePlugin;
        this.pendingDownloadRepository = pendingDownloadRepository;
        this.networkStatusObserver = networkStatusObserver;
        this.networkConstraintObserver = networkConstraintObserver;
    }

    /**
     * Looks up the key for the state and resolves it through the controller's localization; a null
     * state, DEFAULT_STATE or any state without a key yields null, meaning no message.
     */
    public String computeOpenItemStateInfo(OpenItemScreen.OpenItemState state) {
        String stateInfo = OPEN_ITEM_STATE_INFO_MAP.get(state);
        if (StringUtil.isNotNullNorEmpty(stateInfo)) {
            return controller.getLocalization().getLanguage(stateInfo);
        }
        return null;
    }

    /**
     * Computes the transfer state of the given item
     *
     * @param item the Tuple representing the item being uploaded / downloaded
     */
    public OpenItemScreen.OpenItemState computeOpenItemState(Tuple item) {
        OpenItemScreen.OpenItemState result;

        if (item == null) {
            result = OpenItemScreen.OpenItemState.DEFAULT_STATE;
        } else if ((result = checkPendingDownloads(item)) != null) {
            //item is about to be downloaded or is saving
        } else if ((result = checkPendingUploads(item)) != null) {
            //item is about to be uploaded or is uploading
        } else {
            //no pending transfer: check whether the item is on the device
            String itemPath = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("item_path"));
            // A file missing at the path read from the "item_path" column means the item is held
            // only remotely.
            if (!controller.getMediaUtils().itemExists(itemPath)) {
                //not found
                result = OpenItemScreen.OpenItemState.REMOTE_ITEM;
            } else {
                result = OpenItemScreen.OpenItemState.DEFAULT_STATE;
            }
        }

        return result;
    }

    /**
     * Returns null when there is no repository or no pending download for this item key within
     * this plugin, so computeOpenItemState falls through to the upload check; otherwise maps the
     * network state to a download state.
     */
    protected OpenItemScreen.OpenItemState checkPendingDownloads(Tuple item) {
        if (pendingDownloadRepository == null) {
            return null;
        }

        // The tuple key is cast to Long, so a key of another type throws ClassCastException here.
        Long itemId = (Long) item.getKey();
        PendingDownload download = pendingDownloadRepository.get(itemId, refreshablePlugin.getId());
        if (download == null) {
            return null;
        }

        NetworkConstraint networkConstraint = networkConstraintObserver.getStatus();
        NetworkStatus networkStatus = networkStatusObserver.getCurrentStatus();

        // Being disconnected wins over any constraint and over the forced flag.
        if (networkStatus == NetworkStatus.DISCONNECTED) {
            return OpenItemScreen.OpenItemState.NEED_NETWORK_TO_DOWNLOAD;
        }

        // Only on a mobile connection does the Wi-Fi constraint matter, and a forced download
        // ignores it; for example on 3G with WIFI_ONLY_LARGE_ITEMS and no forcing, a large item
        // gives NEED_WIFI_TO_DOWNLOAD while a small one gives SAVING.
        if (networkStatus == NetworkStatus.CONNECTED_3G && !download.isForced()) {
            if (networkConstraint == NetworkConstraint.WIFI_ONLY) {
                return OpenItemScreen.OpenItemState.NEED_WIFI_TO_DOWNLOAD;
            } else if (networkConstraint == NetworkConstraint.WIFI_ONLY_LARGE_ITEMS) {
                if (download.isLargeItem()) {
                    return OpenItemScreen.OpenItemState.NEED_WIFI_TO_DOWNLOAD;
                } else {
                    //small item
                    return OpenItemScreen.OpenItemState.SAVING;
                }
            } else {
                //no wifi constraint
                return OpenItemScreen.OpenItemState.SAVING;
            }
        } else {
            // Any other status, such as Wi-Fi or a forced download on 3G, reports the download as
            // saving.
            return OpenItemScreen.OpenItemState.SAVING;
        }
    }

    protected OpenItemScreen.OpenItemState checkPendingUploads(Tuple item) {
        NetworkConstraint networkConstraint = networkConstraintObserver.getStatus();
        NetworkStatus networkStatus = networkStatusObserver.getCurrentStatus();
        Long uploadContentStatus = item.getLongFieldOrNullIfUndefined(item.getColIndexOrThrow("upload_content_status"));
        // A missing upload status is treated the same as a finished upload, leaving the decision
        // to the local file check.
        if (uploadContentStatus == null || uploadContentStatus == MediaMetadata.ITEM_COMPLETELY_UPLOADED || uploadContentStatus == MediaMetadata.ITEM_COPYRIGHTED) {
            //upload status unknown or item is saved
            return null;
        }

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Item is not uploaded");
        }

        Long syncStatus = item.getLongFieldOrNullIfUndefined(item.getColIndexOrThrow("sync_status"));
        // A sync status of 2 leads to a not-enough-space state before any network check; the
        // subscriptions variant needs both the configuration flag and the customization's
        // subscription button.
        if (syncStatus != null && syncStatus == 2L) {
            if (controller.getConfiguration().getSubscriptionsEnabled() && controller.getCustomization().isSubscriptionButtonAvailable()) {
                return OpenItemScreen.OpenItemState.NOT_ENOUGH_SPACE_SUBS_ENABLED;
            } else {
                return OpenItemScreen.OpenItemState.NOT_ENOUGH_SPACE;
            }
        }

        // On Wi-Fi no constraint applies, so an unfinished upload is reported as uploading
        // whatever its size.
        if (networkStatus == NetworkStatus.CONNECTED_WIFI) {
            return OpenItemScreen.OpenItemState.UPLOADING;
        }

        long maxFileSizeForBWS = controller.getCustomization().getMaxAllowedFileSizeThresholdForBWS();

        boolean isNetworkPolicyWifiOnly = networkConstraint == NetworkConstraint.WIFI_ONLY;
        boolean isNetworkPolicyForLargeItemsOnly = networkConstraint == NetworkConstraint.WIFI_ONLY_LARGE_ITEMS;
        // The size is read with getLongField rather than the null-tolerant variant, and only once
        // Wi-Fi has been ruled out.
        long itemSize = item.getLongField(item.getColIndexOrThrow("size"));

        // WIFI-ONLY policy: all items should be uploaded via wifi
        boolean needWifiToUpload = isNetworkPolicyWifiOnly;

        // WIFI-ONLY for LARGE ITEMS policy: only large items should require wifi
        needWifiToUpload = needWifiToUpload || (isNetworkPolicyForLargeItemsOnly && (itemSize > maxFileSizeForBWS));
        // The Wi-Fi requirement is checked before disconnection, so a disconnected device under
        // WIFI_ONLY asks for Wi-Fi rather than network; with WIFI_ONLY_LARGE_ITEMS and a threshold
        // of 10, a size of 15 needs Wi-Fi, while a size of 10 is not greater and falls through.
        if (needWifiToUpload) {
            return OpenItemScreen.OpenItemState.NEED_WIFI_TO_UPLOAD;
        } else if (networkStatus == NetworkStatus.DISCONNECTED) {
            return OpenItemScreen.OpenItemState.NEED_NETWORK_TO_UPLOAD;
        }
        // Connected on mobile with no blocking constraint gives no upload state, so
        // computeOpenItemState goes on to check the local file.
        return null;
    }
}
