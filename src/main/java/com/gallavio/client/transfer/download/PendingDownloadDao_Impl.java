/*
 * Implements the PendingDownloadDao operations against the PendingDownload table of a
 * RoomDatabase. Writes go through adapters and shared statements built once in the constructor,
 * and each runs between beginTransaction and endTransaction, so a failure before
 * setTransactionSuccessful rolls the whole call back. One-shot reads bind their arguments to a
 * pooled RoomSQLiteQuery, copy the first cursor row into a new PendingDownload column by column,
 * and close the cursor and release the query in finally. The Flowable reads hand a Callable to
 * RxRoom, which runs it again whenever the PendingDownload table is invalidated. Their query
 * objects live as long as that Callable and are released only in its finalize.
 */
package com.gallavio.client.transfer.download;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.RxRoom;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.arch.persistence.room.util.StringUtil;
import android.database.Cursor;

import io.reactivex.Flowable;

import java.lang.Boolean;
import java.lang.Exception;
import java.lang.Integer;
import java.lang.Iterable;
import java.lang.Override;
import java.lang.String;
import java.lang.StringBuilder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room implementation of PendingDownloadDao for the PendingDownload table (schema version 3).
 */
@SuppressWarnings("unchecked")
public class PendingDownloadDao_Impl extends PendingDownloadDao {
  /**
   * Every statement and query in this class runs on this database, and every write opens its
   * transaction here.
   */
  private final RoomDatabase __db;

  /**
   * Builds and binds the INSERT OR REPLACE statement for all twelve columns. It is shared by
   * insert and insertAll.
   */
  private final EntityInsertionAdapter __insertionAdapterOfPendingDownload;

