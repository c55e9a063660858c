package com.gallavio.android.activities;

import android.database.Cursor;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.platform.storage.CursorQueryResult;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The artists of the music source: one row per artist with its number of tracks. Opening an
 * artist shows its tracks in the filtered view.
 */
public class AndroidArtistFullViewController extends AndroidMusicFullViewController {

    private static final String TAG_LOG = AndroidArtistFullViewController.class.getSimpleName();

    /**
     * Cached artist cursor; null means the next getArtistMetadata call runs the query again.
     */
    private Cursor artistMetadata;

    public AndroidArtistFullViewController(AndroidFullSourceView v, Controller c) {
        super(v, c);
    }

    /**
     * One row per artist (tracks without an artist make one row): the id and media type of its
     * first track, then its number of tracks.
     */
    public Cursor getArtistMetadata() {
        if (artistMetadata == null) {
            artistMetadata = computeArtistMetadata();
        }
        return artistMetadata;
    }

    @Override
    public void reloadMetadata() {
        super.reloadMetadata();
        artistMetadata = null;
        if (view != null) {
            ((ArtistFullView) view).updateArtistMetadata(getArtistMetadata());
        }
    }

    /**
     * The page starts with the artist rows and their cursor, not the tracks the base class shows.
     */
    @Override
    public void initView() {
        reloadDataSetAndUpdateView();
    }

    /**
     * Only the artist rows are shown, never the tracks or the folders.
     */
    @Override
    protected void updateMetadataActiveState() {
        setFoldersActive(false);
        setMetadataActive(false);
        ((ArtistFullView) view).setArtistMetadataActive(true);
    }

    @Override
    public void onThumbnailClicked(ThumbnailView thumbnailView) {
        Tuple item = thumbnailView.getItem();
        if (item != null) {
            // the row of the tracks without an artist hands on "", its group in the artist query
            String artist = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("trackArtist"));
            ((ArtistFullView) view).launchSourceFilteredActivity(artist != null ? artist : "");
        }
    }

    private Cursor computeArtistMetadata() {
        Table table = getDataTable();
        QueryFilter filter = table.createQueryFilter();
        Map<String, String> projectionMap = new HashMap<>();
        projectionMap.put("_id", "id AS _id");
        projectionMap.put("media_type", "media_type");
        filter.setProjection(new String[]{"_id", "media_type"});
        filter.setProjectionMap(projectionMap);
        filter.setGroupByColumn("IFNULL(trackArtist, '')");
        filter.setCountColumn("count", "COUNT(id) AS count");
        filter.setOrderBy("trackArtist ASC");
        // for each artist take the thumbnail of the track with MIN(id)
        filter.setHaving("MIN(id)");
        try {
            table.open();
            return ((CursorQueryResult) table.query(filter)).getCursor();
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot query the artists", e);
            return null;
        }
    }
}
