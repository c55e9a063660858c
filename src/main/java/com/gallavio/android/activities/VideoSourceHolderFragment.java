/*
 * Shows a video item with an overlay holding a play/pause button and a loading spinner, and sends
 * each play request either to a cast session or to the parent fragment's playback. onCreateView
 * inflates the overlay, registers the fragment with the cast controller and picks the first button
 * icon, and onViewCreated routes button taps to onPlay. When a cast session exists and the plugin
 * is not a FamilyPlugin, onPlay pauses, resumes or starts casting and tracks this in isCasting.
 * Otherwise it plays through the parent, checks the transcoding status if that fails, and may
 * report the action to the monitor. Cast listener callbacks keep isCasting and the button in step
 * with the remote player, and every view change is posted to the UI thread.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;

import com.gallavio.android.AndroidLocalization;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.cast.CastControllerFactory;
import com.gallavio.client.controller.AutoCastSourceHolderFragmentController;
import com.gallavio.client.controller.BandwidthSaverController;
import com.gallavio.client.controller.Cast;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemLocation;
import com.gallavio.client.controller.ItemLocationArrayPlayback;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.controller.SourceHolderFragmentController;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.family.FamilyPlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.source.metadata.TranscodingRelation;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.jazz.androidsync.R;

import java.util.HashMap;

/**
 * Fragment used to show videos. An overlay on top of the content shows the
 * play control and a loading indicator, and the video can also be cast.
 */
