package com.gallavio.client.controller;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;

/**
 * Plays the items of a playback one at a time. The status is one of: -2 stopped (or paused),
 * 0 no item being played (an error ended it), 1 preparing, 2 playing; -1 is only sent, when the
 * player moves to another item. Every change of status is
 * sent on the bus, so the screens of the plugin can refresh their play controls.
 */
public abstract class ItemPlayer {

    private static final String TAG_LOG = ItemPlayer.class.getSimpleName();

    protected final RefreshablePlugin refreshablePlugin;
    protected Playback playback;

    private int status;
    private boolean playRequested = false;
    private boolean first = true;
    private Screen attachedScreen;

    protected ItemPlayer(RefreshablePlugin refreshablePlugin, int status) {
        this.refreshablePlugin = refreshablePlugin;
        this.status = status;
    }

    /**
     * Plays the current item of the playback, for the given screen.
     *
     * @return true if the play started
     */
    public abstract boolean play(Screen screen);

    public RefreshablePlugin getRefreshablePlugin() {
        return refreshablePlugin;
    }

    public Playback getPlayback() {
        return playback;
    }

    public void setPlayback(Playback playback) {
        this.playback = playback;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Sets the status and tells the bus when it changed.
     */
    public void setStatus(int status) {
        boolean changed = this.status != status;
        this.status = status;
        if (status == 1 || status == 2) {
            playRequested = true;
        } else if (status == -2) {
            // A pause or stop cancels the play asked: an item still preparing does not start
            playRequested = false;
        }
        if (changed) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Player status changed to " + status);
            }
            Bus.getInstance().sendMessage(new ItemPlayerStatusChangeMessage(refreshablePlugin, status));
        }
    }

    /**
     * The item at the current position of the playback.
     */
    public ItemLocation getCurrentItem() {
        if (playback == null) {
            return ItemLocation.NO_ITEM_LOCATION;
        }
        return playback.getCurrentItemLocation();
    }

    /**
     * True from the moment a play is asked until a pause or stop.
     */
    public boolean isPlayRequested() {
        return playRequested;
    }

    protected void setPlayRequested(boolean playRequested) {
        this.playRequested = playRequested;
    }

    /**
     * A play is asked: the item being prepared starts as soon as it is ready.
     */
    public void prepareToPlay() {
        playRequested = true;
    }

    /**
     * With only local items to play (the user's answer for the items on the server), the items
     * that are only on the server are skipped.
     */
    public boolean isToBeSkipped(ItemLocation item) {
        return playback != null && playback.getPlaybackMode() == Playback.PlaybackMode.LOCAL_ONLY
                && item != null && item != ItemLocation.NO_ITEM_LOCATION && item.getFullItem().isRemoteOnly();
    }

    /**
     * True when only local items are to be played and the playback has none.
     */
    public boolean isAllToBeSkipped() {
        return playback != null && playback.getPlaybackMode() == Playback.PlaybackMode.LOCAL_ONLY
                && !playback.hasAtLeastOneLocalItem();
    }

    /**
     * Whether the next play starts the item from its stored position.
     */
    public boolean isFirst() {
        return first;
    }

    public void setFirst(boolean first) {
        this.first = first;
    }

    /**
     * Pauses the item being played.
     *
     * @return true if it was playing
     */
    public boolean pause() {
        boolean wasPlaying = status == 1 || status == 2;
        playRequested = false;
        setStatus(-2);
        return wasPlaying;
    }

    public void next() {
        if (playback == null || playback.size() == 0) {
            return;
        }
        Playback.Position position = playback.getPosition().getNext();
        while (isToBeSkipped(position)) {
            position = position.getNext();
        }
        moveAndPlay(position);
    }

    public void previous() {
        if (playback == null || playback.size() == 0) {
            return;
        }
        Playback.Position position = playback.getPosition().getPrevious();
        while (isToBeSkipped(position)) {
            position = position.getPrevious();
        }
        moveAndPlay(position);
    }

    private boolean isToBeSkipped(Playback.Position position) {
        return !position.isUnknown() && playback.getPlaybackMode() == Playback.PlaybackMode.LOCAL_ONLY
                && !isAllToBeSkipped() && isToBeSkipped(playback.getItemAt(position));
    }

    /**
     * Moves to the item at the given index of the playback.
     */
    public void moveTo(int index) {
        if (playback == null || index < 0 || index >= playback.size()) {
            return;
        }
        moveAndPlay(playback.new Position(index));
    }

    /**
     * The item that was playing is stopped; the new one plays if a play was asked.
     */
    private void moveAndPlay(Playback.Position position) {
        boolean wasRequested = isPlayRequested();
        if (getStatus() == 1 || getStatus() == 2) {
            pause();
        }
        playback.moveTo(position);
        setFirst(true);
        // Status -1 tells the screens to show the item the player moved to.
        Bus.getInstance().sendMessage(new ItemPlayerStatusChangeMessage(refreshablePlugin, -1,
                position.getTrack() != null ? position.getTrack() : 0));
        if (wasRequested) {
            play(attachedScreen);
        }
    }

    /**
     * Starts the current item again from its beginning.
     */
    public void replay() {
        if (playback != null && playback.size() > 0) {
            playback.moveTo(playback.new Position(playback.getPosition().getTrack(), 0L));
        }
    }

    public int getCurrentTrackPositionMilliseconds() {
        if (playback == null || playback.getCurrentPositionWithinItem() == null) {
            return 0;
        }
        return playback.getCurrentPositionWithinItem().intValue();
    }

    public int getCurrentTrackDuration() {
        return 0;
    }

    public void seekTo(int millis) {
        if (playback != null && playback.size() > 0) {
            playback.moveTo(playback.new Position(playback.getPosition().getTrack(), (long) millis));
        }
    }

    /**
     * Moves to a position of the playback (an item and a time in it), plus offsetMillis. Within
     * the item being played the player jumps there; another item starts there when played.
     */
    public void seek(Playback.Position position, int offsetMillis) {
        long millis = (position.getMilliseconds() != null ? position.getMilliseconds() : 0L) + offsetMillis;
        if (status == 2 && position.getTrack().equals(playback.getPosition().getTrack())) {
            seekTo((int) millis);
        } else {
            playback.moveTo(playback.new Position(position.getTrack(), millis));
        }
    }

    /**
     * The screen showing the player: it gets the play control of the current status.
     */
    public void attach(Screen screen) {
        this.attachedScreen = screen;
        Bus.getInstance().sendMessage(new ItemPlayerStatusChangeMessage(refreshablePlugin, getStatus()));
    }

    /**
     * The screen is going away; the player no longer plays for it.
     */
    public void quit(Screen screen) {
        if (attachedScreen == screen) {
            attachedScreen = null;
        }
    }

    protected Screen getAttachedScreen() {
        return attachedScreen;
    }

    public void release() {
        if (playback != null) {
            playback.release();
        }
    }

    /**
     * Sent when the status of a player changes.
     */
    public static class ItemPlayerStatusChangeMessage extends BusMessage {

        private final RefreshablePlugin refreshablePlugin;
        private final int status;
        private final int direction;

        public ItemPlayerStatusChangeMessage(RefreshablePlugin refreshablePlugin, int status) {
            this(refreshablePlugin, status, 0);
        }

        /**
         * @param direction with status -1, the track of the playback the player moved to
         */
        public ItemPlayerStatusChangeMessage(RefreshablePlugin refreshablePlugin, int status, int direction) {
            this.refreshablePlugin = refreshablePlugin;
            this.status = status;
            this.direction = direction;
        }

        public int getDirection() {
            return direction;
        }

        public RefreshablePlugin getRefreshablePlugin() {
            return refreshablePlugin;
        }

        public int getStatus() {
            return status;
        }

        @Override
        public String toString() {
            return "ItemPlayerStatusChangeMessage[status=" + status + ", direction=" + direction + "]";
        }
    }

    /**
     * Sent when the player was given a new playback.
     */
    public class ItemPlayerPlaybackChanged extends BusMessage {

        private final Playback newPlayback;

        public ItemPlayerPlaybackChanged(Playback newPlayback) {
            this.newPlayback = newPlayback;
        }

        public Playback getPlayback() {
            return newPlayback;
        }

        public ItemPlayer getItemPlayer() {
            return ItemPlayer.this;
        }
    }
}
