package com.gallavio.android.activities;

import com.gallavio.client.controller.FileLocation;
import com.gallavio.client.controller.ItemLocation;
import com.gallavio.client.controller.ItemLocationArrayPlayback;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.controller.SaveItemsHandler;
import com.gallavio.client.engine.TriggerTranscodingTask;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.source.metadata.TranscodingRelation;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.Log;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import java.util.Vector;

/**
 * Page of an item that is played or opened by the player of its plugin (videos, files): a local
 * copy is played at once, a remote one the way the subclass chooses (stream or download first); a
 * remote video with no playable version is first transcoded by the server.
 */
public abstract class PlayableItemSourceHolderFragment extends SourceHolderFragment {

    private static final String TAG_LOG = "PlayableItemSourceHolderFragment";

    /**
     * Plays the item or opens it.
     *
     * @return false when the item cannot be played
     */
    public boolean onPlay() {
        ItemLocation itemLocation = new ItemLocation(getItemId(), getRefreshablePlugin());
        FileLocation fileLocation = itemLocation.getFullItem();
        ItemPlayer player = getRefreshablePlugin().getItemPlayer();
        if (fileLocation.isLocal()) {
            ItemLocationArrayPlayback playback = new ItemLocationArrayPlayback(itemLocation);
            playback.moveTo(playback.new Position(0));
            player.setPlayback(playback);
            return player.play((Screen) getActivity());
        } else if (fileLocation.isRemote()) {
            if (hasNoPlayableVersion(itemLocation)) {
                // The server is asked for a playable version: the caller tells that it is being
                // transcoded. The request runs off the UI thread, which waits for its status.
                TriggerTranscodingTask task = new TriggerTranscodingTask(getItemId(), getRefreshablePlugin(), getController());
                Completable.fromAction(task::run).subscribeOn(Schedulers.io()).blockingAwait();
                return false;
            }
            playRemotely(player, itemLocation);
            return true;
        }
        Log.error(TAG_LOG, "The item " + getItemId() + " has no local or remote address");
        return false;
    }

    /**
     * A remote video that is neither transcoded nor being transcoded.
     */
    private static boolean hasNoPlayableVersion(ItemLocation itemLocation) {
        String status = new TranscodingRelation().getTranscodingStatusForGuid(MediaMetadataUtils.getItemGuid(itemLocation.getTuple()));
        return "video".equals(MediaMetadataUtils.getMediaMetadataType(itemLocation.getTuple()))
                && !"T".equals(status) && !"P".equals(status);
    }

    /**
     * Plays an item that is only on the server.
     */
    protected abstract void playRemotely(ItemPlayer player, ItemLocation itemLocation);

    /**
     * Saves the item on the device (in the default folder of its type) and opens it when saved.
     */
    protected void downloadAndOpen() {
        if (!isConnectionAvailableOrDisplayMessage()) {
            return;
        }
        Vector<Long> items = new Vector<>();
        items.add(getItemId());
        new SaveItemsHandler(getRefreshablePlugin(), getController())
                .saveItems(items, true, (Screen) getActivity(), null, () -> {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(this::onDownloadCompleted);
                    }
                });
    }

    /**
     * The item is on the device now: open it.
     */
    protected void onDownloadCompleted() {
        if (getActivity() != null) {
            onPlay();
        }
    }
}