  /**
   * Deletes rows by the composite key of item_id and refreshable_id. Every other column of the
   * passed entity is ignored.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfPendingDownload;

  /**
   * Rewrites all twelve columns of the row whose item_id and refreshable_id match the passed
   * entity.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfPendingDownload;

  /**
   * The three shared statements have no arguments. Each is acquired before its transaction and
   * released after it ends.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfRestoreFailedDownloads;

  private final SharedSQLiteStatement __preparedStmtOfRestoreDeviceFullDownloads;

  /**
   * Only builds the statement holders. Nothing touches the database until a method is called.
   */
  public PendingDownloadDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPendingDownload = new EntityInsertionAdapter<PendingDownload>(__db) {
      @Override
      public String createQuery() {
        // REPLACE means that inserting a row whose item_id and refreshable_id already exist
        // deletes the old row first. The newest insert always wins, and nothing is thrown for a
        // duplicate.
        return "INSERT OR REPLACE INTO `PendingDownload`(`item_id`,`refreshable_id`,`date`,`media_type`,`forced_directory`,`is_manual`,`is_forced`,`is_large_item`,`is_low_priority`,`is_failed`,`is_device_full`,`is_pause_forced`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PendingDownload value) {
        // Placeholders are numbered from 1 in the column order of the INSERT list. Reordering
        // either side without the other would store values in the wrong columns.
        stmt.bindLong(1, value.getItemId());
        stmt.bindLong(2, value.getRefreshableId());
        stmt.bindLong(3, value.getDate());
        // A null media type is stored as SQL NULL. In getNext's CASE it then matches no branch and
        // sorts before picture.
        if (value.getMediaType() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getMediaType());
        }
        if (value.getForcedDirectory() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getForcedDirectory());
        }
        // SQLite has no boolean type, so each flag is stored as 1 or 0. The readers below turn any
        // nonzero value back into true.
        final int _tmp6;
        _tmp6 = value.isManual() ? 1 : 0;
        stmt.bindLong(6, _tmp6);
        final int _tmp7;
        _tmp7 = value.isForced() ? 1 : 0;
        stmt.bindLong(7, _tmp7);
        final int _tmp8;
        _tmp8 = value.isLargeItem() ? 1 : 0;
        stmt.bindLong(8, _tmp8);
        final int _tmp9;
        _tmp9 = value.isLowPriority() ? 1 : 0;
        stmt.bindLong(9, _tmp9);
        final int _tmp10;
        _tmp10 = value.isFailed() ? 1 : 0;
        stmt.bindLong(10, _tmp10);
        final int _tmp11;
        _tmp11 = value.isDeviceFull() ? 1 : 0;
        stmt.bindLong(11, _tmp11);
        final int _tmp12;
        _tmp12 = value.isPauseForced() ? 1 : 0;
        stmt.bindLong(12, _tmp12);
      }
    };
    this.__deletionAdapterOfPendingDownload = new EntityDeletionOrUpdateAdapter<PendingDownload>(__db) {
      @Override
      public String createQuery() {
        // Only the key is bound, so a stale copy of a row still deletes the current row with the
        // same key.
        return "DELETE FROM `PendingDownload` WHERE `item_id` = ? AND `refreshable_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PendingDownload value) {
        stmt.bindLong(1, value.getItemId());
        stmt.bindLong(2, value.getRefreshableId());
      }
    };
    this.__updateAdapterOfPendingDownload = new EntityDeletionOrUpdateAdapter<PendingDownload>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE resolves a uniqueness conflict by removing the other row instead of failing
        // the update.
        return "UPDATE OR REPLACE `PendingDownload` SET `item_id` = ?,`refreshable_id` = ?,`date` = ?,`media_type` = ?,`forced_directory` = ?,`is_manual` = ?,`is_forced` = ?,`is_large_item` = ?,`is_low_priority` = ?,`is_failed` = ?,`is_device_full` = ?,`is_pause_forced` = ? WHERE `item_id` = ? AND `refreshable_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PendingDownload value) {
        stmt.bindLong(1, value.getItemId());
        stmt.bindLong(2, value.getRefreshableId());
        stmt.bindLong(3, value.getDate());
        if (value.getMediaType() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getMediaType());
        }
        if (value.getForcedDirectory() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getForcedDirectory());
        }
        final int _tmp6;
        _tmp6 = value.isManual() ? 1 : 0;
        stmt.bindLong(6, _tmp6);
        final int _tmp7;
        _tmp7 = value.isForced() ? 1 : 0;
        stmt.bindLong(7, _tmp7);
        final int _tmp8;
        _tmp8 = value.isLargeItem() ? 1 : 0;
        stmt.bindLong(8, _tmp8);
        final int _tmp9;
        _tmp9 = value.isLowPriority() ? 1 : 0;
        stmt.bindLong(9, _tmp9);
        final int _tmp10;
        _tmp10 = value.isFailed() ? 1 : 0;
        stmt.bindLong(10, _tmp10);
        final int _tmp11;
        _tmp11 = value.isDeviceFull() ? 1 : 0;
        stmt.bindLong(11, _tmp11);
        final int _tmp12;
        _tmp12 = value.isPauseForced() ? 1 : 0;
        stmt.bindLong(12, _tmp12);
        // The WHERE key is bound from the same getters as placeholders 1 and 2. An update
        // therefore never moves a row to a different key; it only rewrites that row's other
        // columns.
        stmt.bindLong(13, value.getItemId());
        stmt.bindLong(14, value.getRefreshableId());
      }
    };
    // SharedSQLiteStatement lets repeated calls reuse one compiled statement. acquire and release
    // must come in pairs.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM PendingDownload";
        return _query;
      }
    };
    // Clears the failed flag on every row, which makes those rows visible to getNext again.
    this.__preparedStmtOfRestoreFailedDownloads = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE PendingDownload SET is_failed = 0 WHERE is_failed = 1";
        return _query;
      }
    };
    this.__preparedStmtOfRestoreDeviceFullDownloads = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE PendingDownload SET is_device_full = 0 WHERE is_device_full = 1";
        return _query;
      }
    };
  }

  @Override
  public void insert(PendingDownload pendingItem) {
    // If the adapter throws, setTransactionSuccessful is skipped and endTransaction rolls the
    // write back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfPendingDownload.insert(pendingItem);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(Iterable<PendingDownload> pendingItems) {
    __db.beginTransaction();
    try {
      // The whole Iterable goes in one transaction, so either all rows are written or, on an
      // exception, none are.
      __insertionAdapterOfPendingDownload.insert(pendingItems);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(PendingDownload pendingItem) {
    __db.beginTransaction();
    try {
      __updateAdapterOfPendingDownload.handle(pendingItem);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateAll(Iterable<PendingDownload> pendingItems) {
    __db.beginTransaction();
    try {
      // Each entity is matched by its own key. An entity with no matching row changes nothing, and
      // the batch carries on.
      __updateAdapterOfPendingDownload.handleMultiple(pendingItems);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(PendingDownload pendingItem) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfPendingDownload.handle(pendingItem);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll(Iterable<PendingDownload> pendingItems) {
    __db.beginTransaction();
    try {
      // Removes one row per key in a single transaction. Keys with no row are skipped.
      __deletionAdapterOfPendingDownload.handleMultiple(pendingItems);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // The statement is acquired outside the try, yet released in its finally. The release
    // therefore runs after endTransaction on both success and failure.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Releasing returns the compiled statement for the next call. It must stay after
      // endTransaction, because the statement is used inside the transaction.
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void restoreFailedDownloads() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfRestoreFailedDownloads.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRestoreFailedDownloads.release(_stmt);
    }
  }

  @Override
  public void restoreDeviceFullDownloads() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfRestoreDeviceFullDownloads.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRestoreDeviceFullDownloads.release(_stmt);
    }
  }

  @Override
  protected Flowable<List<PendingDownload>> getAll() {
    // getAll has no arguments, so one query object serves every emission of the Flowable.
    final String _sql = "SELECT * FROM PendingDownload";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table-name array tells RxRoom which invalidations trigger a re-query. Any write to
    // PendingDownload re-runs call, even when no row has changed.
    return RxRoom.createFlowable(__db, new String[]{"PendingDownload"}, new Callable<List<PendingDownload>>() {
      @Override
      public List<PendingDownload> call() throws Exception {
        // A fresh cursor is opened for every emission and closed in the finally below, so no
        // cursor outlives one call.
        final Cursor _cursor = __db.query(_statement);
        try {
          // Column indexes are looked up by name once per emission. getColumnIndexOrThrow fails
          // fast if the table lacks a column.
          final int _cursorIndexOfItemId = _cursor.getColumnIndexOrThrow("item_id");
          final int _cursorIndexOfRefreshableId = _cursor.getColumnIndexOrThrow("refreshable_id");
          final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
          final int _cursorIndexOfMediaType = _cursor.getColumnIndexOrThrow("media_type");
          final int _cursorIndexOfForcedDirectory = _cursor.getColumnIndexOrThrow("forced_directory");
          final int _cursorIndexOfManual = _cursor.getColumnIndexOrThrow("is_manual");
          final int _cursorIndexOfForced = _cursor.getColumnIndexOrThrow("is_forced");
          final int _cursorIndexOfLargeItem = _cursor.getColumnIndexOrThrow("is_large_item");
          final int _cursorIndexOfLowPriority = _cursor.getColumnIndexOrThrow("is_low_priority");
          final int _cursorIndexOfFailed = _cursor.getColumnIndexOrThrow("is_failed");
          final int _cursorIndexOfDeviceFull = _cursor.getColumnIndexOrThrow("is_device_full");
          final int _cursorIndexOfPauseForced = _cursor.getColumnIndexOrThrow("is_pause_forced");
          // The list is presized to the cursor's row count. An empty table yields an empty list,
          // not null.
          final List<PendingDownload> _result = new ArrayList<PendingDownload>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final PendingDownload _item;
            _item = new PendingDownload();
            final long _tmpItemId;
            _tmpItemId = _cursor.getLong(_cursorIndexOfItemId);
            _item.setItemId(_tmpItemId);
            final int _tmpRefreshableId;
            _tmpRefreshableId = _cursor.getInt(_cursorIndexOfRefreshableId);
            _item.setRefreshableId(_tmpRefreshableId);
            final long _tmpDate;
            _tmpDate = _cursor.getLong(_cursorIndexOfDate);
            _item.setDate(_tmpDate);
            final String _tmpMediaType;
            _tmpMediaType = _cursor.getString(_cursorIndexOfMediaType);
            _item.setMediaType(_tmpMediaType);
            final String _tmpForcedDirectory;
            _tmpForcedDirectory = _cursor.getString(_cursorIndexOfForcedDirectory);
            _item.setForcedDirectory(_tmpForcedDirectory);
            final boolean _tmpManual;
            final int _tmpIntManual;
            _tmpIntManual = _cursor.getInt(_cursorIndexOfManual);
            // Any nonzero integer reads as true. For example, a stored 1 gives true and a stored 0
            // gives false.
            _tmpManual = _tmpIntManual != 0;
            _item.setManual(_tmpManual);
            final boolean _tmpForced;
            final int _tmpIntForced;
            _tmpIntForced = _cursor.getInt(_cursorIndexOfForced);
            _tmpForced = _tmpIntForced != 0;
            _item.setForced(_tmpForced);
            final boolean _tmpLargeItem;
            final int _tmpIntLargeItem;
            _tmpIntLargeItem = _cursor.getInt(_cursorIndexOfLargeItem);
            _tmpLargeItem = _tmpIntLargeItem != 0;
            _item.setLargeItem(_tmpLargeItem);
            final boolean _tmpLowPriority;
            final int _tmpIntLowPriority;
            _tmpIntLowPriority = _cursor.getInt(_cursorIndexOfLowPriority);
            _tmpLowPriority = _tmpIntLowPriority != 0;
            _item.setLowPriority(_tmpLowPriority);
            final boolean _tmpFailed;
            final int _tmpIntFailed;
            _tmpIntFailed = _cursor.getInt(_cursorIndexOfFailed);
            _tmpFailed = _tmpIntFailed != 0;
            _item.setFailed(_tmpFailed);
            final boolean _tmpDeviceFull;
            final int _tmpIntDeviceFull;
            _tmpIntDeviceFull = _cursor.getInt(_cursorIndexOfDeviceFull);
            _tmpDeviceFull = _tmpIntDeviceFull != 0;
            _item.setDeviceFull(_tmpDeviceFull);
            final boolean _tmpPauseForced;
            final int _tmpIntPauseForced;
            _tmpIntPauseForced = _cursor.getInt(_cursorIndexOfPauseForced);
            _tmpPauseForced = _tmpIntPauseForced != 0;
            _item.setPauseForced(_tmpPauseForced);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The query is reused by every run of call, so it can only be released once the Callable
      // itself is collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public PendingDownload getNext(Boolean[] forced, Boolean[] largeItems) {
    // The SQL is built per call because the number of IN placeholders depends on the array
    // lengths.
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM PendingDownload WHERE is_failed = 0 AND is_forced IN(");
    final int _inputSize = forced.length;
    // One placeholder is written per element. For example, getNextSmall passes forced {true,
    // false} and largeItems {false}, which gives IN(?,?) and IN(?).
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND is_large_item IN(");
    final int _inputSize_1 = largeItems.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize_1);
    // SQLite accepts no space between the closing parenthesis and ORDER. LIMIT 1 means at most one
    // row ever reaches the cursor.
    _stringBuilder.append(")ORDER BY is_pause_forced DESC, is_manual DESC, is_low_priority ASC,CASE media_type WHEN 'picture' THEN 0 WHEN 'video' THEN 1 WHEN 'audio' THEN 2 WHEN 'file' THEN 3 END ASC, date DESC LIMIT 1");
    final String _sql = _stringBuilder.toString();
    // The forced values fill the first placeholders and the largeItems values the rest. For
    // getNextSmall that is 2 + 1 = 3 arguments, bound as 1, 0 and 0.
    final int _argCount = 0 + _inputSize + _inputSize_1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Boolean _item : forced) {
      final Integer _tmp;
      // A null Boolean binds SQL NULL. An IN test against NULL is never true, so a null element
      // matches no row.
      _tmp = _item == null ? null : (_item ? 1 : 0);
      if (_tmp == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _tmp);
      }
      _argIndex ++;
    }
    // _argIndex carries on from the first loop, which keeps the second list's values after the
    // first list's placeholders.
    for (Boolean _item : largeItems) {
      final Integer _tmp;
      _tmp = _item == null ? null : (_item ? 1 : 0);
      if (_tmp == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _tmp);
      }
      _argIndex ++;
    }
    // This runs synchronously on the caller's thread. Unlike the Flowable reads, it gives a single
    // answer and does not re-run on later changes.
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfItemId = _cursor.getColumnIndexOrThrow("item_id");
      final int _cursorIndexOfRefreshableId = _cursor.getColumnIndexOrThrow("refreshable_id");
      final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
      final int _cursorIndexOfMediaType = _cursor.getColumnIndexOrThrow("media_type");
      final int _cursorIndexOfForcedDirectory = _cursor.getColumnIndexOrThrow("forced_directory");
      final int _cursorIndexOfManual = _cursor.getColumnIndexOrThrow("is_manual");
      final int _cursorIndexOfForced = _cursor.getColumnIndexOrThrow("is_forced");
      final int _cursorIndexOfLargeItem = _cursor.getColumnIndexOrThrow("is_large_item");
      final int _cursorIndexOfLowPriority = _cursor.getColumnIndexOrThrow("is_low_priority");
      final int _cursorIndexOfFailed = _cursor.getColumnIndexOrThrow("is_failed");
      final int _cursorIndexOfDeviceFull = _cursor.getColumnIndexOrThrow("is_device_full");
      final int _cursorIndexOfPauseForced = _cursor.getColumnIndexOrThrow("is_pause_forced");
      final PendingDownload _result;
      // With no qualifying row, moveToFirst is false and the method returns null instead of
      // throwing.
      if(_cursor.moveToFirst()) {
        _result = new PendingDownload();
        final long _tmpItemId;
        _tmpItemId = _cursor.getLong(_cursorIndexOfItemId);
        _result.setItemId(_tmpItemId);
        final int _tmpRefreshableId;
        _tmpRefreshableId = _cursor.getInt(_cursorIndexOfRefreshableId);
        _result.setRefreshableId(_tmpRefreshableId);
        final long _tmpDate;
        _tmpDate = _cursor.getLong(_cursorIndexOfDate);
        _result.setDate(_tmpDate);
        final String _tmpMediaType;
        _tmpMediaType = _cursor.getString(_cursorIndexOfMediaType);
        _result.setMediaType(_tmpMediaType);
        final String _tmpForcedDirectory;
        _tmpForcedDirectory = _cursor.getString(_cursorIndexOfForcedDirectory);
        _result.setForcedDirectory(_tmpForcedDirectory);
        final boolean _tmpManual;
        final int _tmpIntManual;
        _tmpIntManual = _cursor.getInt(_cursorIndexOfManual);
        _tmpManual = _tmpIntManual != 0;
        _result.setManual(_tmpManual);
        final boolean _tmpForced;
        final int _tmpIntForced;
        _tmpIntForced = _cursor.getInt(_cursorIndexOfForced);
        _tmpForced = _tmpIntForced != 0;
        _result.setForced(_tmpForced);
        final boolean _tmpLargeItem;
        final int _tmpIntLargeItem;
        _tmpIntLargeItem = _cursor.getInt(_cursorIndexOfLargeItem);
        _tmpLargeItem = _tmpIntLargeItem != 0;
        _result.setLargeItem(_tmpLargeItem);
        final boolean _tmpLowPriority;
        final int _tmpIntLowPriority;
        _tmpIntLowPriority = _cursor.getInt(_cursorIndexOfLowPriority);
        _tmpLowPriority = _tmpIntLowPriority != 0;
        _result.setLowPriority(_tmpLowPriority);
        final boolean _tmpFailed;
        final int _tmpIntFailed;
        _tmpIntFailed = _cursor.getInt(_cursorIndexOfFailed);
        _tmpFailed = _tmpIntFailed != 0;
        _result.setFailed(_tmpFailed);
        final boolean _tmpDeviceFull;
        final int _tmpIntDeviceFull;
        _tmpIntDeviceFull = _cursor.getInt(_cursorIndexOfDeviceFull);
        _tmpDeviceFull = _tmpIntDeviceFull != 0;
        _result.setDeviceFull(_tmpDeviceFull);
        final boolean _tmpPauseForced;
        final int _tmpIntPauseForced;
        _tmpIntPauseForced = _cursor.getInt(_cursorIndexOfPauseForced);
        _tmpPauseForced = _tmpIntPauseForced != 0;
        _result.setPauseForced(_tmpPauseForced);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // The pooled query is released here because it is used by this one call only.
      _statement.release();
    }
  }

  @Override
  public PendingDownload get(long itemId, int refreshableId) {
    final String _sql = "SELECT * FROM PendingDownload WHERE item_id = ? AND refreshable_id = ?";
    // Two arguments fill the composite key. At most one row can match, since inserts replace rows
    // that share this key.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, itemId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, refreshableId);
    // The read is synchronous and is not wrapped in a transaction.
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfItemId = _cursor.getColumnIndexOrThrow("item_id");
      final int _cursorIndexOfRefreshableId = _cursor.getColumnIndexOrThrow("refreshable_id");
      final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
      final int _cursorIndexOfMediaType = _cursor.getColumnIndexOrThrow("media_type");
      final int _cursorIndexOfForcedDirectory = _cursor.getColumnIndexOrThrow("forced_directory");
      final int _cursorIndexOfManual = _cursor.getColumnIndexOrThrow("is_manual");
      final int _cursorIndexOfForced = _cursor.getColumnIndexOrThrow("is_forced");
      final int _cursorIndexOfLargeItem = _cursor.getColumnIndexOrThrow("is_large_item");
      final int _cursorIndexOfLowPriority = _cursor.getColumnIndexOrThrow("is_low_priority");
      final int _cursorIndexOfFailed = _cursor.getColumnIndexOrThrow("is_failed");
      final int _cursorIndexOfDeviceFull = _cursor.getColumnIndexOrThrow("is_device_full");
      final int _cursorIndexOfPauseForced = _cursor.getColumnIndexOrThrow("is_pause_forced");
      final PendingDownload _result;
      // A missing key gives null. The caller must check for null before using the result.
      if(_cursor.moveToFirst()) {
        _result = new PendingDownload();
        final long _tmpItemId;
        _tmpItemId = _cursor.getLong(_cursorIndexOfItemId);
        _result.setItemId(_tmpItemId);
        final int _tmpRefreshableId;
        _tmpRefreshableId = _cursor.getInt(_cursorIndexOfRefreshableId);
        _result.setRefreshableId(_tmpRefreshableId);
        final long _tmpDate;
        _tmpDate = _cursor.getLong(_cursorIndexOfDate);
        _result.setDate(_tmpDate);
        final String _tmpMediaType;
        _tmpMediaType = _cursor.getString(_cursorIndexOfMediaType);
        _result.setMediaType(_tmpMediaType);
        final String _tmpForcedDirectory;
        _tmpForcedDirectory = _cursor.getString(_cursorIndexOfForcedDirectory);
        _result.setForcedDirectory(_tmpForcedDirectory);
        final boolean _tmpManual;
        final int _tmpIntManual;
        _tmpIntManual = _cursor.getInt(_cursorIndexOfManual);
        _tmpManual = _tmpIntManual != 0;
        _result.setManual(_tmpManual);
        final boolean _tmpForced;
        final int _tmpIntForced;
        _tmpIntForced = _cursor.getInt(_cursorIndexOfForced);
        _tmpForced = _tmpIntForced != 0;
        _result.setForced(_tmpForced);
        final boolean _tmpLargeItem;
        final int _tmpIntLargeItem;
        _tmpIntLargeItem = _cursor.getInt(_cursorIndexOfLargeItem);
        _tmpLargeItem = _tmpIntLargeItem != 0;
        _result.setLargeItem(_tmpLargeItem);
        final boolean _tmpLowPriority;
        final int _tmpIntLowPriority;
        _tmpIntLowPriority = _cursor.getInt(_cursorIndexOfLowPriority);
        _tmpLowPriority = _tmpIntLowPriority != 0;
        _result.setLowPriority(_tmpLowPriority);
        final boolean _tmpFailed;
        final int _tmpIntFailed;
        _tmpIntFailed = _cursor.getInt(_cursorIndexOfFailed);
        _tmpFailed = _tmpIntFailed != 0;
        _result.setFailed(_tmpFailed);
        final boolean _tmpDeviceFull;
        final int _tmpIntDeviceFull;
        _tmpIntDeviceFull = _cursor.getInt(_cursorIndexOfDeviceFull);
        _tmpDeviceFull = _tmpIntDeviceFull != 0;
        _result.setDeviceFull(_tmpDeviceFull);
        final boolean _tmpPauseForced;
        final int _tmpIntPauseForced;
        _tmpIntPauseForced = _cursor.getInt(_cursorIndexOfPauseForced);
        _tmpPauseForced = _tmpIntPauseForced != 0;
        _result.setPauseForced(_tmpPauseForced);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * The isNull and empty-cursor branches return null. An aggregate COUNT always gives one non-null
   * row, so hasFailedDownloads receives a number.
   */
  @Override
  public Integer getFailedCount() {
    final String _sql = "SELECT COUNT(*) FROM PendingDownload WHERE is_failed = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final Integer _result;
      if(_cursor.moveToFirst()) {
        // Column 0 is the only column, the COUNT itself.
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getInt(0);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Integer getDeviceFullCount() {
    // Counts only rows whose device-full flag is 1, whatever their failed flag.
    final String _sql = "SELECT COUNT(*) FROM PendingDownload WHERE is_device_full = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final Integer _result;
      if(_cursor.moveToFirst()) {
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getInt(0);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Flowable<Integer> getCount() {
    final String _sql = "SELECT COUNT(*) FROM PendingDownload";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The count is recomputed on every invalidation of PendingDownload and emitted even when it is
    // unchanged.
    return RxRoom.createFlowable(__db, new String[]{"PendingDownload"}, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final Integer _result;
          if(_cursor.moveToFirst()) {
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              // getInt narrows the count to an int, which is enough for the number of rows counted
              // here.
              _result = _cursor.getInt(0);
            }
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Like getAll's query, this query is shared by every emission, so it is released only when
      // the Callable is collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Flowable<Integer> getCount(int refreshablePluginId) {
    // Only rows with the bound refreshable_id are counted. The table invalidation still re-runs
    // this count after writes to any refreshable.
    final String _sql = "SELECT COUNT(*) FROM PendingDownload where refreshable_id =?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The argument is bound once, before the Flowable exists. Every later run of call reuses this
    // value, so a new id needs a new getCount call.
    _statement.bindLong(_argIndex, refreshablePluginId);
    return RxRoom.createFlowable(__db, new String[]{"PendingDownload"}, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final Integer _result;
          if(_cursor.moveToFirst()) {
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              _result = _cursor.getInt(0);
            }
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Releasing the query here also drops the refreshable_id bound to it.
        _statement.release();
      }
    });
  }

}
