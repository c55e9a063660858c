/*
 * Builds the screen that plays an audio track and shows its details. Opening starts playback at
 * once, or once the screen is ready if it is not yet available. While play is requested, a Handler
 * runs a task every second that pushes duration and position to the screen. The details list is
 * built from fixed tuple columns in a set order, plus duration and size. For items whose origin is
 * not OMH, the list is rebuilt from the plugin's metadata info.
 */
package com.gallavio.client.controller;

import android.os.Handler;

import com.gallavio.client.collection.AudioTupleMetadataItem;
import com.gallavio.client.source.ConnectivityChangeMessage;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.source.metadata.MetadataItemInfoFactory;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessageHandler;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Controller of the screen that opens and plays an audio track.
 */
public class OpenTrackScreenController extends OpenItemWithRemoteVersionScreenController implements BusMessageHandler {
    
    /**
     * Localization key for the origin label. addDetail also uses it to find the origin entry, so
     * the origin is hidden when its value is OMHORIGIN.
     */
    private static final String LABELORIGIN = "open_track_file_source";
    /**
     * Origin value of the items coming from OMH.
     */
    private static final String OMHORIGIN = "omh";
    private static final String TAG_LOG = OpenTrackScreenController.class.getSimpleName();
    /**
     * Each map goes from a tuple column name to a localization key. LinkedHashMap keeps insertion
     * order, so the rows come out as artist, album, duration, genre, track number, file name,
     * origin and then size.
     */
    private static final Map<String, String> DETAILS_TO_DISPLAY_BEFORE_DURATION;
    private static final Map<String, String> DETAILS_TO_DISPLAY_AFTER_DURATION;
    
    /**
     * Screen-local flag flipped by onFavoritePressed; nothing in this class stores it anywhere.
     */
    private boolean mIsItemMarkedAsFavorite;
    
    static {
        DETAILS_TO_DISPLAY_BEFORE_DURATION = new LinkedHashMap<String, String>();
        DETAILS_TO_DISPLAY_AFTER_DURATION = new LinkedHashMap<String, String>();
        DETAILS_TO_DISPLAY_BEFORE_DURATION.put("trackArtist", "open_track_artist");
        DETAILS_TO_DISPLAY_BEFORE_DURATION.put("trackAlbum", "open_track_album");
        DETAILS_TO_DISPLAY_AFTER_DURATION.put("trackGenre", "open_track_genre");
        DETAILS_TO_DISPLAY_AFTER_DURATION.put("trackNumber", "open_track_number");
        DETAILS_TO_DISPLAY_AFTER_DURATION.put("name", "open_track_file_name");
        DETAILS_TO_DISPLAY_AFTER_DURATION.put("origin", LABELORIGIN);
    }

    public OpenTrackScreenController() {
        super();
        Bus.getInstance().unregisterMessageHandler(ConnectivityChangeMessage.class, this);
    }


    /**
     * Removing pending callbacks before posting keeps a single update chain, so a resume while the
     * chain is still running does not start a second one that ticks twice per second.
     */
    public void onResume() {
        if (mPlaybackUpdater != null && player.isPlayRequested()) {
            mPlaybackUpdater.removeCallbacks(mUpdateTask);
            mPlaybackUpdater.postDelayed(mUpdateTask, 1000L);
        }
    }

    @Override
    public void open() {
        super.open();
        if (screen == null) {
            // The screen at the moment is not available yet,
            // perform the change after screen initialization.
            postponeUntilScreenReady(new Runnable() {
                public void run() {
                    Log.trace(TAG_LOG, "running postponed play");
                    startPlayTrack();
                }
            });
        } else {
            startPlayTrack();
        }
    }

    public void seekTrackTo(int position) {
        player.seekTo(position);
    }

    @Override
    public void onPlay() {
        super.onPlay();
        // Restarts the one-second progress loop, which stops on its own once play is no longer
        // requested.
        mPlaybackUpdater.postDelayed(mUpdateTask, 1000L);
    }

    /**
     * Starts to play the track
     */
    private void startPlayTrack() {
        // Actually starts the playback
        doPlay();
        // The first progress update comes one second after playback is requested; mUpdateTask then
        // reschedules itself.
        mPlaybackUpdater.postDelayed(mUpdateTask, 1000L);
    }

