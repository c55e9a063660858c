/*
 * Renders one artist row: the artist name as title, a localized track count as subtitle, and a
 * color taken from the item size that tints two divider lines and the cover's indicator layer. The
 * count comes from column 2 of the controller's artist cursor at its current position. Artists
 * that are null, empty or "UNDEFINED" are shown as "Various Artists" with a count from a table
 * query instead. buildView inflates the layout and keeps the child views; setItemMetadata computes
 * the texts and color, then posts them to the UI thread behind a bind-token check. The controller
 * passed in must be an AndroidArtistFullViewController.
 */
package com.gallavio.android.mediatype.audio;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.AndroidArtistFullViewController;
import com.gallavio.android.source.media.MediaBaseThumbnailView;
import com.gallavio.client.collection.AudioMetadataItem;
import com.gallavio.client.collection.MetadataItem;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.platform.storage.SQLiteTable;
import com.gallavio.util.Log;
import com.jazz.androidsync.R;

import java.io.IOException;

/**
 * Artist row thumbnail
 */
public class ArtistRowThumbnailView extends MediaBaseThumbnailView {

    private static final String EMPTY_ARTIST = "";
    private static final String UNDEFINED_ARTIST = "UNDEFINED";
    // null and empty artists are grouped as various artists
    private static final String ARTISTS_COUNT_WITH_NULL_OR_EMPTY = "(\"trackArtist\" IS NULL) OR (\"trackArtist\" IS \"\")";
    /**
     * Public label shown in place of any blank or "UNDEFINED" artist.
     */
    public static final String VARIOUS_ARTISTS = "Various Artists";
    /**
     * Column in the artist cursor that holds the artist's track count.
     */
    private static final int TRACK_COUNT_SELECTION_COLUMN_INDEX = 2;
    /**
     * Placeholder in the localized subtitle that is replaced by the count.
     */
    private static final String TRACK_NUMBER_MARK_PREFIX = "${N}";
    private static final String ARTIST_SUB_TITLE_LOCALIZATION_KEY = "artists_row_track_amount";
    /**
     * Counts below 2 drop the last character of the localized text. If the template were "${N}
     * tracks", a count of 1 would give "1 track" and 5 would give "5 tracks".
     */
    private static final int MINIMAL_TRACK_COUNT_TO_CUT_SUFFIX = 2;

    private ImageView mArtistCover;
    private TextView mSubTitle;
    private TextView mTitle;
    private ImageView mVerticalLine1;
    private ImageView mVerticalLine2;
    private AndroidArtistFullViewController mController;

    public ArtistRowThumbnailView(Activity activity, FullSourceViewController controller) {
        super(activity);
        // Artist rows never show selection marks.
        setMarksEnabled(false);
        // Throws ClassCastException for any other controller type, because the cursor and data
        // table come from this subclass.
        mController = (AndroidArtistFullViewController) controller;
    }

    @Override
    protected ImageView buildView(final Activity activity) {
        View view = LayoutInflater.from(activity).inflate(R.layout.lay_artist_row, null, false);
        mTitle = (TextView) view.findViewById(R.id.two_lines_row_lbl_title);
        mSubTitle = (TextView) view.findViewById(R.id.two_lines_row_lbl_subtitle);

        mArtistCover = (ImageView) view.findViewById(R.id.musictrack_imgcover);
        mVerticalLine1 = (ImageView) view.findViewById(R.id.audiothumb_vertical_line1);
        mVerticalLine2 = (ImageView) view.findViewById(R.id.audiothumb_vertical_line2);

        // Child references are stored immediately, but attaching to this view is posted to the UI
        // thread; the cover image is returned as the view's main image.
        runOnUiThread(() -> addView(view));
        return mArtistCover;
    }

    @Override
    public void setItemMetadata(MetadataItem item, ThumbnailView.BindToken bindToken) {
        super.setItemMetadata(item, bindToken);

        if (!(item instanceof AudioMetadataItem)) {
            return;
        }
        String title = ((AudioMetadataItem) item).getTrackArtist();
        // Read before the blank-artist check; the blank branch replaces it with the table count.
        int artistTrackAmount = (int) getItemsCount();

        // Null, empty and "UNDEFINED" all collapse into one "Various Artists" row.
        if (EMPTY_ARTIST.equals(title) || UNDEFINED_ARTIST.equals(title) || title == null) {
            title = VARIOUS_ARTISTS;
            artistTrackAmount = getCountOfItemsWithNull();
        }

        AppInitializer appContext = AppInitializer.i(getContext());
        // Color depends only on item size, the same rule used by the other audio thumbnails.
        int color = appContext.getCustomization().pickColorForTrackIcon(item.getSize());
        String subTitle = getCountString(appContext, artistTrackAmount);
        updateOnUiThread(title, subTitle, bindToken, color);
    }

    private int getCountOfItemsWithNull() {
        int count = 0;
        try {
            // The query counts rows whose trackArtist is NULL or the empty string.
            count = ((SQLiteTable) mController.getDataTable()).getCountOfField(ARTISTS_COUNT_WITH_NULL_OR_EMPTY);
        } catch (IOException e) {
            // On a read error the count falls back to 0 after logging.
            Log.error(e.getMessage());
        }
        return count;
    }

    private String getCountString(AppInitializer appContext, int amount) {
        String trackAmount = appContext.getLocalization().getLanguage(ARTIST_SUB_TITLE_LOCALIZATION_KEY);
        if (amount < MINIMAL_TRACK_COUNT_TO_CUT_SUFFIX) {
            trackAmount = trackAmount.substring(0, trackAmount.length() - 1);
        }
        return trackAmount.replace(TRACK_NUMBER_MARK_PREFIX, String.valueOf(amount));
    }

    private long getItemsCount() {
        try {
            // Reads the cursor's current row, so it depends on the controller having positioned
            // the cursor on this artist. An uninitialized cursor yields 0.
            return getCursor().getLong(TRACK_COUNT_SELECTION_COLUMN_INDEX);
        } catch (IllegalStateException e) { // cursor might not be initialized yet
            return 0;
        }
    }

    private Cursor getCursor() {
        return mController.getArtistMetadata();
    }

    private void updateOnUiThread(final String title, final String artistCount, final ThumbnailView.BindToken bindToken, final int color) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A bind token that is no longer valid means the view was rebound to another item,
                // so stale text and color are dropped; a null token always applies.
                if (bindToken != null && !bindToken.isValid()) {
                    return;
                }
                mTitle.setText(title);
                mSubTitle.setText(artistCount);
                // SRC replaces each line's background with the color, while SRC_IN below tints
                // only the shape of the indicator layer.
                mVerticalLine1.getBackground().setColorFilter(color, PorterDuff.Mode.SRC);
                mVerticalLine2.getBackground().setColorFilter(color, PorterDuff.Mode.SRC);
                ((LayerDrawable) mArtistCover.getBackground()).findDrawableByLayerId(R.id.audio_color_indicator).
                        setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        });
    }

    @Override
    protected int getPlaceHolderResourceId() {
        return R.drawable.artist_mic;
    }

    @Override
    protected Bitmap getThumbnailFromProvider(long thumbnailId) {
        // Artist rows never load a provider bitmap.
        return null;
    }

    /**
     * Highlighting has no visual effect on artist rows.
     */
    @Override
    public void setHighlighted(boolean highlighted) {

    }

}
