package com.gallavio.android.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.activities.AndroidOpenTrackScreen;
import com.gallavio.android.controller.AndroidQueryResultProvider;
import com.gallavio.android.source.media.MediaAudioBecomeNoisyIntentReceiver;
import com.gallavio.android.source.media.music.EmbeddedMediaPlayer;
import com.gallavio.client.controller.BackgroundMusicPlayerServiceController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemLocation;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.controller.Playback;
import com.gallavio.client.controller.PlaybackModeChangeListener;
import com.gallavio.client.controller.QueryResultProvider;
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.platform.util.AndroidMediaUtils;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.jazz.androidsync.R;

import java.util.HashMap;

/**
 * Android implementation of an background service used to play music items.
 *
 */
public class BackgroundMusicPlayerService
extends Service
implements MediaPlayer.OnCompletionListener,
           PlaybackModeChangeListener {

    private static final String TAG_LOG = BackgroundMusicPlayerService.class.getSimpleName();

    private static final int NOTIFICATION_ID = 6987552;

    /**
     * Static, so the player outlives any single service instance. setUp creates it only once, and
     * later calls reuse it with its original controller and plugin, until stop() tears it down.
     */
    private static EmbeddedMediaPlayer embeddedPlayer = null;
    private PhoneStateListener phoneStateListener;

    private final IBinder binder = new LocalBinder();

    private MediaAudioBecomeNoisyIntentReceiver audioBecomingNoisyReceiver;

    private int previousState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * Shared by the audio focus listener and the call handler. Each sets it when it pauses
     * playback and clears it after resuming, so the last pause decides whether playback resumes.
     */
    private boolean wasPlaying = false;
    private boolean lastStateOfHeadset = false;
    private AudioManager audioManager;

    // Not null if the item came from one of the source browser
    private QueryResultProvider provider;

    /**
     * Guards stopPending. stop() sets the flag and calls stopService under this lock, and
     * onDestroy reads and clears it under the same lock, so teardown happens only for a destroy
     * that follows an explicit stop().
     */
    private static final Object stopLock = new Object();

    /**
     * True only between stop() and the following onDestroy. A destroy without it, for example
     * after the last unbind, leaves the static player, its playback and the notification
     * untouched.
     */
    private static boolean stopPending = false;


    /**
     * Class for clients to access.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with
     * IPC.
     */
    public class LocalBinder extends Binder {
        public BackgroundMusicPlayerService getBackgroundMusicPlayerService() {
            return BackgroundMusicPlayerService.this;
        }
    }

    private AudioManager.OnAudioFocusChangeListener focusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Audio focus change: " + focusChange);
            }
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                // Pause music
                wasPlaying = getStatus() == 2;
                pauseMusic();
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                // Pause music
                wasPlaying = getStatus() == 2;
                pauseMusic();
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                // Stop playback
                audioManager.abandonAudioFocus(focusChangeListener);
                pauseMusic();
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                // Resume playback
                if (wasPlaying) {
                    // Resume only if a transient loss paused the music; clearing the flag
                    // afterwards stops a later gain from restarting it.
                    playMusic();
                    wasPlaying = false;
                }
            }
        }
    };


    @Override
    public void onCreate() {
        super.onCreate();
        Log.trace(TAG_LOG, "onCreate");

        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

        //Register broadcast receiver for getting the alerts of headset plugin
        audioBecomingNoisyReceiver = new MediaAudioBecomeNoisyIntentReceiver();
        registerReceiver(audioBecomingNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // The same receiver instance is registered for both actions, so the single
        // unregisterReceiver in onDestroy removes both registrations.
        registerReceiver(audioBecomingNoisyReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        registerCallHandler();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        Log.trace(TAG_LOG, "onDestroy");
        unregisterReceiver(audioBecomingNoisyReceiver);
        unregisterCallHandler();

        unregisterAudioFocusChangeListener();

        // The player and the foreground notification are torn down only when stop() requested this
        // destroy. Otherwise another screen may still be using the shared player.
        synchronized(stopLock) {
            if (stopPending) {
                // Now that the service is really stopping we can stop and clean everything
                if(embeddedPlayer != null) {
                    embeddedPlayer.stopForGood();
                    embeddedPlayer = null;
                }
                stopForeground(true);
                hideNotification();
                stopPending = false;
            }
        }
    }
  
    @Override
    public IBinder onBind(Intent intent) {
        Log.trace(TAG_LOG, "onBind");
        return binder;
    }

    private void registerCallHandler() {
        phoneStateListener = new PhoneStateListener() {

            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "onCallStateChanged: ");
                }
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        if (Log.isLoggable(Log.TRACE)) {
                            Log.trace(TAG_LOG, "isIdle");
                        }
                        // Resume after a finished call only if the headset state is the same as at
                        // the last call-state change. This keeps music from suddenly coming out of
                        // the speaker when the headset was unplugged during the call.
                        if (previousState == TelephonyManager.CALL_STATE_OFFHOOK &&
                                lastStateOfHeadset == audioBecomingNoisyReceiver.isHeadsetConnected()) {
                            // Restore the playback
                            if (wasPlaying) {
                                playMusic();
                            }
                        }
                        // Ringing went straight to idle without going off-hook, so the call was
                        // rejected or missed.
                        if (previousState == TelephonyManager.CALL_STATE_RINGING) {
                            // The call was rejected, restart
                            if (wasPlaying) {
                                playMusic();
                            }
                        }
                        lastStateOfHeadset = audioBecomingNoisyReceiver.isHeadsetConnected();
                        previousState = state;
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                        if (Log.isLoggable(Log.TRACE)) {
                            Log.trace(TAG_LOG, "isRinging");
                        }

                        // In case of a ringing the music has to stop
                        if (getStatus() == 2) {
                            pauseMusic();
                            wasPlaying = true;
                        } else {
                            wasPlaying = false;
                        }
                        lastStateOfHeadset = audioBecomingNoisyReceiver.isHeadsetConnected();
                        previousState = state;
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        if (Log.isLoggable(Log.TRACE)) {
                            Log.trace(TAG_LOG, "isOffhook");
                        }
                        // In case of a call the music has to stop
                        if (getStatus() == 2) {
                            pauseMusic();
                            wasPlaying = true;
                        } else {
                            // After RINGING, playback was already paused, so the status is no
                            // longer 2. The wasPlaying value remembered while ringing is kept, so
                            // playback can resume when the answered call ends.
                            if (previousState != TelephonyManager.CALL_STATE_RINGING) {
                                wasPlaying = false;
                            }
                        }
                        lastStateOfHeadset = audioBecomingNoisyReceiver.isHeadsetConnected();
                        previousState = state;
                        break;

                    default:
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        };

        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // On devices with no telephony service, call-state handling is skipped.
        if (manager != null) {
            // Register the phoneStateListener
            manager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    private void unregisterCallHandler() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            // Unregister the listener
            manager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * Unregister the audiofocus listener
     */
    public void unregisterAudioFocusChangeListener() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Abandon audio focus");
        }
        // audioManager is null until onCreate has run.
        if(audioManager != null){
            audioManager.abandonAudioFocus(focusChangeListener);
        }        
    }
    
    /**
     * Sets the playback of the player. This method is made public as it is useful
     * from the UI thread when the user changed the playlist and we need to stop
     * and then replay with the new playback.
     * @param playback the new playback
     */
    public void setPlayback(Playback playback){
        // playback must not be null because its size is logged first. With no player yet, the
        // playback is ignored.
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Setting playback with " + playback.size() + " tracks");
        }
        //Set the new playback
        if(embeddedPlayer != null) {
            embeddedPlayer.setPlayback(playback);
        }
    }

    /**
     * Null when the item did not come from a source browser; it is only used to add an extra to
     * the notification intent.
     */
    public void setQueryResultProvider(QueryResultProvider provider) {
        this.provider = provider;
    }

    public void setUp(Controller controller, RefreshablePlugin plugin, Playback playback) {
        Log.trace(TAG_LOG, "setUp");
        if (embeddedPlayer == null) {
            embeddedPlayer = new EmbeddedMediaPlayer(controller, plugin, this);
        }
        setPlayback(playback);
    }

    public void prepareToPlayMusic(Controller controller, RefreshablePlugin plugin, Playback playback) {
        Log.trace(TAG_LOG, "prepareToPlayMusic");
        setUp(controller, plugin, playback);
        embeddedPlayer.prepareToPlay();
    }

    public boolean playMusic() {
        Log.trace(TAG_LOG, "playMusic");
        
        final Context context = this.getApplicationContext();

        // Every play attempt asks for focus again, including after a track completes or a call
        // ends. If focus is refused, playback is denied and false is returned.
        if(audioManager.requestAudioFocus(focusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
            if (Log.isLoggable(Log.TRACE)) {
                Log.debug(TAG_LOG, "Audiofocus granted, start playback");
            }
            if (embeddedPlayer != null && embeddedPlayer.getCurrentItem() != null
                    && embeddedPlayer.getCurrentItem() != ItemLocation.NO_ITEM_LOCATION) {
                AppInitializer appInitializer = AppInitializer.i(context);
                Controller controller = appInitializer.getController();

                //Report to monitor the play action
                if (controller != null) {
                    if (controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
                        reportToMonitor(controller);
                    }
                }

                // Playback is halted until the user answers. The PENDING mode and the registered
                // listener send the answer to onPlaybackModeChange, which restarts playback. Until
                // then playMusic returns false.
                if (isTrackPlaybackQuestionNeeded()) {
                    embeddedPlayer.prepareToPlay();
                    pauseMusic();

                    embeddedPlayer.getPlayback().setPlaybackMode(Playback.PlaybackMode.PENDING);
                    embeddedPlayer.getPlayback().setOnPlaybackModeChangeListener(this);
                    if (embeddedPlayer.getDisplayManager().isInForeground()) {
                        // 512 is the music source plugin id
                        embeddedPlayer.getDisplayManager().showScreen(Controller.ScreenID.TRACK_PLAYBACK_QUESTION_SCREEN_ID,
                                controller.getRefreshablePluginManager().getSourcePlugin(RefreshablePluginManager.MUSIC_ID));
                    } else {
                        showNotification(true);
                    }
                    return false;
                }

                Runnable actionToTakeIfUnableToPlay = new Runnable() {
                    @Override
                    public void run() {
                        // Nothing to do
                    }
                };
                // The notification is posted or removed before play starts, so it reflects the
                // current item even when the play attempt later fails.
                if (isItemPlayable()) {
                    showNotification();
                } else {
                    hideNotification();
                }
                if(embeddedPlayer.getCurrentItem().getFullItem().isRemoteOnly()) {
                    Log.trace(TAG_LOG, "current item is remote, need to refresh locations from server");
                    // The item is remote only, its locations are refreshed from
                    // server before actually trying to play it

                    // This is done in a new thread, so we return TRUE immediately
                    new Thread() {
                        public void run() {
                            embeddedPlayer.getCurrentItem().refreshLocationsFromServer();
                            embeddedPlayer.play(context, actionToTakeIfUnableToPlay);
                        }
                    }.start();
                    return true;
                } else {
                    return embeddedPlayer.play(context, actionToTakeIfUnableToPlay);
                }
            } else {
               Log.error(TAG_LOG, "No current item location within embedded player's playback");
               return false;
            }
        } else {
            if (Log.isLoggable(Log.TRACE)) {
                Log.debug(TAG_LOG, "Audiofocus not granted, deny playback");
            }
            return false;
        }
    }
    
    /**
     * Any failure while reporting is caught and logged, so monitoring can never stop playback. A
     * missing item or tuple skips the report without logging.
     */
    private void reportToMonitor(Controller controller) {
        try {
            String id = Controller.getInstance().getLocalization().getLanguage("monitor_tag_generic_actions_play");
            
            ItemLocation current = embeddedPlayer.getCurrentItem();
            if (current == null) {
                return;
            }                        
            Tuple t = current.getTuple();
            if (t == null) {
                return;
            }
            
            HashMap parameters = new HashMap<>();
            parameters.put(MonitorReporterUtils.Extra.ITEM.toString(), "music");
            parameters.put(MonitorReporterUtils.Extra.CLOUD.toString(), MonitorReporterUtils.getItemCloud(t));
            
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Monitor enabled: " + id + ", parameters: " + parameters.toString());
            }

            Controller.getInstance().getMonitor().sendEvent(id, parameters);

        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "error trying to report to monitor", e);
        }
    }
    
    /**
     * Ask the controller if a track playback question is needed for the item.
     * @return true if a playback question is needed
     */
    private boolean isTrackPlaybackQuestionNeeded(){
        return BackgroundMusicPlayerServiceController.isTrackPlaybackQuestionNeeded(embeddedPlayer.getPlayback(), embeddedPlayer.getCurrentItem());
    }

    /**
     * Creates and register a {@link Notification} that represents the
     * ongoing {@link Service}.
     */
    public void showNotification() {
        showNotification(false);
    }

    /**
     * Creates and register a {@link Notification} that represents the
     * ongoing {@link Service} with the possibility to show warnings.
     */
    public void showNotification(boolean raiseWarning) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.debug(TAG_LOG, "Show the notification");
        }

        // Requires a current item whose plugin is a SourcePlugin. If no tuple is found, the
        // foreground notification is left as it was.
        Long id = embeddedPlayer.getCurrentItem().getId();

        SourcePlugin plugin = (SourcePlugin) embeddedPlayer.getCurrentItem().getPlugin();

        Tuple tuple = MediaMetadataUtils.retrieveItemTuple(
                id, plugin.getMetadataTable());

        if (tuple != null) {
            Notification notification = getNotification(id, plugin, tuple, raiseWarning);
            // The fixed id means each call replaces the existing foreground notification rather
            // than adding a new one.
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    protected Notification getNotification(Long id, RefreshablePlugin plugin,
            Tuple tuple, boolean raiseWarning) {
        // Prepare intents to build fake backstack

        TaskStackBuilder taskStackBuilder = TaskStackBuilder.from(getApplicationContext());

        Intent mainMenuIntent = new Intent(getApplicationContext(), AndroidMainScreen.class);
        Intent openItemIntent = new Intent(getApplicationContext(), AndroidOpenTrackScreen.class);
        // Before Honeycomb (API 11) the main screen receives the item id and plugin id and opens
        // the track screen itself. From Honeycomb on, a synthetic back stack of main screen, then
        // track screen, is built so Back returns to the main screen.
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.HONEYCOMB) {
            Log.info(TAG_LOG, "found pre-honeycomb os, notification will use " +
                    "main screen to jump to single track screen");

            mainMenuIntent.putExtra("id", id);
            mainMenuIntent.putExtra("REFRESHABLE_PLUGIN_ID_PARAM", plugin.getId());
            mainMenuIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // While the notification is up, back must move to main screen
            taskStackBuilder.addNextIntent(mainMenuIntent);
        } else {
            Log.info(TAG_LOG, "found honeycomb os or later, notification will build " +
                    "fake backstack to include main screen and single track screen");
            openItemIntent = new Intent(getApplicationContext(), AndroidOpenTrackScreen.class);

            openItemIntent.putExtra("id", id);
            openItemIntent.putExtra("REFRESHABLE_PLUGIN_ID_PARAM", plugin.getId());
            if(provider != null) {
                // The provider field itself is repositioned on this item, so the next notification
                // starts from this position.
                provider = provider.atItemId(id);
                openItemIntent.putExtra("OPEN_ITEM_QUERY_RESULT_PROVIDER_PARAM", ((AndroidQueryResultProvider)provider));
            }
            openItemIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);

            taskStackBuilder.addNextIntent(mainMenuIntent);
            taskStackBuilder.addNextIntent(openItemIntent);
        }

        String title = getSongTitle(tuple);
        String message = getTrackDetails(tuple);

        Bitmap bm = ((AndroidMediaUtils)PlatformFactory.createMediaUtils()).getAudioCover(embeddedPlayer.getCurrentItem().getFullItem().getLocalPath());
        int icon = raiseWarning ? R.drawable.notification_warning : R.drawable.opentrack_notification;

        // FLAG_CANCEL_CURRENT with the same request code 0 replaces the earlier pending intent, so
        // the notification never opens a previous track's extras.
        return buildNotificationWithNotificationBuilder(title, message, icon, bm,
                taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT));
    }

    protected Notification buildNotificationWithNotificationBuilder(String title, String message,
            int icon, Bitmap bm, PendingIntent pi) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
        .setSmallIcon(icon);

        // Without a title the details line becomes the title and no content text is set.
        if (title != null) {
            builder.setContentTitle(title).setContentText(message);
        } else {
            builder.setContentTitle(message);
        }

        if (bm != null) {
            builder.setLargeIcon(bm);
        }               

        // Ongoing, so the user cannot swipe it away while the service is in the foreground.
        builder.setOngoing(true);
        builder.setContentIntent(pi);
        builder.setTicker(title);

        return builder.build();
    }

    /**
     *
     * returns the string to be displayed in notification panels for showing the title of the current song(media item)
     * It uses title parsed from id3tags, but if that's not available reverts to item name
     */
    protected String getSongTitle(Tuple tuple) {
        // getColIndexOrThrow throws if the tuple has no such column. An empty or missing
        // trackTitle falls back to the file name without its extension, e.g. "song.mp3" gives
        // "song".
        String title = tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow("trackTitle"));
        return StringUtil.isNullOrEmpty(title) ? StringUtil.removeExtensionFromFilename( tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow("name"))) : title;
    }

    /**
     *
     * returns the string containing artist name and album name, parsed from id3tags, to be used in notification panels for the current song(media item)
     */
    private String getTrackDetails(Tuple tuple) {
        String artist = tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow("trackArtist"));
        if(artist == null) {
            artist = "";
        }

        String album = tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow("trackAlbum"));
        if(album == null) {
            album = "";
        }

        // Examples: artist "Foo", album "Bar" gives "Foo (Bar)"; no artist gives "(Bar)"; neither
        // gives "". An album of only blanks is not wrapped and trims to "".
        if(album.trim().length() > 0) {
            album = "(" + album + ")";
        }

        return artist.trim().length() > 0 ? artist.trim() + " " + album.trim() : album.trim();
    }

    /**
     * Hide the {@link Notification} that represents the ongoing
     * {@link Service}.
     */
    public void hideNotification() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.debug(TAG_LOG, "Hide the notification");
        }
        // Removes the notification and the foreground state; the service itself keeps running.
        stopForeground(true);
    }

    /**
     * Pause the music
     */
    public boolean pauseMusic() {
        Log.trace(TAG_LOG, "pauseMusic");
        // The notification is hidden even when there is no player to pause.
        hideNotification();
        if (embeddedPlayer != null) {
            return embeddedPlayer.pause();
        } else {
            return false;
        }
    }

    /**
     * Checks if this item is available to be played locally.
     * If the item is marked as remote-only, then the check is about
     * network connectivity.
     * @return true if the current item can be played
     */
    public boolean isItemPlayable(){
        if (Log.isLoggable(Log.TRACE)) {
            Log.debug(TAG_LOG, "Checking if the item is avaiable to play." +
                    "The critical aspect is the working network for remote items playback");
        }
        boolean toReturn = false;
        if (embeddedPlayer != null) {
            // Remote-only items count as playable only while the network is connected at the
            // moment of this check.
            if (embeddedPlayer.getCurrentItem().getFullItem().isRemoteOnly()){

                if(PlatformFactory.createNetworkStatus().isConnected()){
                    //This is a remote item, so the item is possible to be played only if the network is available
                    if (Log.isLoggable(Log.TRACE)) {
                        Log.debug(TAG_LOG, "Playable from remote");
                    }
                    toReturn = true;
                } else {
                    if (Log.isLoggable(Log.TRACE)) {
                        Log.debug(TAG_LOG, "Not playable from remote");
                    }
                    toReturn = false;
                }
            } else{
                if (Log.isLoggable(Log.TRACE)) {
                    Log.debug(TAG_LOG, "Playable from local");
                }
                toReturn = true;
            }

        } else {
           if (Log.isLoggable(Log.TRACE)) {
               Log.debug(TAG_LOG, "Not Playable at all");
           }
           toReturn = false;
        }
        return toReturn;
    }

    /**
     * Get the embedded player status
     */
    public int getStatus() {
        // -2 is returned only when no player has been created yet.
        if (embeddedPlayer == null) {
            return -2;
        } else {
            return embeddedPlayer.getStatus();
        }
    }

    public void onCompletion(MediaPlayer mp) {
        Log.trace(TAG_LOG, "onCompletion");
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Embedded player status before moving to next track = " + embeddedPlayer.getStatus());
        }
        // Advances first, so the playMusic below requests focus again and may ask the playback
        // question again for the new track.
        embeddedPlayer.next();
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Embedded player status after moving to next track = " + embeddedPlayer.getStatus());
        }
        playMusic();
    }

    /**
     * Changed the current playback position. If position is null the
     * new position is kept flagged as a pending position to be set when
     * the player is ready.
     * The position are only provided after a drag and drop of the 
     * seekbar so on every seek operation the isPlayRequested aspect
     * is checked to know if the seek has to end up with starting the playback
     * or not.
     */
    public void seekMusic(Playback.Position position) {
        if (embeddedPlayer != null) {
            if (position != null) {
                embeddedPlayer.seek(position, 0);
            }
            // A null position never plays, it only pauses. A seek resumes playback only if play
            // was requested before the seek.
            if (position != null && embeddedPlayer.isPlayRequested()) {
                playMusic();
            } else {
                pauseMusic();
            }
        }        
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.trace(TAG_LOG, "onUnbind");
        return super.onUnbind(intent);
    }

    public void onPlaybackModeChange(Playback playback) {
        Log.trace(TAG_LOG, "onPlaybackModeChange start");
        // Only these two modes are accepted as an answer. The listener is removed first so later
        // mode changes do not start playback again. PENDING and other modes are ignored here.
        if (playback.getPlaybackMode() == Playback.PlaybackMode.LOCAL_AND_REMOTE ||
            playback.getPlaybackMode() == Playback.PlaybackMode.LOCAL_ONLY)
        {
            Log.trace(TAG_LOG, "onPlaybackModeChange changed with a valid answer, stopping listening to it");
            embeddedPlayer.getPlayback().setOnPlaybackModeChangeListener(null);

            // When every item must be skipped nothing is played and the player stays paused.
            if (!embeddedPlayer.isAllToBeSkipped()) {
                Log.trace(TAG_LOG, "onPlaybackModeChange we have something in the playback that we can play");
                if (embeddedPlayer.isToBeSkipped(embeddedPlayer.getCurrentItem())) {
                    Log.trace(TAG_LOG, "onPlaybackModeChange we need to skip current item, calling next");
                    embeddedPlayer.next();
                }
                Log.trace(TAG_LOG, "onPlaybackModeChange playing music");
                playMusic();
            }
        } else if(playback.getPlaybackMode() == Playback.PlaybackMode.UNDEFINED){
            pauseMusic();
        }
    }

    public ItemPlayer getEmbeddedPlayer() {
        return embeddedPlayer;
    }
    
    /**
     * Replay the player
     */
    public void replay() {
        if(embeddedPlayer != null){
            embeddedPlayer.replay();
        }
    }

    /**
     * Stops the player and the media player service.
     */
    public static void stop(Context context) {
        Log.trace(TAG_LOG, "stop");

        // Static so callers can stop the service without binding to it. The flag is set before
        // stopService so onDestroy, which takes the same lock, sees it.
        synchronized(stopLock) {
            // We need to remove the foreground notification and cleanup things
            // later, when the service is really stopped. At this point the service
            // might still be used from other activities.
            // This flag will be checked in onDestroy
            stopPending = true;
            context.stopService(new Intent(context, BackgroundMusicPlayerService.class));
        }
    }

}
