package com.gallavio.client.controller;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.MetadataMultipleOperationsBusMessage;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.storage.Table;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusMessage;

/**
 * Contract for managing the playback of items inside a list.
 * Playback manages all the user actions that modify the position on the
 * list.
 */
public abstract class Playback {
    
    private static final String TAG_LOG = Playback.class.getSimpleName();
    /**
     * This is a per-instance field, since Position is an inner class. Its track is null, which is
     * what isUnknown() tests for.
     */
    public final Position UNKNOWN_POSITION = new UnknownPosition();
    /**
     * The initial position has a null track, so it counts as unknown.
     */
    protected Position position = new Position(null, null);
    protected PlaybackMode playbackMode = PlaybackMode.UNDEFINED;
    private ItemLocation itemLocation;
    protected PlaybackModeChangeListener playbackChangeListener;
    
    protected Playback() {
    }

    /**
     * Retrieves the ItemLocation to the item at the current position
     * @return the ItemLocation
     */
    public ItemLocation getCurrentItemLocation() {
        //Retrieve the cached itemLocation only if it has the same Id of the ItemLocation
        //at the current position
        if ((itemLocation != null) && itemLocation.getId().equals(getItemAt(position).getId()) &&
                (itemLocation.getPlugin() == getItemAt(position).getPlugin()))
            return itemLocation;
        
    	// This is an identity check. Another Position with a null track does not match here.
    	if(position == UNKNOWN_POSITION)
    	{
    		return ItemLocation.NO_ITEM_LOCATION;
    	}
    	
        if(this.size() == 0)
        {
        	return ItemLocation.NO_ITEM_LOCATION;
        }

        // An out-of-range track is reset to the first item, and the millisecond offset drops to 0.
        if(position.getTrack() >= this.size())
        {
			position = new Position(0);
        }
       // Cached, so the next call can return it without a new lookup if the id and plugin still
       // match.
       itemLocation = getItemAt(position);
        return itemLocation;
    }