    public void onFavoritePressed() {
        mIsItemMarkedAsFavorite = !mIsItemMarkedAsFavorite;
    }

    /**
     * Returns true if the item is marked as favorite
     */
    public boolean isItemMarkedAsFavorite() {
        return mIsItemMarkedAsFavorite;
    }
    
    /**
     * Stops the progress loop by dropping the pending update task; a later onPlay, onResume or
     * open starts it again.
     */
    public void stopTrackUpdater() {
        if (mPlaybackUpdater != null) {
            mPlaybackUpdater.removeCallbacks(mUpdateTask);
        }
    }

    /**
     * Each tick refreshes the progress bar only while playing and with a screen present, but
     * reschedules whenever play is still requested, so the loop survives pauses during
     * preparation.
     */
    private final Runnable mUpdateTask = new Runnable() {
        public void run() {
            if (isPlaying() && screen != null) {
                screen.updateTrackProgress(player.getCurrentTrackDuration(),
                        player.getCurrentTrackPositionMilliseconds());
            }
            // The 1000 ms delay gives roughly one progress refresh per second; when play is no
            // longer requested, the chain simply ends.
            if (mPlaybackUpdater != null && player.isPlayRequested()) {
                mPlaybackUpdater.postDelayed(mUpdateTask, 1000);
            }
        }
    };
    
    /**
     * The no-argument Android Handler binds to the Looper of the thread that builds the
     * controller, so the update task runs on that thread.
     */
    private Handler mPlaybackUpdater = new Handler();

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setDetails(Tuple currentItemTuple) {
        Vector<String> detailLabels = new Vector<String>();
        Vector<String> detailValues = new Vector<String>();

        // Entries before the duration come first, then duration, then the later entries, then
        // size, so the order of these calls sets the displayed order.
        for (Map.Entry<String, String> entry: DETAILS_TO_DISPLAY_BEFORE_DURATION.entrySet()) {
            addDetail(detailLabels, detailValues, currentItemTuple, entry);
        }
        addDuration(detailLabels, detailValues, currentItemTuple);
        for (Map.Entry<String, String> entry: DETAILS_TO_DISPLAY_AFTER_DURATION.entrySet()) {
            addDetail(detailLabels, detailValues, currentItemTuple, entry);
        }
        addSize(detailLabels, detailValues, currentItemTuple);

        AudioTupleMetadataItem item = new AudioTupleMetadataItem(currentItemTuple);
        String title = item.getTrackTitle();
        String[] exportsInfo = getExportsInfoForDetails(currentItemTuple);
        // The shared label is set only when export info exists, so the screen gets null for both
        // when the item is not shared.
        String exportInfoLabel = (exportsInfo != null) ? localization.getLanguage("open_item_shared") : null;
        try {
            // Items not coming from OMH show the details provided by the plugin's metadata info
            if (!OMHORIGIN.equals(currentItemTuple.getStringFieldOrNullIfUndefined(
                    currentItemTuple.getColIndexOrThrow("origin")))) {
                List<MetadataItemInfoFactory.MetadataInfo> metadataInfo = refreshablePlugin
                        .getMetadataItemInfoFactory(currentItemTuple)
                        .getMetadataInfo(currentItemTuple, null, localization);
                // New vectors drop the column-based rows collected above, so plugin items show
                // only the plugin's metadata. An undefined origin reads as null, which also takes
                // this path.
                detailLabels = new Vector<String>();
                detailValues = new Vector<String>();
                for (MetadataItemInfoFactory.MetadataInfo info : metadataInfo) {
                    // The file name is skipped here because the title already comes from the track
                    // metadata.
                    if ("name".equals(info.column)) {
                        continue;
                    }
                    detailLabels.add(info.key);
                    detailValues.add(info.value);
                }
            }
        } catch (Exception e) {
            // Failures are ignored and the details collected so far are shown
        }
        boolean isCopyrighted = MediaMetadataUtils.isCopyrighted(currentItemTuple);
        if (screen != null) {
            screen.setDetails(title, getSize(currentItemTuple), detailLabels, detailValues,
                    exportInfoLabel, exportsInfo, isCopyrighted);
        }
    }