public class VideoSourceHolderFragment extends PlayableItemSourceHolderFragment
        implements CastItemSourceHolderFragment, Cast.CastListener {

    private static final String TAG_LOG = VideoSourceHolderFragment.class.getSimpleName();
    private View overlay;

    private ImageView btnPlay;

    private Drawable mPlayDrawable, mPauseDrawable;
    private View progressLoading;

    private Cast castController;

    /**
     * Values for isCasting: 0 means no cast from this fragment is known, 1 means the user paused
     * it with the button, 2 means it is playing. onPlay, onCastResult, onDisconnect and
     * updatePlayPauseState change the state.
     */
    private int NOT_CASTING = 0, CAST_IS_PAUSED = 1, IS_CASTING = 2;
    private int isCasting = NOT_CASTING;

    public VideoSourceHolderFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = super.onCreateView(inflater, container, savedInstanceState);

        // The layout from the parent must contain the stub_videoicon stub; inflating it swaps the
        // stub for the overlay, which holds the play button and the progress loader looked up
        // below.
        ViewStub overlayStub = (ViewStub)v.findViewById(R.id.stub_videoicon);
        overlay = overlayStub.inflate();
        overlay.setVisibility(View.VISIBLE);

        CastControllerFactory.getFactory();

        castController = PlatformFactory.getCastController();
        // Callbacks can arrive from here on; the listener is removed again in both onDestroyView
        // and onDestroy.
        castController.addCastListener(this);

        mPauseDrawable = getActivity().getResources().getDrawable(R.drawable.openitem_btnpause);
        mPlayDrawable  = getActivity().getResources().getDrawable(R.drawable.play);

        btnPlay = (ImageView) overlay.findViewById(R.id.openitem_btnplay);
        if(btnPlay != null) {
            btnPlay.setVisibility(View.VISIBLE);
            RefreshablePlugin rp = getRefreshablePlugin();
            // If this item is already being cast by us when the view is built, the button starts
            // as pause and the state is IS_CASTING, so the first tap pauses the cast. FamilyPlugin
            // items skip this check and keep the play icon.
            if (!(rp instanceof FamilyPlugin)
                    && castController.
                            isItemBeingCastedByUs(getArguments().getLong("item_id"), rp)) {
                loadBtnPlayDrawable(mPauseDrawable);
                isCasting = IS_CASTING;

            }
        }

        progressLoading = overlay.findViewById(R.id.openitem_progress_loader);
        if(progressLoading != null) {
            // The spinner starts hidden; setLoadingVisibility shows it only while the cast player
            // is buffering.
            progressLoading.setVisibility(View.GONE);
        }



        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Non-family items get the video menu on top of the entries the parent adds.
        if (!isFamily()) {
            inflater.inflate(R.menu.menu_singleitem_not_family_video, menu);
        }
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(btnPlay != null) {
            btnPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.debug(TAG_LOG, "Click Play!");
                    onPlay();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        castController.removeCastListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onPlay() {
        RefreshablePlugin rp = getRefreshablePlugin();

        // The cast branch always returns true, whatever the cast controller does; the local branch
        // returns the parent's result.
        if (castController.isCasting() && !(rp instanceof FamilyPlugin)) {
            boolean casting = castController.isItemBeingCastedByUs(
                    getArguments().getLong("item_id"),
                    rp);

            // Trace: state IS_CASTING with our item on the receiver leads to a pause and
            // CAST_IS_PAUSED. State CAST_IS_PAUSED with our item leads to a resume and IS_CASTING.
            // If the item is not ours or the state is NOT_CASTING, a new cast is started.
            if (casting && isCasting != NOT_CASTING && isCasting != CAST_IS_PAUSED) {
                if (casting) {
                    isCasting = CAST_IS_PAUSED;
                    castController.onPauseCast();
                }
            } else {

                if (casting && isCasting != NOT_CASTING) {

                    // The ownership check runs again right before resuming.
                    if (castController.
                            isItemBeingCastedByUs(getArguments().getLong("item_id"), rp)) {
                        castController.onPlayCast();
                        isCasting = IS_CASTING;
                    }
                } else {
                    DisplayManager dm = AndroidDisplayManager.from(getActivity());
                    Localization l = AndroidLocalization.from(getActivity());
                    Screen screen = (Screen) getActivity();
                    ItemLocation itemLocation = new ItemLocation(getArguments().getLong("item_id"), rp);

                    // Items that isDropboxItem or isGmailItem flag are not sent to the receiver;
                    // the user gets a message that names the plugin tag as the source.
                    if (MediaMetadataUtils.isDropboxItem(itemLocation.getTuple())
                            || MediaMetadataUtils.isGmailItem(itemLocation.getTuple())) {
                        isCasting = NOT_CASTING;
                        dm.showMessage(screen, l.getLanguageWithSource("chromecast_cannot_cast", rp.getTag()));
                    } else {
                        dm.showMessage(screen, l.getLanguage("cast_video_please_wait"));
                        // isCasting is not changed here; onCastResult moves it to IS_CASTING once
                        // the controller reports success.
                        castItem(false, rp, itemLocation);
                    }
                }
            }

            return true;

        } else {
            // A false result from the parent means the item could not be played, which starts the
            // transcoding check below.
            boolean played = super.onPlay();

            Controller controller = AppInitializer.i(getActivity()).getController();

            // In case the video is still being transcoded, show message to the user.
            if (!played) {
                long itemId = getItemId();
                RefreshablePlugin plugin = getRefreshablePlugin();

                // The item's guid column is read from the plugin's metadata table, and its
                // transcoding status is looked up by guid; only the status "P" leads to the
                // transcoding dialog, and null or any other value gives the unplayable message.
                Tuple itemTuple = MediaMetadataUtils.retrieveItemTuple(itemId, plugin.getMetadataTable());
                TranscodingRelation transcodingRelation = new TranscodingRelation();
                String transcodingStatus = transcodingRelation.getTranscodingStatusForGuid(
                        itemTuple.getStringField(itemTuple.getColIndexOrThrow("guid")));

                if (transcodingStatus != null &&
                        transcodingStatus.equals("P")) {

                    showTranscodingInProgress();

                } else {
                    // If still cannot be played show the generic message saying that the file
                    // cannot be played
                    Log.info(TAG_LOG, "This item cannot be played: hide the play control");
                    showItemUnplayableMessage();
                }
            }

            // The play action is reported whether or not playback worked, but only when a
            // controller exists and the user allows monitor information.
            if (controller != null && controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
                reportToMonitor(controller);
            }
            return played;
        }
    }

    /**
     * Include the part needed to show an alert to the user explaining what to do in case the video
     * is still being transcoded
     */
    private void showTranscodingInProgress() {
        Localization l = AndroidLocalization.from(getActivity());
        DisplayManager dm = AndroidDisplayManager.from(getActivity());
        Screen screen = (Screen)getActivity();

        // A short message comes first, then a dialog with an empty title that offers
        // download-and-open or cancel; cancel only logs.
        dm.showMessage(
                screen,
                l.getLanguage("open_video_play_getting_xcoded"));

        String message = l.getLanguage("open_video_play_xcoding");
        PlatformFactory.getDialogManager().showAlertDialog(
                screen,
                "",
                message,
                l.getLanguage("open_video_play_after_download"),
                () -> {
                    Log.debug(TAG_LOG, () -> "DOWNLOAD & PLAY selected");
                    downloadAndOpen();
                },
                l.getLanguage("open_video_play_cancel"),
                () -> {
                    Log.debug(TAG_LOG, () -> "Cancelled");
                });
    }

    private void reportToMonitor(Controller controller) {
        // The event carries a fixed item kind of video, plus the item's cloud only when
        // getItemCloud returns a non-empty value.
        String tag = controller.getLocalization().getLanguage("monitor_tag_generic_actions_play");

        RefreshablePlugin plugin = getRefreshablePlugin();
        ItemLocation itemLoc = new ItemLocation(getArguments().getLong("item_id"), plugin);
        Tuple tuple = itemLoc.getTuple();

        HashMap<String, String> extras = new HashMap<String, String>();

        // it is a video
        extras.put(MonitorReporterUtils.Extra.ITEM.toString(), "video");

        // the cloud of the item to be played
        if (!StringUtil.isNullOrEmpty(MonitorReporterUtils.getItemCloud(tuple))) {
            extras.put(MonitorReporterUtils.Extra.CLOUD.toString(), MonitorReporterUtils.getItemCloud(tuple));
        }

        // The check avoids building the trace string when trace logging is off.
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Monitor enabled: "+tag+", parameters: "+extras.toString());
        }
        controller.getMonitor().sendEvent(tag, extras);
    }

    @Override
    protected void playRemotely(final ItemPlayer player, final ItemLocation itemLocation) {

        final Screen screen = (Screen)getActivity();
        // When the connection check returns false, nothing else is done here.
        if (isConnectionAvailableOrDisplayMessage()) {

            // The size is read once on the calling thread and captured by the task, so
            // transfersItemsBiggerThan can compare it to the bandwidth saver's threshold. For
            // example, a 5 MB file against a 10 MB threshold answers false.
            final long fileSize = getItemSize(itemLocation.getTuple());

            BandwidthSaverController.ContinueTask task = new BandwidthSaverController.ContinueTask() {
                @Override
                public void run(boolean aboveThreshold) {
                    // Network activity must not run on the UI thread, so the refresh
                    // is done in a new thread to avoid NetworkOnMainThreadException.
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            refreshAndPlayOrAskForRetry(player, itemLocation);
                        }
                    };
                    thread.start();
                }

                @Override
                public boolean transfersItemsBiggerThan(long threshold) {
                    return fileSize > threshold;
                }
            };

            AppInitializer.i(getActivity()).
                    getController().getBandwidthSaverController().
                    performTaskUnderBandwidthSaverControl(screen, task, false, false, false);
        }
    }

    private long getItemSize(Tuple item) {
        if (MediaMetadataUtils.isFacebookItem(item)) {
            return Long.MAX_VALUE; // always treated as bigger than any threshold
        } else {
            // getColIndexOrThrow throws if the tuple has no size column, and playRemotely does not
            // catch it.
            return item.getLongField(item.getColIndexOrThrow("size"));
        }
    }

    /**
     * Refresh item information and then play the video. If the video is still being transcoded ask
     * if the user wants to retry later to play it or download the file. If the user wants to retry
     * the procedure is run again.
     * @param player object used to play the video
     * @param itemLocation location of the item to play
     */
    private void refreshAndPlayOrAskForRetry(final ItemPlayer player, final ItemLocation itemLocation) {
        Localization l = AndroidLocalization.from(getActivity());
        DisplayManager dm = AndroidDisplayManager.from(getActivity());
        Screen screen = (Screen)getActivity();

        // The message is shown before the blocking refresh, so the user sees feedback while the
        // server call runs.
        dm.showMessage(
                screen,
                l.getLanguage("open_video_play_getting_xcoded"));

        // This is a network call; it runs on the worker thread started in playRemotely or by Retry.
        itemLocation.refreshLocationsFromServer();
        // The transcoding flag is read from the item after the refresh, so a finished transcode
        // plays at once. Otherwise the dialog offers retry, download-and-open or cancel.
        if (!itemLocation.getFullItem().isTranscodingInProgress()) {
            playVideo(player, itemLocation);
        } else {
            String message = l.getLanguage("open_video_play_xcoding");
            PlatformFactory.getDialogManager().showAlertDialog(
                    screen,
                    "",
                    message,
                    l.getLanguage("open_video_play_retry"),
                    () -> {
                        Log.debug(TAG_LOG, () -> "RETRY selected");
                        // Each retry starts a new worker thread that calls this method again, so a
                        // dialog can follow each refresh as long as transcoding goes on; there is
                        // no retry limit.
                        new Thread(() -> refreshAndPlayOrAskForRetry(player, itemLocation)).start();
                    },
                    l.getLanguage("open_video_play_after_download"),
                    () -> {
                        Log.debug(TAG_LOG, () -> "DOWNLOAD & PLAY selected");
                        downloadAndOpen();
                    },
                    l.getLanguage("open_video_play_cancel"),
                    () -> {
                        Log.debug(TAG_LOG, () -> "Cancelled");
                    },
                    (() -> {/* Do nothing */}));
        }
    }

    /**
     * Play the requested item
     * @param player object used to play the video
     * @param itemLocation location of the item to play
     */
    private void playVideo(final ItemPlayer player, final ItemLocation itemLocation) {
        // A playback list built from this one location is moved to position 0 before it is handed
        // to the player, so play starts from this item.
        ItemLocationArrayPlayback itemLocationArrayPlayback = new ItemLocationArrayPlayback(itemLocation);
        itemLocationArrayPlayback.moveTo(itemLocationArrayPlayback.new Position(0));

        player.setPlayback(itemLocationArrayPlayback);

        Thread thread = new Thread() {
            @Override
            public void run() {
                // getActivity is evaluated on the worker thread when it runs, so it reflects the
                // fragment's state at that moment.
                player.play((Screen)getActivity());
            }
        };
        thread.start();
    }

    private void showItemUnplayableMessage() {
        DisplayManager dm = AndroidDisplayManager.from(getActivity());
        Localization l = AndroidLocalization.from(getActivity());
        Screen screen = (Screen)getActivity();
        dm.showMessage(
                screen,
                l.getLanguageWithSource("open_item_unplayable", getRefreshablePlugin().getTag()));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the listener here stops cast callbacks from reaching this fragment once its
        // views are gone.
        castController.removeCastListener(this);
    }

    @Override
    public void castItem(boolean isFamily, RefreshablePlugin plugin, ItemLocation currLocation) {
        // With a null location nothing is cast; the isFamily argument is not used.
        if(currLocation != null) {
            castController.castItem(plugin, currLocation.getTuple());
        }

    }
    @Override
    public void onRemoteMediaPlayerStatusUpdated() {

        // If our item is on the receiver, the button follows the player state; otherwise another
        // item or none is playing, so the button goes back to play.
        if (castController.isItemBeingCastedByUs(getArguments().getLong("item_id"), getRefreshablePlugin())) {
            updatePlayPauseState();
        } else {
            loadBtnPlayDrawable(mPlayDrawable);
        }
    }

    @Override
    public void onRemoteMediaPlayerMetadataUpdated() {
        // Metadata updates change the button only for our own item; for other items they are
        // ignored.
        if (castController.isItemBeingCastedByUs(getArguments().getLong("item_id"), getRefreshablePlugin())) {
            updatePlayPauseState();
        }

    }

    @Override
    public void onCastResult(boolean successful) {

        // Only a successful result moves the state to IS_CASTING; a failure leaves the state as it
        // was.
        if ((isCasting == NOT_CASTING || isCasting == CAST_IS_PAUSED) &&  successful) {
            isCasting = IS_CASTING;
        }

    }

    @Override
    public void onDisconnect() {
        // The ownership check runs before the state is reset; the state is NOT_CASTING after any
        // disconnect.
        if(castController.isItemBeingCastedByUs(getArguments().getLong("item_id"), getRefreshablePlugin())) {
            loadBtnPlayDrawable(mPlayDrawable);
            adjustControlsVisibility(true);
        }
        isCasting = NOT_CASTING;
    }

    /**
     * Maps the remote player state to the overlay: playing shows the pause icon, paused and idle
     * show play, buffering hides the button and shows the spinner, and any other value shows play.
     * isCasting is reset only when the idle reason equals the finished reason; idle for other
     * reasons keeps the state.
     */
    private void updatePlayPauseState() {
        if (btnPlay != null) {
            int playerState = castController.getPlayerState();
            if (playerState == -1) {
                // preserve current state
                return;
            }

            if (playerState == castController.getPlayerStatePlaying()) {
                loadBtnPlayDrawable(mPauseDrawable);
                adjustControlsVisibility(true);
            } else if (playerState == castController.getPlayerStatePaused()) {
                loadBtnPlayDrawable(mPlayDrawable);
                adjustControlsVisibility(true);
            } else if (playerState == castController.getPlayerStateIdle()) {
                loadBtnPlayDrawable(mPlayDrawable);
                adjustControlsVisibility(true);

                int idleReason = castController.getIdleStatus();
                if (idleReason == -1) {
                    // preserve current state
                    return;
                }
                if (idleReason ==  castController.getIdleReasonFinished()) {
                    // set the state to NOT CASTING only if the player ended his session
                    isCasting = NOT_CASTING;
                }
            } else if (playerState == castController.getPlayerStateBuffering()) {
                adjustControlsVisibility(false);
            } else {
                // player is unknown => reset to simple play
                loadBtnPlayDrawable(mPlayDrawable);
                adjustControlsVisibility(true);
            }
        }
    }

    private void loadBtnPlayDrawable(final Drawable drawable) {
        // The SDK level is read before posting; setBackgroundDrawable is used below JELLY_BEAN
        // because setBackground exists only from API 16.
        final int sdk = Build.VERSION.SDK_INT;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(sdk < Build.VERSION_CODES.JELLY_BEAN) {
                    btnPlay.setBackgroundDrawable(drawable);
                } else {
                    btnPlay.setBackground(drawable);
                }
            }
        });
    }

    private void adjustControlsVisibility(boolean visible) {
        // INVISIBLE keeps the button's layout space, and the spinner always takes the opposite
        // state: visible false hides the button and shows the spinner.
        final int vis = (visible) ? View.VISIBLE : View.INVISIBLE;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btnPlay.setVisibility(vis);
            }
        });

        setLoadingVisibility(!visible);
    }

    private void runOnUiThread(Runnable runnable) {
        Activity activity = getActivity();
        // Callbacks from the cast controller or from worker threads can come after the fragment is
        // detached; then the runnable is dropped and nothing changes.
        if (activity == null) {
            Log.debug(TAG_LOG, "unable to find activity, not running runnable");
            return;
        }
        activity.runOnUiThread(runnable);
    }

    private void setLoadingVisibility(final boolean value) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // GONE rather than INVISIBLE, so the hidden spinner takes no layout space.
                progressLoading.setVisibility(value ? View.VISIBLE : View.GONE);
            }
        });
    }


    @Override
    protected void displayOverlay(boolean show) {
        if (show) {
            // Hiding the overlay hides the play button and spinner together, whatever their own
            // visibility.
            overlay.setVisibility(View.VISIBLE);
        } else {
            overlay.setVisibility(View.GONE);
        }
    }

    @Override
    public SourceHolderFragmentController getSourceHolderFragmentController() {
        // Created lazily on first request and cached in the inherited field; later calls reuse the
        // same auto-cast controller for this plugin and item.
        if (sourceHolderFragmentController == null) {
            sourceHolderFragmentController = new AutoCastSourceHolderFragmentController(this,
                    getRefreshablePlugin(),
                    getItemId());
        }
        return sourceHolderFragmentController;
    }

    @Override
    protected boolean useSourceHolderFragmentNetworkProgress() {
        // Always answers true when the parent asks about network progress.
        return true;
    }

}