     /**
     * Register an object that acts as a listener to change in the playback mode.
     * 
     * @param listener to notify
     */
    public void setOnPlaybackModeChangeListener(PlaybackModeChangeListener listener) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "setting playbackmodechangelistener to " + listener);
        }
        this.playbackChangeListener = listener;
    }

    /**
     * Retrieves the playback mode relative to the track currently played
     * (if any).
     * 
     * @return the playback mode
     */
    public PlaybackMode getPlaybackMode() {
        return this.playbackMode;
    }

    /**
     * Sets the playback mode relative to the track currently played
     * (if any).
     * 
     * @param playbackMode the playback mode
     */
    public void setPlaybackMode(PlaybackMode playbackMode) {
        // The mode is stored before notifying, so the listener reads the new value. The listener
        // is notified even when the mode is unchanged.
        this.playbackMode = playbackMode;
        if (playbackChangeListener != null) {
            playbackChangeListener.onPlaybackModeChange(this);
        }
    }

    /**
     * Gets the time index of the playback in the Position currently
     * playing, as expressed in millisecond
     */
    public Long getCurrentPositionWithinItem() {
        return position.getMilliseconds();
   }

    /**
     * Obtains the current position inside the playback as defined by the
     * {@link Position} contract.
     * 
     * @return the current position
     */
    public Position getPosition() {
        return position;
    }

    /* moves to a new position in the playback. */
    public void moveTo(Position posToMove) {
        // Only the upper bound is checked. A position with a null track, such as UNKNOWN_POSITION,
        // throws NullPointerException when its track is unboxed.
        if (posToMove.getTrack() >= this.size()) {
            throw new IllegalArgumentException("Invalid position: " + posToMove 
                + " script size is " + this.size());
        } else {
            position = posToMove;
        }
    }

    /**
     * Returns the position expressed as a Position, of the item identified by localId
     */
    public Position getPositionOfItem(Long localId, RefreshablePlugin plugin) {
        // Linear search where the first match wins. It reads getItemLocations() up to size(), so
        // the array must hold at least size() entries.
        ItemLocation[] itemLocations = getItemLocations();
        for (int i = 0; i < size(); i++) {
            ItemLocation itemLoc = itemLocations[i];
            if (localId.equals(itemLoc.getId()) &&
                    plugin.equals(itemLoc.getPlugin())) {
                return new Position(i);
            }
        }
        return UNKNOWN_POSITION;
    }

    /**
     * Returns the next Id in the playback
     */
    public Long getNextIdOfTheNextPosition(Long localId, SourcePlugin plugin) {
        // Wraps around: with 3 items, a match at index 2 returns the id at index 0. A single-item
        // list returns the item's own id. Returns -1 when nothing matches.
        ItemLocation[] itemLocations = getItemLocations();
        for (int i = 0; i < size(); i++) {
            ItemLocation itemLoc = itemLocations[i];
            if (localId.equals(itemLoc.getId()) &&
                    plugin.equals(itemLoc.getPlugin())) {
                //This position is for the selected item: look for the right one for next
                i++;
                if (i < size()) { //The next one is set to the following item on the list
                    itemLoc = itemLocations[i];
                } else if (i == size()) { //The next one is set to the first item on the list
                    itemLoc = itemLocations[0];
                }

                return itemLoc.getId();
            }
        }
        return -1l;
    }

    /**
     * Called when a metadata bus message is received
     * 
     * @param message the received message
     */
    public void receiveMessage(BusMessage message) {
        // Action 1 refreshes the item from the DB and action 2 removes it. Other actions are
        // ignored.
        if (message instanceof MetadataBusMessage) {
            MetadataBusMessage mbm = (MetadataBusMessage) message;
            if (mbm.getAction() == Table.BulkOperation.UPDATE) {
                ItemLocation itemLocation = this.getItemAt(
                        getPositionOfItem((Long) mbm.getKey(), mbm.getRefreshablePlugin()));
                // The refresh is skipped when the lookup yields NO_ITEM_LOCATION.
                if (itemLocation != ItemLocation.NO_ITEM_LOCATION) {
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Refreshing from DB the position of item " + itemLocation.getId());
                    }

                    itemLocation.refreshLocationsFromDB();
                }

            } else if (mbm.getAction() == Table.BulkOperation.DELETE) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Removing the deleted item " + mbm.getKey());
                }
                this.removeItem((Long) mbm.getKey(), mbm.getRefreshablePlugin());

            }
        } else if (message instanceof MetadataMultipleOperationsBusMessage) {
            MetadataMultipleOperationsBusMessage mmobm = (MetadataMultipleOperationsBusMessage) message;
            // A batch message is handled as its individual messages, in order.
            for (MetadataBusMessage msg : mmobm.getMetadataBusMessages()) {
                receiveMessage(msg);
            }
        }
    }

    /**
     * Returns the array of all the items in the list to be played
     *
     * @return the array of items
     */
    public abstract ItemLocation[] getItemLocations();

    /**
     * Returns the item at the specified Position
     * @param itemPosition the Position of the item to retrieve
     * @return the ItemLocation of the item at the given Position
     */
    public abstract ItemLocation getItemAt(Position itemPosition);
    
    /**
     * Removes the item with the specified id from the playback
     * 
     * @param localId the local id of the item to delete
     * @return true if the item has been removed, false otherwise
     */
    public abstract boolean removeItem(Long localId, RefreshablePlugin plugin);

    /**
     * Returns the number of items in the list to be played
     */
    public abstract int size();

    /**
     * Counts the items of the list that are stored locally
     *
     * @return the number of local items
     */
    public int countLocalItems() {
        // Calls getFullItem() on every item, so the cost grows with the list size.
        ItemLocation[] itemLocations = getItemLocations();
        int count = 0;
        for (ItemLocation itemLoc : itemLocations) {
            if (itemLoc.getFullItem().isLocal()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Check if at least one item is remote only
     *
     * @return true if there is at least one item remote only, false otherwise
     */
    public boolean hasAtLeastOneRemoteOnlyItem() {
        ItemLocation[] itemLocations = getItemLocations();
        for (ItemLocation itemLoc : itemLocations) {
            if (itemLoc.getFullItem().isRemoteOnly()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if at least one item is local
     *
     * @return true if there is at least one item local, false otherwise
     */
    public boolean hasAtLeastOneLocalItem() {
        ItemLocation[] itemLocations = getItemLocations();
        for (ItemLocation itemLoc : itemLocations) {
            if (itemLoc.getFullItem().isLocal()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object other) {
        if (super.equals(other)) {
            return true;
        }
        // Only an ItemLocationArrayPlayback can compare equal. getCurrentItemLocation() can reset
        // position and update the cache on either side as a side effect.
        if (other instanceof ItemLocationArrayPlayback) {
            ItemLocationArrayPlayback oPlayback = (ItemLocationArrayPlayback) other;
            if (size() != oPlayback.size()) {
                return false;
            }
            // Current items are compared by reference, not by equals.
            if (getCurrentItemLocation() == oPlayback.getCurrentItemLocation()
                    && getCurrentPositionWithinItem().equals(oPlayback.getCurrentPositionWithinItem())) {
                // Every item must be at the same track in both playbacks
                for (ItemLocation itemLoc : getItemLocations()) {
                    if (!getPositionOfItem(itemLoc.getId(), itemLoc.getPlugin()).getTrack()
                            .equals(oPlayback.getPositionOfItem(itemLoc.getId(), itemLoc.getPlugin()).getTrack())) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Releases any resources held by the playback
     */
    public void release() {}
    
    //
    // Internal playback/position administrative object.
    //
    public enum PlaybackMode {
        UNDEFINED,
        PENDING,
        LOCAL_ONLY,  /*used when position is on only local item(s).*/
        LOCAL_AND_REMOTE  /*used when position is on at least one remote only item.*/
    };
        
    /**
     * Represents a position in the playback as defined by the track and time
     * displacement in ms.
     */
    public class Position {
        private Integer track;
        private Long milliseconds;

        public Position(Integer track, Long milliseconds) {
            this.track = track;
            this.milliseconds = milliseconds;
        }

        public Position(int track) {
            this.track = track;
            // Positions built from a track alone start at 0 ms.
            this.milliseconds = 0l;
        }

        public Integer getTrack() {
            return track;
        }

        public Integer setTrack(int track) {
            this.track = track;
            return this.track;
        }

        public Long getMilliseconds() {
            return milliseconds;
        }

        public void resetMilliseconds() {
            this.milliseconds = 0l;
        }

        /**
         * UNKNOWN_POSITION has a null track, so a non-null track never matches it. The result is
         * true exactly when the track is null.
         */
        public boolean isUnknown() {
            if (getTrack() != null) {
                return getTrack().equals(UNKNOWN_POSITION.getTrack());
            } else {
                return true;
            }
        }

        public String toString() {
            return "#" + track + " @ " + milliseconds + "ms";
        }

        /**
         * Wraps to the start: with 4 items, track 3 goes to 0. The new position always starts at 0
         * ms.
         */
        public Position getNext() {
            if (isUnknown()) {
                return UNKNOWN_POSITION;
            } else {
                if (isLast()) {
                    return new Position(0);
                } else {
                    return new Position(track + 1);
                }
            }
        }

        public Position getPrevious() {
            if (isUnknown()) {
                return UNKNOWN_POSITION;
            } else {
                if (isFirst()) {
                    // Wraps to the end: with 4 items, track 0 goes to 3.
                    return new Position(size() - 1);
                } else {
                    return new Position(track - 1);
                }
            }
        }

        protected boolean isFirst() {
            return track == 0;
        }

        protected boolean isLast() {
            // Uses >=, so a track beyond the end also wraps to 0 in getNext().
            return track >= (size() - 1);
        }

        public boolean equals(Object other) {
            if (!(other instanceof Position)) {
                return false;
            }
            Position oPosition = (Position)other;

            boolean sameTrack = false;
            /*
             * Two positions are considered the same if they are both unknown.
             */
            if (isUnknown() && oPosition.isUnknown()) {
                return true;
            } else {
                /*
                 * An unknown position is equivalent to a position with null
                 * track.
                 */
                if (oPosition.getTrack() != null) {
                    sameTrack = oPosition.getTrack().equals(this.getTrack());
                } else {
                    sameTrack = (this.getTrack() == null);
                }
            }

            boolean sameMillisecond = false;
            if (oPosition.getMilliseconds() != null) {
                sameMillisecond = oPosition.getMilliseconds().equals(
                        this.getMilliseconds());
            } else {
                sameMillisecond = (this.getMilliseconds() == null);
            }

            return sameTrack && sameMillisecond;
        }
    }

    protected class UnknownPosition extends Position {
        public UnknownPosition() {
            super(null, null);
        }

        /**
         * The track can never be set, so this position stays unknown.
         */
        public Integer setTrack(int track) {
            return null;
        }
    }
}