    @Override
    protected void pasteItemOnto(Playback.Position currentPosition) {
        // Track numbers are Integer objects, so equals compares values; two positions on the same
        // track but at different milliseconds still count as the same.
        boolean samePosition = currentPosition.getTrack().equals(getCurrentPosition().getTrack());
        if (samePosition) {
            Long size = getSize(currentItemTuple);
            // The icon color is chosen from the item size, so the same track size always maps to
            // the same color.
            screen.setColorAsImage(customization.pickColorForTrackIcon(size));
        } else {
            Log.error(TAG_LOG, "Can paste item only on current position");
        }
    }
    
    protected boolean isPreviewImageZoomable() {
        return false;
    }

    protected boolean deleteCurrentItem() {
        // Deletion is refused while the track is playing or still preparing. The user gets a
        // localized message and the caller gets false.
        if (isPlaying() || isPreparing()) {
            controller.getDisplayManager().showMessage(screen,
                    controller.getLocalization().getLanguage("open_item_cannot_delete_track_being_played"));
            return false;
        } else {
            return super.deleteCurrentItem();
        }
    }

    private void addDetail(Vector<String> detailLabels, Vector<String> detailValues, Tuple currentItemTuple, Map.Entry<String, String> entry) {
        String tupleColumnName = entry.getKey();
        String localizationLabel = entry.getValue();
        int columnIndex = currentItemTuple.getColIndexOrThrow(tupleColumnName);
        // Undefined columns add no row, so the label and value vectors always stay the same
        // length.
        if (!currentItemTuple.isUndefined(columnIndex)) {
            String value = currentItemTuple.getStringField(columnIndex);
            // Every entry is shown except the origin entry when its value is OMHORIGIN. For
            // example, a track with origin "omh" shows no origin row.
            if (!(localizationLabel.equals(LABELORIGIN) &&
                    value.equals(OMHORIGIN))) {
                detailLabels.add(localization.getLanguage(localizationLabel));
                detailValues.add(value);
            }
        }
    }

    private void addSize(Vector<String> detailLabels, Vector<String> detailValues, Tuple currentItemTuple) {
        Long size = getSize(currentItemTuple);
        // Only positive sizes add a row, so a size of 0 adds no size row at all.
        if (size > 0) {
            String sizeVal = localization
                    .getLanguage("open_track_size_value");
            // Bytes become megabytes with two decimals: 3145728 / 1024 / 1024 gives "3.00".
            // String.format uses the default locale, so the decimal separator can differ.
            sizeVal = StringUtil.replaceAll(sizeVal, "${M}",
                    String.format("%1.2f", size / 1024f / 1024f));

            detailValues.add(sizeVal);
            detailLabels.add(localization
                    .getLanguage("open_track_size"));
        }
    }

    private void addDuration(Vector<String> detailLabels, Vector<String> detailValues, Tuple currentItemTuple) {
        int durationIndex = currentItemTuple
                .getColIndexOrThrow("trackDuration");
        if (!currentItemTuple.isUndefined(durationIndex)) {
            Long duration = currentItemTuple.getLongField(durationIndex);
            if (duration > 0) {
                String durationLabel = localization
                        .getLanguage("open_track_duration_value");
                // Duration is in milliseconds. For 125000, seconds is 125 % 60 = 5, padded to
                // "05", and minutes is 125 / 60 = 2, giving "2" and "05" for the ${M} and ${S}
                // slots.
                long seconds = duration / 1000 % 60;
                String secondsString = (seconds < 10 ? "0" : "") + seconds;

                long minutes = (duration / 1000) / 60;
                String minutesString = String.valueOf(minutes);
                durationLabel = StringUtil.replaceAll(durationLabel, "${S}",
                        secondsString);
                durationLabel = StringUtil.replaceAll(durationLabel, "${M}",
                        minutesString);
                detailValues.add(durationLabel);
                detailLabels.add(localization
                        .getLanguage("open_track_duration"));
            }
        }
    }

    public void restartHideActionBarCountdown() {
    }

}
