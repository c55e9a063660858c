package com.gallavio.android.source.media.music;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;

import com.gallavio.android.controller.AndroidItemPlayer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.IOException;

/**
 * Wraps one native MediaPlayer in mPlayer. The instance is replaced rather than reused when the
 * track changes or a call throws IllegalStateException. Callbacks from older instances are ignored
 * by comparing them against mPlayer.
 */
public class EmbeddedMediaPlayer extends AndroidItemPlayer implements MediaPlayer.OnCompletionListener,
                                                                MediaPlayer.OnErrorListener,
                                                                MediaPlayer.OnPreparedListener {

    private static final String TAG_LOG = "EmbeddedMediaPlayer";

    private MediaPlayer.OnCompletionListener onCompletionListener;
    private MediaPlayer mPlayer;
    private PlayingItemInfo playingItemInfo;

    private final static boolean TREAT_NATIVE_ERRORS_AS_TRACK_COMPLETION = false;


    public EmbeddedMediaPlayer(Controller controller, RefreshablePlugin refreshablePlugin, MediaPlayer.OnCompletionListener onCompletionListener) {
        super(controller, refreshablePlugin, -2);

        this.onCompletionListener = onCompletionListener;

        // Completion callbacks of native players go to the listener passed in here, not to this
        // class's onCompletion.
        mPlayer = getNewPlayer();

    }

    @Override
    protected boolean play(String urlOrPath, String mediaType, Context context, Runnable completionHandler, boolean encodeLastSegment, Tuple item) {

        // Returns false without touching the player or the stored item.
        if (context == null || urlOrPath == null) {
            Log.error(TAG_LOG, "No context, or null urlOrPath, unable to play");
            return false;
        }

        // If it's the same track that was playing before, then play it from the paused
        // position
        if (playingItemInfo != null && playingItemInfo.isTheSameItem(item)) {
            Log.debug(TAG_LOG, "It's still the same track as before");

            try {
                if (mPlayer.isPlaying()) {
                    Log.debug(TAG_LOG, "The native player is playing, nothing to do");
                    // The native media player is already there, correctly playing from the
                    // right position
                    setStatus(2);
                    return true;
                } else {

                    if (Log.isLoggable(Log.INFO)) {
                        Log.info(TAG_LOG, "Resuming play from position " + mPlayer.getCurrentPosition());
                        Log.info(TAG_LOG, "Position requested: " + getPlayback().getPosition());
                    }

                    if (mPlayer.getCurrentPosition() == getPlayback().getPosition().getMilliseconds()) {
                        // Paused at position 0 with the stored position also 0: start from the
                        // beginning. A player still preparing throws and is recreated below.
                        if (mPlayer.getCurrentPosition() == 0) {
                            Log.debug(TAG_LOG, "Starting from the beginning");
                            mPlayer.start();
                            setStatus(2);
                            return true;
                        } else {
                            // Just resume the track
                            mPlayer.start();
                            setStatus(2);
                            return true;
                        }
                    } else {
                        // Resume the track from that position
                        mPlayer.seekTo(getPlayback().getPosition().getMilliseconds().intValue());
                        mPlayer.start();
                        setStatus(2);
                        return true;
                    }
                }
            } catch (IllegalStateException ex) {
                Log.error(TAG_LOG, "The native player was broken and it is not ready to play yet", ex);
            }

            // If that didn't work, then reset and recreate the player
            resetAndRelease(mPlayer);
            mPlayer = getNewPlayer();
        } else {

            // The first play uses the player built in the constructor; later track changes replace
            // it.
            if (playingItemInfo != null) {
                Log.debug(TAG_LOG, "Stopping play of the previous track");
                resetAndRelease(mPlayer);

                // Recreate the player to get a clean one for the new track
                mPlayer = getNewPlayer();
            }
            playingItemInfo = new PlayingItemInfo(item);
        }

        boolean useEncodedUrl = encodeLastSegment;
        // Only the part after the last '/' is percent-encoded: "/music/my song.mp3" becomes
        // "/music/my%20song.mp3". With no '/', the whole string is encoded.
        if (useEncodedUrl) {
            String stringToEncode = urlOrPath.substring(urlOrPath.lastIndexOf("/") + 1);
            String encodedString = Uri.encode(stringToEncode);
            String sourceString = urlOrPath.substring(0, urlOrPath.lastIndexOf("/") + 1);
            urlOrPath = (sourceString + encodedString);
        }

        Uri u = preparePlay(urlOrPath, mediaType, context);

        try {
            Log.debug(TAG_LOG, "Picking the track");
            try {
                // This throws IllegalStateException on an instance already released, for example
                // after stopForGood or onError. The retry on a new instance covers those paths.
                mPlayer.setDataSource(context, u);

            } catch (IllegalStateException ex) {
                Log.error(TAG_LOG, "Cannot set data source, trying to stop and recreate the media player", ex);
                resetAndRelease(mPlayer);
                mPlayer = getNewPlayer();
                // This time it has to work
                mPlayer.setDataSource(context, u);
            }
            Log.debug(TAG_LOG, "Preparing the player");
            // Setting the preparing status until the player is ready to start
            // playing
            setStatus(1);
            // true means preparation has started. Playback itself starts in onPrepared.
            mPlayer.prepareAsync();
            return true;
        } catch (IOException ex) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "I/O error while playing file: " + ex.getMessage());
            }
            // Reset the last status to indicate that there is no song being played
            playingItemInfo = null;
            setStatus(0);
            // Only the I/O error path runs the completion handler; the other failures just return
            // false.
            if (completionHandler != null) {
                // Notify that there is an error on the track, so that the iterator can decide to
                // keep playing the next track (or to stop the listening of the playlist)
                completionHandler.run();
            }
            return false;
        } catch (IllegalStateException ex) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Illegal state exception from player " + ex.getMessage());
            }
            // Reset the last status to indicate that there is no song being played
            playingItemInfo = null;
            setStatus(0);
            return false;
        } catch (IllegalArgumentException ex) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Illegal argument exception from player " + ex.toString());
            }
            // Reset the last status to indicate that there is no song being played
            playingItemInfo = null;
            setStatus(0);
            return false;
        }
    }

    private static void resetAndRelease(MediaPlayer player) {
        Log.trace(TAG_LOG, "resetAndRelease");

        try {
            Log.debug(TAG_LOG, "Resetting the native player");
            // reset is called only while looping or playing. release is always attempted.
            if (player.isLooping() || player.isPlaying()) {
                player.reset();
            }
        } catch (IllegalStateException ex) {
            Log.error(TAG_LOG, "Unable to reset player", ex);
        }
        try {
            Log.debug(TAG_LOG, "Releasing the native player");
            player.release();
        } catch (IllegalStateException ex) {
            Log.error(TAG_LOG, "Unable to release player", ex);
        } finally {
            // Listeners are cleared even when release threw, so this instance delivers no more
            // callbacks. The caller's reference is left unchanged.
            Log.debug(TAG_LOG, "Nullifying all listeners of the native player");
            player.setOnPreparedListener(null);
            player.setOnCompletionListener(null);
            player.setOnErrorListener(null);
            player.setOnBufferingUpdateListener(null);
            player.setOnVideoSizeChangedListener(null);
        }
    }

    @Override
    public boolean pause() {
        boolean res = true;
        try {
            try {
                if (mPlayer.isPlaying()) {
                    Log.debug(TAG_LOG, "Pausing play");
                    mPlayer.pause();
                    Integer audioTrackIndex = getPlayback().getPosition().getTrack();
                    // The current position is stored at the same track index. If moveTo rejects
                    // it, the pause still counts as successful.
                    if (getPlayback().size() > 0) {
                        try {
                            getPlayback().moveTo(getPlayback().new Position(audioTrackIndex, (long) mPlayer.getCurrentPosition()));
                        } catch (IllegalArgumentException ex) {
                            Log.error(TAG_LOG, "Error while trying to pause the track", ex);
                        }
                    }
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Playback position set to " + getPlayback().getPosition());
                    }
                    // The paused player state is not cleared, since in this way it is possible to
                    // check if it is possible to resume the same track simply resuming the player,
                    // in the case that the native player has not been released in the while
                    setFirst(true);
                } else {
                    Log.debug(TAG_LOG, "Native media player is already in pause");
                    res = false;
                }
                return res;
            } catch (IllegalStateException e) {
                res = false;
                Log.error(TAG_LOG, "Native media player in dirty status", e);
                resetAndRelease(mPlayer);
                return res;
            }
        } finally {
            // On every path, a status of 0 is kept and any other status becomes -2.
            if (getStatus() == 0) {
                setStatus(0);
            } else {
                setStatus(-2);
            }
        }
    }

    @Override
    public int getCurrentTrackPositionMilliseconds() {
        return mPlayer.getCurrentPosition();
    }

    @Override
    public int getCurrentTrackDuration() {
        return mPlayer.getDuration();
    }

    @Override
    public void seekTo(int millis) {
        mPlayer.seekTo(millis);
        Integer audioTrackIndex = getPlayback().getPosition().getTrack();
        // The stored position is what the player reports after the seek, not the requested millis.
        long position = mPlayer.getCurrentPosition();
        getPlayback().moveTo(getPlayback().new Position(audioTrackIndex, position));
    }

    public boolean stopForGood() {
        Log.trace(TAG_LOG, "stopForGood");
        try {
            Log.debug(TAG_LOG, "Stopping player " + mPlayer + " @ " + mPlayer.getCurrentPosition());
            // If stop throws, release is skipped and false is returned. Either way the item is
            // cleared, so the next play of it starts over.
            mPlayer.stop();
            resetAndRelease(mPlayer);
        } catch (IllegalStateException e) {
            // The media player is in a state where it cannot be stopped.
            // Still the internal state must be considered stopped.
            return false;
        } finally {
            // Clean the internal state
            playingItemInfo = null;
            setStatus(-2);
        }
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer == mPlayer) {
            Log.debug(TAG_LOG, "Completion of track by native media player");
            resetAndRelease(mediaPlayer);
        } else {
            // This is one of the old instance that was reset and so we have to discard the
            // completion event
            Log.debug(TAG_LOG, "Completion of track by another instance of the native media player");
        }
    }

    private MediaPlayer getNewPlayer() {
        Log.debug(TAG_LOG, "Recreating player");
        MediaPlayer player = new MediaPlayer();
        Log.debug(TAG_LOG, "setting completion listener");
        // Audio attributes are used only above API 21; API 21 and below use the stream type.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build();
            player.setAudioAttributes(audioAttributes);
        } else {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(onCompletionListener);
        player.setOnErrorListener(this);
        return player;
    }

    /**
     * Handles an error of the native media player by resetting and releasing it.
     *
     * @param mp MediaPlayer
     * @param what int
     * @param extra int
     * @return true, since the error is always handled
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        Log.error(TAG_LOG, "Error " + what + ", " + extra + " in native media player, resetting it!");
        setStatus(0);
        // Releases the instance that reported the error, which may be an old one. Returning true
        // tells MediaPlayer the error was handled, so its completion listener is not called.
        resetAndRelease(mp);
        return true;
    }

    /**
     * "onPrepared" is called when the MediaPlayer is ready to start playing. This plays the
     * file that was previously prepared.
     *
     * @param mediaPlayer the MediaPlayer that is now ready to play
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        Log.trace(TAG_LOG, "onPrepared");
        // Starts only if play is still requested and the prepared instance is the current one. A
        // late prepare from a replaced player is ignored.
        if (isPlayRequested()) {
            if (mediaPlayer == mPlayer) {
                // Setting start status before starting the player
                setStatus(1);
                mPlayer.start();
                // Setting execution status after the player has been started
                // and is actually playing
                setStatus(2);
            } else {
                Log.debug(TAG_LOG, "Native media player in use has changed");
            }
        } else {
            Log.info(TAG_LOG,"Playback was aborted during preparation");
            // The play request has been canceled, therefore we don't start the player
        }
    }

    // Rewind the track to start playing from the beginning
    @Override
    public void replay() {
        if (mPlayer != null) {
            // Only rewinds. Playback is not started and the status is not changed.
            mPlayer.seekTo(0);
        }
    }

    // Release the playback
    @Override
    public void release() {
        if (playback != null) {
            playback.release();
        }
    }

    private static class PlayingItemInfo {

        public Tuple item;

        public PlayingItemInfo(Tuple item) {
            this.item = item;
        }

        public boolean isTheSameItem(Tuple item) {
            // A null tuple on either side never matches. For name, size and etag, two missing
            // values count as equal, but one missing value does not.
            if (this.item == null ||
                    item == null) {
                return false;
            } else {
                boolean sameItem = haveSameName(this.item, item) &&
                        haveSameSize(this.item, item) &&
                        haveSameEtag(this.item, item);

                return sameItem;
            }
        }

        public boolean haveSameName(Tuple item1, Tuple item2) {
            String name1 = getItemName(item1);
            String name2 = getItemName(item2);

            // If both names are not null, we compare them
            if (name1 != null && name2 != null) {
                return name1.equals(name2);
            } else {
                return name1 == null && name2 == null;
            }
        }

        public boolean haveSameEtag(Tuple item1, Tuple item2) {
            if (item1 == null ||
                    item2 == null) {
                return false;
            } else {
                String etag1 = getItemEtag(item1);
                String etag2 = getItemEtag(item2);

                // If both etags are not null, we compare them
                if (etag1 != null && etag2 != null) {
                    return etag1.equals(etag2);
                } else {
                    // The items have the same etag if both etags are
                    // null. Otherwise they are different
                    return etag1 == null && etag2 == null;
                }
            }
        }

        public boolean haveSameSize(Tuple item1, Tuple item2) {
            if (item1 == null ||
                    item2 == null) {
                return false;
            } else {
                Long size1 = getItemSize(item1);
                Long size2 = getItemSize(item2);

                // If both sizes are not null, we compare them
                if (size1 != null && size2 != null) {
                    return size1.equals(size2);
                } else {
                    // The items have the same size if both sizes are
                    // null. Otherwise they are different
                    return size1 == null && size2 == null;
                }
            }
        }

        public String getItemName(Tuple item) {
            // getColIndexOrThrow throws if the tuple has no such column.
            return item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("name"));
        }

        public Long getItemSize(Tuple item) {
            return item.getLongFieldOrNullIfUndefined(item.getColIndexOrThrow("size"));
        }

        public String getItemEtag(Tuple item) {
            return item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("item_etag"));
        }
    }
}
