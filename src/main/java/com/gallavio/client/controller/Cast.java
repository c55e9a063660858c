package com.gallavio.client.controller;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.CroutonContent;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.storage.Tuple;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Casting of items to another device. The implementation gives the player state and idle reason
 * values of its device, so the screens compare states without knowing the device library; the
 * listeners hear of the cast results, of the remote player updates and of the disconnection.
 * A {@link DisconnectCastMessage} on the bus ends the cast session.
 */
public abstract class Cast {

    private final List<CastListener> castListeners = new CopyOnWriteArrayList<CastListener>();

    private int idleReasonFinished;
    private int playerStateBuffering;
    private int playerStateIdle;
    private int playerStatePaused;
    private int playerStatePlaying;

    private CroutonContent castCrouton;

    protected Cast() {
        Bus.getInstance().registerMessageHandler(DisconnectCastMessage.class, new BusMessageHandler() {
            @Override
            public void receiveMessage(BusMessage message) {
                disconnectCast();
            }

            @Override
            public boolean runOnSeparateThread() {
                return false;
            }
        });
    }

    public abstract boolean isOperationAllowed();

    public abstract boolean isCasting();

    /**
     * The item is cast as soon as the connection to the device is established.
     */
    public abstract void setAutoCast(RefreshablePlugin refreshablePlugin, Tuple tuple);

    public abstract void castItem(RefreshablePlugin refreshablePlugin, Tuple item);

    public abstract boolean isItemBeingCastedByUs(Long key, RefreshablePlugin refreshablePlugin);

    public abstract void onPlayCast();

    public abstract void onPauseCast();

    /**
     * The player state of the device, -1 when unknown.
     */
    public abstract int getPlayerState();

    /**
     * The idle reason of the device player, -1 when unknown.
     */
    public abstract int getIdleStatus();

    public abstract void disconnectCast();

    public abstract String getCastName();

    public void addCastListener(CastListener listener) {
        if (!castListeners.contains(listener)) {
            castListeners.add(listener);
        }
    }

    public void removeCastListener(CastListener listener) {
        castListeners.remove(listener);
    }

    protected List<CastListener> getCastListeners() {
        return castListeners;
    }

    /**
     * Only the items on the server can be cast: the device plays them from their url.
     */
    protected boolean isTupleUploaded(Tuple item) {
        return MediaMetadataUtils.isRemoteItem(item);
    }

    protected void reportCastResult(boolean successful) {
        for (CastListener listener : castListeners) {
            listener.onCastResult(successful);
        }
    }

    protected void reportDisconnect() {
        for (CastListener listener : castListeners) {
            listener.onDisconnect();
        }
    }

    /**
     * Shows, over every screen, the name of the device the items are cast to.
     */
    protected void showCastCrouton() {
        DisplayManager displayManager = Controller.getInstance().getDisplayManager();
        CroutonContent crouton = new CroutonContent(getCastName(), CroutonContent.CroutonCategory.CHROMECAST_CASTING);
        crouton.setPermanent(true);
        castCrouton = crouton;
        displayManager.showCrouton(crouton);
    }

    protected void hideCastCrouton() {
        if (castCrouton != null) {
            Controller.getInstance().getDisplayManager().hideCrouton(castCrouton);
            castCrouton = null;
        }
    }

    public int getIdleReasonFinished() {
        return idleReasonFinished;
    }

    protected void setIdleReasonFinished(int idleReasonFinished) {
        this.idleReasonFinished = idleReasonFinished;
    }

    public int getPlayerStateBuffering() {
        return playerStateBuffering;
    }

    protected void setPlayerStateBuffering(int playerStateBuffering) {
        this.playerStateBuffering = playerStateBuffering;
    }

    public int getPlayerStateIdle() {
        return playerStateIdle;
    }

    protected void setPlayerStateIdle(int playerStateIdle) {
        this.playerStateIdle = playerStateIdle;
    }

    public int getPlayerStatePaused() {
        return playerStatePaused;
    }

    protected void setPlayerStatePaused(int playerStatePaused) {
        this.playerStatePaused = playerStatePaused;
    }

    public int getPlayerStatePlaying() {
        return playerStatePlaying;
    }

    protected void setPlayerStatePlaying(int playerStatePlaying) {
        this.playerStatePlaying = playerStatePlaying;
    }

    /**
     * Told of the cast of an item and of the device player.
     */
    public interface CastListener {

        void onCastResult(boolean successful);

        void onRemoteMediaPlayerStatusUpdated();

        void onRemoteMediaPlayerMetadataUpdated();

        void onDisconnect();
    }

    /**
     * Asks the cast in use to disconnect from its device (on logout).
     */
    public static class DisconnectCastMessage extends BusMessage {
    }
}
