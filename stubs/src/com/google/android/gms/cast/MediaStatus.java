package com.google.android.gms.cast;

/**
 * Stand-in for Google Play services Cast's MediaStatus: the state of a receiver's player, as a
 * status message reports it.
 */
public final class MediaStatus {

    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int PLAYER_STATE_BUFFERING = 4;

    public static final int IDLE_REASON_FINISHED = 1;

    private final int playerState;
    private final int idleReason;

    MediaStatus(int playerState, int idleReason) {
        this.playerState = playerState;
        this.idleReason = idleReason;
    }

    public int getPlayerState() {
        return playerState;
    }

    public int getIdleReason() {
        return idleReason;
    }
}
