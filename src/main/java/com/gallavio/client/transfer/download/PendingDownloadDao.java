/*
 * Room queries over the PendingDownload table: a stream of all rows, the single row to download
 * next, counts, and bulk resets of the failed and device-full flags. The three no-argument getNext
 * variants all run one query and differ only in which is_forced and is_large_item values they
 * accept.
 */
package com.gallavio.client.transfer.download;

import static android.arch.persistence.room.OnConflictStrategy.REPLACE;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import io.reactivex.Flowable;

import java.util.List;

@Dao
public abstract class PendingDownloadDao {
    /**
     * Kept protected and deprecated so that callers use getAllDistinct, which drops repeated
     * emissions of an equal list when the table is written without a visible change.
     */
    @Deprecated
    @Query("SELECT * FROM PendingDownload")
    protected abstract Flowable<List<PendingDownload>> getAll();

    public Flowable<List<PendingDownload>> getAllDistinct() {
        return getAll().distinctUntilChanged();
    }

    /**
     * Returns one non-failed row, or null when none matches, using the order of the flags
     * described on the entity. Each IN list holds the accepted values, so passing both true and
     * false switches that filter off.
     */
    @Query("SELECT * FROM PendingDownload WHERE is_failed = 0 " +
            "AND is_forced IN(:forced) " +
            "AND is_large_item IN(:largeItems)" +
            "ORDER BY " +
            "is_pause_forced DESC, " +
            "is_manual DESC, " +
            "is_low_priority ASC," +
            "CASE media_type " +
            "WHEN 'picture' THEN 0 " +
            "WHEN 'video' THEN 1 " +
            "WHEN 'audio' THEN 2 " +
            "WHEN 'file' THEN 3 " +
            "END ASC, " +
            "date DESC " +
            "LIMIT 1")
    public abstract PendingDownload getNext(Boolean[] forced, Boolean[] largeItems);

    public PendingDownload getNext() {
        return getNext(new Boolean[]{true, false}, new Boolean[]{true, false});
    }

    /**
     * Keeps the same order but leaves out large items; used where only small downloads may run.
     */
    public PendingDownload getNextSmall() {
        return getNext(new Boolean[]{true, false}, new Boolean[]{false});
    }

    /**
     * Only rows the user forced, whether large or not.
     */
    public PendingDownload getNextForced() {
        return getNext(new Boolean[]{true}, new Boolean[]{true, false});
    }

    @Query("SELECT * FROM PendingDownload WHERE item_id = :itemId AND refreshable_id = :refreshableId")
    public abstract PendingDownload get(long itemId, int refreshableId);

    @Insert(onConflict = REPLACE)
    public abstract void insert(PendingDownload pendingDownload);

    @Insert(onConflict = REPLACE)
    public abstract void insertAll(Iterable<PendingDownload> pendingDownloads);

    @Update(onConflict = REPLACE)
    public abstract void update(PendingDownload pendingDownload);

    @Update(onConflict = REPLACE)
    public abstract void updateAll(Iterable<PendingDownload> pendingDownloads);

    @Delete
    public abstract void delete(PendingDownload pendingDownload);

    @Delete
    public abstract void deleteAll(Iterable<PendingDownload> pendingDownloads);

    @Query("DELETE FROM PendingDownload")
    public abstract void deleteAll();

    @Query("SELECT COUNT(*) FROM PendingDownload WHERE is_failed = 1")
    public abstract Integer getFailedCount();

    /**
     * True when at least one row is marked failed.
     */
    public boolean hasFailedDownloads() {
        return getFailedCount() > 0;
    }

    /**
     * Clears the flag on every failed row at once, so those downloads become eligible for getNext
     * again.
     */
    @Query("UPDATE PendingDownload SET is_failed = 0 WHERE is_failed = 1")
    public abstract void restoreFailedDownloads();

    @Query("SELECT COUNT(*) FROM PendingDownload WHERE is_device_full = 1")
    public abstract Integer getDeviceFullCount();

    public boolean hasDeviceFullDownloads() {
        return getDeviceFullCount() > 0;
    }

    @Query("UPDATE PendingDownload SET is_device_full = 0 WHERE is_device_full = 1")
    public abstract void restoreDeviceFullDownloads();

    @Query("SELECT COUNT(*) FROM PendingDownload")
    public abstract Flowable<Integer> getCount();

    /**
     * Emits a new count each time the table changes, counting only the rows of the given
     * refreshable id.
     */
    @Query("SELECT COUNT(*) FROM PendingDownload where refreshable_id =:refreshablePluginId")
    public abstract Flowable<Integer> getCount(int refreshablePluginId);
}
