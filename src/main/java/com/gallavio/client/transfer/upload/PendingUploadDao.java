/*
 * Room data access for the PendingUpload table. It provides reactive listings and counts, picks
 * the single next upload to run, and resets failed or server-full flags in bulk. The three
 * no-argument getNext variants fill the forced and large-item filters of one parameterised query
 * with fixed arrays.
 */
package com.gallavio.client.transfer.upload;

import static android.arch.persistence.room.OnConflictStrategy.REPLACE;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import io.reactivex.Flowable;

import java.util.List;

@Dao
public abstract class PendingUploadDao {
    @Deprecated
    @Query("SELECT * FROM PendingUpload")
    protected abstract Flowable<List<PendingUpload>> getAll();

    /**
     * Skips emissions whose list equals the previous one by PendingUpload.equals, which compares
     * every column.
     */
    public Flowable<List<PendingUpload>> getAllDistinct() {
        return getAll().distinctUntilChanged();
    }

    /**
     * Ordering: pause-forced rows first, then manual, then non-low-priority, then media rank, then
     * newest date. LIMIT 1 returns one row, or null when nothing matches.
     */
    @Query("SELECT * FROM PendingUpload WHERE is_failed = 0 " +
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
    public abstract PendingUpload getNext(Boolean[] forced, Boolean[] largeItems);

    public PendingUpload getNext() {
        // Both true and false for each filter means neither forced nor large-item status restricts
        // the result.
        return getNext(new Boolean[]{true, false}, new Boolean[]{true, false});
    }

    public PendingUpload getNextSmall() {
        // Passing only false excludes large items.
        return getNext(new Boolean[]{true, false}, new Boolean[]{false});
    }

    public PendingUpload getNextForced() {
        // Passing only true restricts the result to forced rows.
        return getNext(new Boolean[]{true}, new Boolean[]{true, false});
    }

    /**
     * REPLACE means a row with the same item_id and refreshable_id is overwritten.
     */
    @Insert(onConflict = REPLACE)
    public abstract void insert(PendingUpload pendingUpload);

    @Insert(onConflict = REPLACE)
    public abstract void insertAll(Iterable<PendingUpload> pendingUploads);

    @Update(onConflict = REPLACE)
    public abstract void update(PendingUpload pendingUpload);

    @Update(onConflict = REPLACE)
    public abstract void updateAll(Iterable<PendingUpload> pendingUploads);

    @Delete
    public abstract void delete(PendingUpload pendingUpload);

    @Delete
    public abstract void deleteAll(Iterable<PendingUpload> pendingUploads);

    @Query("DELETE FROM PendingUpload")
    public abstract void deleteAll();

    @Query("SELECT COUNT(*) FROM PendingUpload WHERE is_failed = 1")
    public abstract Integer getFailedCount();

    public boolean hasFailedUploads() {
        // COUNT(*) always returns one row, so the unboxing here gets a number, which is zero when
        // no row has failed.
        return getFailedCount() > 0;
    }

    /**
     * Makes every failed row eligible for getNext again.
     */
    @Query("UPDATE PendingUpload SET is_failed = 0 WHERE is_failed = 1")
    public abstract void restoreFailedUploads();

    @Query("SELECT COUNT(*) FROM PendingUpload WHERE is_server_full = 1")
    public abstract Integer getServerFullCount();

    public boolean hasServerFullUploads() {
        return getServerFullCount() > 0;
    }

    @Query("UPDATE PendingUpload SET is_server_full = 0 WHERE is_server_full = 1")
    public abstract void restoreServerFullUploads();

    @Query("SELECT COUNT(*) FROM PendingUpload")
    public abstract Flowable<Integer> getCount();

    /**
     * Counts only the rows queued for the given refreshable plugin id, re-emitting as the table
     * changes.
     */
    @Query("SELECT COUNT(*) FROM PendingUpload where refreshable_id =:refreshablePluginId")
    public abstract Flowable<Integer> getCount(int refreshablePluginId);
}
