/*
 * Discovers Cast routes through MediaRouter, connects to the chosen device, launches the receiver
 * application for apiId and loads items onto its RemoteMediaPlayer, as one shared instance.
 * setContext must run first, since it supplies apiId, the display manager and localization that
 * almost every path reads. Selecting a route builds the listener, player and device, then
 * launchReceiver connects a GoogleApiClient; ConnectionCallbacks.onConnected launches the
 * application and, on success, registers the media channel and runs any pending autocast. castItem
 * checks the item, records it in info and loads it on a background thread once the client stops
 * connecting. disconnectCast tears the client, player and route selection back down, and is
 * reached from route unselection, connection failure, service disconnection and receiver
 * disconnection.
 */
package com.gallavio.android.cast.chromecast;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.MediaRouteControllerDialogFragment;
import android.support.v7.app.MediaRouteDialogFactory;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;

import com.gallavio.android.cast.CastControllerInterface;
import com.gallavio.client.controller.Cast;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.ItemCastInfo;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.storage.Tuple;
import com.gallavio.util.ItemUploadRescheduler;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class controls the chromecast mechanism
 *
 */
public class ChromecastController extends Cast implements CastControllerInterface {

    private static final String TAG_LOG = "ChromecastController";

    /**
     * Step applied to the receiver volume, which runs from 0.0 to 1.0; at 0.98, volume up gives
     * min(1.01, 1.0) = 1.0.
     */
    private static final double VOLUME_INCREMENT = 0.03;

    //FIELDS
    private GoogleApiClient mApiClient;

    /**
     * Created anew on each route selection and set to null in disconnectCast once its callbacks
     * are removed from a started application.
     */
    private RemoteMediaPlayer mRemoteMediaPlayer;
    private Context mContext;
    /**
     * Last MediaInfo this instance loaded; its content id is the item URL, which
     * isItemBeingCastedByUs compares with what the receiver reports.
     */
    private MediaInfo mediaInfo;
    private com.google.android.gms.cast.Cast.Listener  mCastClientListener;
    /**
     * Item being cast, set in castItem before loading and cleared by failedCast, so the key-based
     * isItemBeingCastedByUs and getMediaType see it while the load is in flight.
     */
    private ItemCastInfo info = null;

    /**
     * True only after launchApplication succeeds; disconnectCast uses it to choose between leaving
     * the application and a plain disconnect.
     */
    private boolean mApplicationStarted = false;
    /**
     * Limits the cast crouton to the first successful load per connection; reset on connect, on
     * disconnect and by restartCroutonShown.
     */
    private boolean haveCroutonBeenShown = false;

    /**
     * Created lazily by getInstance.
     */
    private static ChromecastController instance;

    private MediaRouter mMediaRouter;
    private MediaRouteSelector mMediaRouteSelector;
    private MediaRouter.Callback mMediaRouterCallback;
    /**
     * Non-null from route selection until disconnectCast, and the sole test in isCasting, so
     * isCasting is already true while the client is still connecting.
     */
    private CastDevice mSelectedDevice;
    /**
     * Receiver application id read in setContext; null or empty makes isOperationAllowed false,
     * which turns discovery and disconnect into no-ops.
     */
    private String apiId;

    /**
     * Pending autocast request from setAutoCast, together with the next two fields; consumed and
     * cleared after a successful application launch.
     */
    private boolean startCastAfterConnected = false;
    private RefreshablePlugin refreshablePlugin;
    private Tuple tuple;
    /**
     * Name of the selected route, captured when the application launches; stays empty until then
     * and is not cleared by disconnectCast.
     */
    private String castDeviceName= "";

    private DisplayManager displayManager;
    private Localization localization;

    private MediaRouteDialog mediaRouteDialog;
    
