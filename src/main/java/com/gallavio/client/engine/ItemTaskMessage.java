package com.gallavio.client.engine;

import com.gallavio.sync.SyncSource;
import com.gallavio.util.bus.BusMessage;

/**
 * The phase of a transfer of one item, sent on the bus: started, progress, resumed or ended, and
 * at the end whether it failed or was cancelled.
 */
public abstract class ItemTaskMessage extends BusMessage {

    public static final int STARTED = 0;
    public static final int PROGRESS = 1;
    public static final int RESUMED = 2;
    public static final int ENDED = 3;

    /** The error code of a transfer that ended without errors. */
    public static final int NO_ERROR = -1;

    private final int messageCode;
    private final Long itemId;
    private final SyncSource syncSource;
    private int errorCode = NO_ERROR;
    private boolean cancelled;

    protected ItemTaskMessage(int messageCode, Long itemId, SyncSource syncSource) {
        this.messageCode = messageCode;
        this.itemId = itemId;
        this.syncSource = syncSource;
    }

    public int getMessageCode() {
        return messageCode;
    }

    public Long getItemId() {
        return itemId;
    }

    public SyncSource getSyncSource() {
        return syncSource;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public boolean isFailed() {
        return messageCode == ENDED && errorCode != NO_ERROR && !cancelled;
    }

    public boolean isStartMessage() {
        return messageCode == STARTED;
    }

    public boolean isCompletedMessage() {
        return messageCode == ENDED;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{code=" + messageCode + ", itemId=" + itemId
                + ", errorCode=" + errorCode + ", cancelled=" + cancelled + "}";
    }
}