    /**
     * Passes the SDK's MediaStatus player-state and idle-reason constants to the Cast base class
     * through its setters.
     */
    private ChromecastController(){
        setIdleReasonFinished(MediaStatus.IDLE_REASON_FINISHED);
        setPlayerStateBuffering(MediaStatus.PLAYER_STATE_BUFFERING);
        setPlayerStateIdle(MediaStatus.PLAYER_STATE_IDLE);
        setPlayerStatePaused(MediaStatus.PLAYER_STATE_PAUSED);
        setPlayerStatePlaying(MediaStatus.PLAYER_STATE_PLAYING);
    }

    public static ChromecastController getInstance() {
        if (instance == null) {
            instance = new ChromecastController();
        }
        return instance;
    }

    @Override
    public void setContext(Context context) {
        // A null context is ignored and the previous one kept; a non-null one also refreshes
        // apiId, the display manager and localization from the Controller.
        if (context != null) {
            this.mContext = context;
            this.apiId = Controller.getInstance().getCustomization().getChromecastCastApiId();
            this.displayManager = Controller.getInstance().getDisplayManager();
            this.localization = Controller.getInstance().getLocalization();
        }
    }

    /**
     * checks if the operation is allowed
     * @return true if casting is allowed
     */
    @Override
    public boolean isOperationAllowed(){
        // Casting needs both a configured receiver id and API level 14 (Ice Cream Sandwich) or
        // newer.
        return !StringUtil.isNullOrEmpty(apiId) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * starts the media discovery for this specific context
     */
    @Override
    public void startMediaDiscovery() {
        if (!isOperationAllowed()){
            return;
        }

        // Router and selector are built once; the selector only matches routes that support the
        // receiver application apiId.
        if (mMediaRouter == null) {
            this.mMediaRouter = MediaRouter.getInstance(mContext);
            mMediaRouteSelector = new MediaRouteSelector.Builder().addControlCategory(CastMediaControlIntent.categoryForCast(apiId)).build();
        }

        // A fresh callback is stored each time, and stopMediaRouterDiscovery removes the one
        // stored here; active scan asks the router to search for devices now.
        mMediaRouterCallback = new MediaRouterCallback();

        //noinspection ConstantConditions
        mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
    }

    /**
     * Sets autocast for a certain item, which will be cast once the connection is established.
     */
    @Override
    public void setAutoCast(RefreshablePlugin refreshablePlugin, Tuple tuple){
        // Only records the request; the cast happens in onConnected after the application
        // launches, and the request is cleared there even if nothing was cast.
        startCastAfterConnected = true;
        this.refreshablePlugin = refreshablePlugin;
        this.tuple = tuple;
    }

    /**
     * stops the media discovery for this specific context
     */
    @Override
    public void stopMediaRouterDiscovery() {
        if (!isOperationAllowed()){
            return;
        }

        // Once the context is dropped below, castItem skips its on-screen messages, because null
        // is never an instance of Screen.
        if (mMediaRouter != null) {
            mMediaRouter.removeCallback(mMediaRouterCallback);
        }

        //We drop the context so we avoid possible errors if the context is removed (popup)
        mContext = null;
    }

    /**
     * casts an item to another device
     */
    @Override
    public void castItem(final RefreshablePlugin refreshablePlugin, final Tuple item) {
        // Without a selected device there is nothing to cast to, so the failure is reported at
        // once.
        if (!isCasting()) {
            reportCastResult(false);
            return;
        }

        // An item not yet uploaded cannot be cast: the user is told when the context is a Screen,
        // the upload is rescheduled and failure is reported.
        if (!isTupleUploaded(item)) {
            //ERROR: can't cast an item until it's uploaded
            if (mContext instanceof Screen) {
                displayManager.showMessage((Screen) mContext, localization.getLanguageWithSource("chromecast_cannot_cast_while_uploading", refreshablePlugin.getTag()));
            }

            rescheduleItemUpload(item, refreshablePlugin);
            reportCastResult(false);
            return;
        }
        //Some sources don't support casting their items
        if (!refreshablePlugin.supportsItemCast()){
            reportCastResult(false);
            return;
        }

        // Recorded before the client checks so the key-based ownership test matches during
        // loading; failedCast clears it on every failure after this point.
        info = new ItemCastInfo(item, refreshablePlugin, Controller.getInstance());

        // A null client means no receiver was launched since the last disconnect.
        if (mApiClient == null) {
           failedCast();
            return;
        }

        // Runs off the calling thread because it waits for the client to finish connecting before
        // loading.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Deadline of 15 seconds from now; the loop below polls isConnecting until the
                // client settles, disappears or the deadline passes.
                long timeout = System.currentTimeMillis() + 15000;
                long currentTime = System.currentTimeMillis();

                if (mApiClient == null) {
                    failedCast();
                    return;
                }

                // Wait until the api client is done connecting or the timeout expires
                while (mApiClient != null && mApiClient.isConnecting() && currentTime < timeout) {
                    currentTime = System.currentTimeMillis();
                }

                // disconnectCast may null the client while the loop waits, so it is checked again.
                if (mApiClient == null) {
                    failedCast();
                    return;
                }

                // Only reached with currentTime at or past the deadline when the client was still
                // connecting when last polled, for example after 15000 ms of connecting.
                if (currentTime >= timeout) {
                    failedCast();
                    return;
                }

                String sUrl = info.getItemUrl();
                if (sUrl == null || sUrl.isEmpty()) {
                    //ERROR: No url to cast from
                    if (mContext instanceof Screen) {
                        displayManager.showMessage((Screen) mContext, localization.getLanguageWithSource("chromecast_cannot_cast", refreshablePlugin.getTag()));
                    }

                    failedCast();
                    return;
                }



                // Only the title is sent as metadata, taken from the item's name column.
                Map<String, String> tags = new HashMap<String, String>();
                String val = item.getStringField(item.getColIndexOrThrow("name"));
                tags.put(MediaMetadata.KEY_TITLE, val);

                String sMimeType = info.getItemContentType();

                if (tags == null || sMimeType == null) {
                    //ERROR: Null is returned from tags/mimeType
                    failedCast();
                    return;
                }

                // The item's media type plugin decides the MediaMetadata type and whether a
                // preview image is attached; no image is added when there is no preview URL.
                int mediaType = MediaTypePluginManager.getMediaTypePluginForItem(item).getChromeCastMediaType();
                MediaMetadata mediaMetadata = new MediaMetadata(mediaType);

                if (MediaTypePluginManager.getMediaTypePluginForItem(item).supportsThumbnailAndPreview() ) {
                    String previewUrl = info.getPreviewURL();
                    if (previewUrl != null) {
                        mediaMetadata.addImage(new WebImage(Uri.parse(previewUrl)));
                    }
                }

                for(Map.Entry<String, String> entry : tags.entrySet()) {
                    mediaMetadata.putString(entry.getKey(), entry.getValue());
                }

                // The URL becomes the content id, so isItemBeingCastedByUs can later recognise
                // this load on the receiver.
                mediaInfo = new MediaInfo.Builder(sUrl)
                        .setContentType(sMimeType)
                        .setStreamType(MediaInfo.STREAM_TYPE_NONE)
                        .setMetadata(mediaMetadata)
                        .build();

                try {
                    // Loads with autoplay on; the callback runs later, when the receiver answers.
                    mRemoteMediaPlayer.load(mApiClient, mediaInfo, true).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                        @Override
                        public void onResult(RemoteMediaPlayer.MediaChannelResult mediaChannelResult) {
                            Status status = mediaChannelResult.getStatus();
                            if (status.isSuccess()) {
                                if (!haveCroutonBeenShown) {
                                    showCastCrouton();
                                    haveCroutonBeenShown = true;
                                }
                                reportCastResult(true);
                            } else {
                                // Any failed load clears info and reports the failure.
                                failedCast();
                            }
                            // On failure failedCast has already nulled info, so the monitor report
                            // is only sent after a successful load.
                            if(info != null) {
                                Map<String, String> tags = new HashMap<String, String>();
                                tags.put(MonitorReporterUtils.Extra.ITEM.toString(), MediaTypePluginManager.getMediaTypePluginForItem(info.getCurrentItem()).getMediaType());
                                displayManager.reportToMonitor(localization.getLanguage("monitor_tag_cast_cast_item"), tags);
                            }


                        }
                    });
                } catch (Exception e) {
                    // A failure to issue the load is logged and reported like any other failed
                    // cast.
                    Log.error(TAG_LOG, "Error casting: " + e);
                    failedCast();
                }
            }
        }
        ).start();
    }

    /**
     * Rescheduled the item upload
     */
    private void rescheduleItemUpload(Tuple item, RefreshablePlugin refreshablePlugin) {
        // Keys are expected to be Long; the reschedule call takes a list, here holding just this
        // item.
        long key = (Long)item.getKey();
        List<Long> items = new ArrayList<Long>();
        items.add(key);
        ItemUploadRescheduler rescheduler = new ItemUploadRescheduler(Controller.getInstance());
        rescheduler.rescheduleLocalItemUpload(items, refreshablePlugin);
    }

    /**
     * Clearing info makes the key-based ownership checks and getMediaType fall back to false and
     * -1.
     */
    private void failedCast(){
        info = null;
        reportCastResult(false);
    }

    /**
     * Tells if the media loaded on the remote player is the one we loaded, comparing their content ids
     */
    @Override
    public boolean isItemBeingCastedByUs() {
        // False when there is no player, when the receiver reports no media, or when nothing was
        // loaded here.
        if (mRemoteMediaPlayer != null) {
            MediaInfo currentMediaInfo = mRemoteMediaPlayer.getMediaInfo();
            return currentMediaInfo != null && mediaInfo != null && currentMediaInfo.getContentId().equals(mediaInfo.getContentId());
        }
        return false;
    }

    /**
     * Tells if the item is being casted by us, it first gets the key of the tuple before comparing
     */
    @Override
    public boolean isItemBeingCastedByUs(Tuple tuple, RefreshablePlugin refreshablePlugin) {
        // Keys are assumed to be Long values; the check is delegated to the key-based overload.
        Long key = (Long) tuple.getKey();

        return isItemBeingCastedByUs(key, refreshablePlugin);
    }

    /**
     * Tells if the item is being casted by us
     */
    @Override
    public boolean isItemBeingCastedByUs(Long key, RefreshablePlugin refreshablePlugin) {
        if (info != null){
            // Both the key and the plugin id must match; the same key from another plugin, for
            // example, is not ours.
            return (key != null && key.equals(info.getCurrentItem().getKey()) && refreshablePlugin.getId() == info.getRefreshablePlugin().getId());
        }
        return false;
    }

    /**
     * stops the playing
     */
    @Override
    public void stopCast() {
        // Stops only our own media on a connected client, leaving media started by another sender
        // on the receiver untouched.
        if (mRemoteMediaPlayer != null && mApiClient !=  null && mApiClient.isConnected() && isItemBeingCastedByUs()) {//To avoid crashes if the user disconnects too fast
            mRemoteMediaPlayer.stop(mApiClient);
        }
    }

    /**
     * Gets the current remote media player's media info instance
     */
    public MediaInfo getRemoteMediaPlayerInfo() {
        if (mRemoteMediaPlayer != null) {
            return mRemoteMediaPlayer.getMediaInfo();
        }
        return null;
    }

    /**
     * Gets the current player state of the media player
     */
    @Override
    public int getPlayerState() {
        // -1 stands for no player or no status received yet, which matches none of the MediaStatus
        // player states.
        if((getmRemoteMediaPlayer() == null) || getmRemoteMediaPlayer().getMediaStatus() == null) {
            return -1;
        }
        return getmRemoteMediaPlayer().getMediaStatus().getPlayerState();
    }

    @Override
    public int getMediaType(){
        // -1 when no item is recorded in info.
        if(info != null){
           return MediaTypePluginManager.getMediaTypePluginForItem(info.getCurrentItem()).getChromeCastMediaType();
        }
        return -1;
    }

    /**
     * Gets the current idle status of the player
     */
    @Override
    public int getIdleStatus(){
        // Returns -1 when there is no player or the receiver has not sent a status yet.
        MediaStatus status = getmRemoteMediaPlayer() == null ? null : getmRemoteMediaPlayer().getMediaStatus();
        if (status == null){
            return -1;
        } else {
            return status.getIdleReason();
        }
    }

    /**
     * Gets the current player media
     */
    public RemoteMediaPlayer getmRemoteMediaPlayer() {
        // Player created on route selection, or null before that and after a disconnect from a
        // started application.
        return mRemoteMediaPlayer;
    }

    /**
     * increase the volume of the device
     */
    @Override
    public void onCastVolumeUp() {
        if (isCasting()) {
            // Reads the current receiver volume and raises it by one step, clamped to 1.0; nothing
            // is sent when it is already at 1.0.
            double currentVolume = com.google.android.gms.cast.Cast.CastApi.getVolume(mApiClient);
            if (currentVolume < 1.0) {
                try {
                    com.google.android.gms.cast.Cast.CastApi.setVolume(mApiClient,
                            Math.min(currentVolume + VOLUME_INCREMENT, 1.0));
                } catch (Exception e) {
                    Log.error(TAG_LOG, "unable to set volume", e);
                }
            }
        } else {
            // Only logged; volume keys do nothing without a selected device.
            Log.error(TAG_LOG, "dispatchKeyEvent - volume up");
        }
    }

    /**
     * decreases the volume of the device
     */
    @Override
    public void onCastVolumeDown() {
        if (isCasting()) {
            double currentVolume = com.google.android.gms.cast.Cast.CastApi.getVolume(mApiClient);
            // Lowers by one step, clamped at 0.0; at 0.02 the new volume is max(-0.01, 0.0) = 0.0,
            // and nothing is sent at 0.0.
            if (currentVolume > 0.0) {
                try {
                    com.google.android.gms.cast.Cast.CastApi.setVolume(mApiClient,
                            Math.max(currentVolume - VOLUME_INCREMENT, 0.0));
                } catch (Exception e) {
                    Log.error(TAG_LOG, "unable to set volume", e);
                }
            }
        } else {
            Log.error(TAG_LOG, "dispatchKeyEvent - volume down");
        }
    }

    /**
     * Mute on the device which is casting
     */
    @Override
    public void onMuteCast() {
        if (isCasting()) {
            com.google.android.gms.cast.Cast.CastApi.getVolume(mApiClient);
            // Mute is toggled from the state the receiver reports now; a failed request is logged
            // with that previous state.
            boolean isMuted = com.google.android.gms.cast.Cast.CastApi.isMute(mApiClient);
            try {
                com.google.android.gms.cast.Cast.CastApi.setMute(mApiClient, !isMuted);
            } catch (IOException e) {
                Log.error(TAG_LOG, "Error muting cast, now it is " + (isMuted ? "mutted" : "unmutted"), e);
            }
        }
    }

    /**
     * Plays on the device which is casting
     */
    @Override
    public void onPlayCast() {
        if (isCasting()) {
            if (mRemoteMediaPlayer != null && mApiClient != null) {
                try {
                    // The player refuses commands in some states by throwing
                    // IllegalStateException; that is logged rather than passed on.
                    mRemoteMediaPlayer.play(mApiClient);
                } catch (IllegalStateException e) {
                    Log.error(TAG_LOG, "Error playing the video", e);
                }
            }
        }
    }

    /**
     * Pauses on the device which is casting
     */
    @Override
    public void onPauseCast() {
        if (isCasting()) {
            if (mRemoteMediaPlayer != null && mApiClient != null) {
                try {
                    mRemoteMediaPlayer.pause(mApiClient);
                } catch (IllegalStateException e) {
                    Log.error(TAG_LOG, "Error pausing the video", e);
                }
            }
        }
    }

    /**
     * It will stop the cast-
     */
    @Override
    public void onStopCast() {
        if (isCasting()) {
            if (mRemoteMediaPlayer != null && mApiClient != null) {
                try {
                    // Unlike stopCast, it does not check client connection or whether the media
                    // was loaded by this instance.
                    mRemoteMediaPlayer.stop(mApiClient);
                } catch (IllegalStateException e) {
                    Log.error(TAG_LOG, "Error stopping the video", e);
                }
            }
        }
    }

    public MediaRouteSelector getmMediaRouteSelector(){
        return mMediaRouteSelector;
    }

    /**
     * tells is we are currently casting or not
     */
    @Override
    public boolean isCasting(){
       // True from route selection onward, even before the client connects or the application
       // launches.
       return mSelectedDevice != null;
    }

    /**
     * inits the cast client listener
     */
    private void initCastClientListener(){
        // The receiver application going away ends the whole session through disconnectCast.
        mCastClientListener = new com.google.android.gms.cast.Cast.Listener() {
            @Override
            public void onApplicationDisconnected(int errorCode) {
                disconnectCast();
            }
        };
    }

    /**
     * Launches the specific receiver
     */
    private void launchReceiver(){
        // The options tie the client to the selected device and the listener, so both must be set
        // before this runs, as onRouteSelected does.
        com.google.android.gms.cast.Cast.CastOptions.Builder apiOptionsBuilder = com.google.android.gms.cast.Cast.CastOptions.builder(mSelectedDevice, mCastClientListener).setVerboseLoggingEnabled(true);
        ConnectionCallbacks mConnectionCallbacks = new ConnectionCallbacks();
        ConnectionFailedListener mConnectionFailedListener = new ConnectionFailedListener();
        mApiClient = new GoogleApiClient.Builder(mContext).addApi(com.google.android.gms.cast.Cast.API, apiOptionsBuilder.build()).addConnectionCallbacks(mConnectionCallbacks).addOnConnectionFailedListener(mConnectionFailedListener).build();
        // Connecting is asynchronous: the result arrives in ConnectionCallbacks or in
        // ConnectionFailedListener, which disconnects.
        mApiClient.connect();
    }

    /**
     * Inits the remote media player
     */
    private void initRemoteMediaPlayer() {
        // Status and metadata updates from the receiver are forwarded to every registered
        // CastListener, skipping null entries.
        mRemoteMediaPlayer = new RemoteMediaPlayer();
        mRemoteMediaPlayer.setOnStatusUpdatedListener(new RemoteMediaPlayer.OnStatusUpdatedListener() {
            @Override
            public void onStatusUpdated() {
                for (CastListener listener : getCastListeners()) {
                    if (listener != null) {
                        listener.onRemoteMediaPlayerStatusUpdated();
                    }
                }
            }
        });

        mRemoteMediaPlayer.setOnMetadataUpdatedListener(new RemoteMediaPlayer.OnMetadataUpdatedListener() {
            @Override
            public void onMetadataUpdated() {
                for (CastListener listener : getCastListeners()) {
                    if (listener != null) {
                        listener.onRemoteMediaPlayerMetadataUpdated();
                    }
                }
            }
        });
    }

    /**
     * It will try to reconnect the channels to happen after the connection has been established
     */
    private void reconnectChannels(Bundle hint) {
        // A hint saying the application no longer runs ends the session; otherwise the player is
        // registered to receive messages on its namespace.
        if (hint != null && hint.getBoolean(com.google.android.gms.cast.Cast.EXTRA_APP_NO_LONGER_RUNNING)) {
            disconnectCast();
        } else {
            try{
                com.google.android.gms.cast.Cast.CastApi.setMessageReceivedCallbacks(mApiClient, mRemoteMediaPlayer.getNamespace(),  mRemoteMediaPlayer);
            } catch (IOException e) {
                Log.error(TAG_LOG, "Exception while creating media channel ", e);
            } catch (NullPointerException e) {
                // A NullPointerException here means the client or the player was not set up again
                // before this call.
                Log.error(TAG_LOG, "Something wasn't reinitialized for reconnectChannels");
            }
        }
    }

    /**
     * It will disconnect the cast
     */
    @Override
    public void disconnectCast() {
        if (!isOperationAllowed()) {
            return;
        }
        // Every disconnect is reported to the monitor first, including calls made when nothing was
        // connected.
        Map<String, String> monitorMap = new HashMap<String, String>();
        monitorMap.put(localization.getLanguage("monitor_tag_action"), localization.getLanguage("monitor_tag_cast_connection_disconnect"));
        displayManager.reportToMonitor(localization.getLanguage("monitor_tag_cast_connection"), monitorMap);

        // Runs before teardown because stopCast needs a connected client and the current player.
        stopCast();

        // Leaving the application and removing callbacks need a connected client and a started
        // application. Both happen before the client disconnects. A connected client whose
        // application never started is only disconnected.
        if (mApiClient != null) {
            if (mApplicationStarted) {
                if (mApiClient.isConnected()) {
                    try {
                        com.google.android.gms.cast.Cast.CastApi.leaveApplication(mApiClient);
                        if (mRemoteMediaPlayer != null) {
                            com.google.android.gms.cast.Cast.CastApi.removeMessageReceivedCallbacks(
                                    mApiClient,
                                    mRemoteMediaPlayer.getNamespace());
                            mRemoteMediaPlayer = null;
                        }
                    } catch (IOException e) {
                        Log.error(TAG_LOG, "Exception while removing application " + e);
                    }
                    // The disconnect report is made only here, for a started application on a
                    // connected client.
                    reportDisconnect();
                    mApiClient.disconnect();
                }
                mApplicationStarted = false;
            } else if (mApiClient.isConnected()) {
                mApiClient.disconnect();
            }
            // With the client gone, castItem fails fast until a new route is selected.
            mApiClient = null;
        }

        if (mMediaRouter != null) {
            // Selection is posted to the main looper because MediaRouter must be used on the main
            // thread and this method is reached from connection callbacks.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mMediaRouter.selectRoute(mMediaRouter.getDefaultRoute());
                }
            });
        }
        // isCasting becomes false from here on.
        mSelectedDevice = null;
        mCastClientListener = null;
        haveCroutonBeenShown = false;

        // The crouton shown after the first successful load is hidden again.
        hideCastCrouton();
    }

    /**
     * Get's the cast name
     */
    @Override
    public String getCastName() {
        return castDeviceName;
    }

    /**
     * Restarts the crouton shown value
     */
    @Override
    public void restartCroutonShown(){
        haveCroutonBeenShown = false;
    }

    /**
     * toggle between play and pause
     */
    @Override
    public void togglePlayback() {
        // Playing or buffering media is paused; otherwise playback starts unless the receiver is
        // idle because the media finished.
        if (isRemoteMediaPlaying()) {
            onPauseCast();
        } else {
            int mediaStatus = getPlayerState();
            int mediaIdleOption = getIdleStatus();

            // Example: paused (or -1 with no status) plays; idle with reason finished does
            // nothing, so a finished item is not restarted.
            if (mediaStatus != MediaStatus.PLAYER_STATE_IDLE || mediaIdleOption != MediaStatus.IDLE_REASON_FINISHED) {
                onPlayCast();
            }
        }
    }

    @Override
    public boolean isRemoteMediaPlaying() {
        // Buffering counts as playing. Without a player or its status nothing is playing.
        int mediaStatus = getPlayerState();
        // -1 from getPlayerState matches neither state, so this is false without a player or
        // status.
        return mediaStatus == MediaStatus.PLAYER_STATE_BUFFERING || mediaStatus == MediaStatus.PLAYER_STATE_PLAYING;
    }

    /**
     * Builds a new factory on each call and keeps only the latest in mediaRouteDialog.
     */
    public MediaRouteDialog getMediaRouteDialog() {
        mediaRouteDialog = new MediaRouteDialog();
        return mediaRouteDialog;
    }
    
    /**
     * ConnectionFailedListener
     * This is the listener for the connection, it implements the only needed method failed, in case there isn't an available conneciton
     */
    private class ConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {
        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            // Any failure to connect ends the session the same way as a manual disconnect.
            disconnectCast();
        }
    }  
  
    /**
     * MediaRouterCallback
     * This is the callback for the media router, it is used to detect when we select a route, or when we remove one, assuming we are getting out of chromecast, then disconnect cast is called.
     */
    private class MediaRouterCallback extends MediaRouter.Callback {
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo info) {
            // Listener and player are set up before launchReceiver, because the cast options use
            // the listener and onConnected registers the player.
            initCastClientListener();
            initRemoteMediaPlayer();
            mSelectedDevice = CastDevice.getFromBundle(info.getExtras());
            launchReceiver();
        }
      
        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo info) {
            // Leaving the route, including the default-route selection made by disconnectCast,
            // ends the session.
            disconnectCast();
        }
    }  
  
    private class ConnectionCallbacks implements  GoogleApiClient.ConnectionCallbacks{        
        /**
       * After subscribing to the event, this method is called when there has been a successful subscription.
       */
        @Override
        public void onConnected(Bundle hint) {
            try {
                // Launches the receiver application without relaunching it when it already runs;
                // both success and failure reach the monitor report below.
                com.google.android.gms.cast.Cast.CastApi.launchApplication(mApiClient, apiId, false).setResultCallback(
                        new ResultCallback<com.google.android.gms.cast.Cast.ApplicationConnectionResult>() {
                            @Override
                            public void onResult(com.google.android.gms.cast.Cast.ApplicationConnectionResult result) {
                                Status status = result.getStatus();
                                if (status.isSuccess()) {
                                    // Success path: records the device name, marks the application
                                    // started and registers the media channel before any load.
                                    castDeviceName = mMediaRouter.getSelectedRoute().getName();

                                    haveCroutonBeenShown = false;
                                    mApplicationStarted = true;

                                    reconnectChannels(null);

                                    if (mApiClient != null) {
                                        //We execute the requestStatus because it may the case that when we try to execute the method getMediaStatus from the mRemoteMediaPlayer, it may be null
                                        mRemoteMediaPlayer.requestStatus(mApiClient);
                                    }
                                    // A pending autocast is run here, now that the client is
                                    // connected and the application started.
                                    if (startCastAfterConnected) {
                                        castItem(refreshablePlugin, tuple);
                                    }
                                    //Here we set the boolean again to false since we have the connection ended and we already tried to do the auto cast
                                    startCastAfterConnected = false;
                                    refreshablePlugin = null;
                                    tuple = null;
                                }
                                // Sent after every launch result, successful or not.
                                Map<String, String> monitorMap = new HashMap<String, String>();
                                monitorMap.put(localization.getLanguage("monitor_tag_action"), localization.getLanguage("monitor_tag_cast_connection_connect"));
                                displayManager.reportToMonitor(localization.getLanguage("monitor_tag_cast_connection"), monitorMap);
                            }
                        });
            } catch (Exception e) {
            }
        }
      
        @Override
        public void onConnectionSuspended(int cause) {
            // Only a lost service connection ends the session; other causes leave the state
            // unchanged.
            if (cause == GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED){
                disconnectCast();
            }
        }
    }
    
    /**
     * Dialog factory handing the route button a ChromecastRouteControllerDialogFragment as the
     * controller dialog.
     */
    public class MediaRouteDialog extends MediaRouteDialogFactory{
        
        private ChromecastRouteControllerDialogFragment chromecastRouteControllerDialogFragment;
        
        @Override
        public MediaRouteControllerDialogFragment onCreateControllerDialogFragment() {
            chromecastRouteControllerDialogFragment =  new ChromecastRouteControllerDialogFragment();
            return chromecastRouteControllerDialogFragment;
        }
    }

    @Override
    public String id() {
        return "chromecast";
    }
}
