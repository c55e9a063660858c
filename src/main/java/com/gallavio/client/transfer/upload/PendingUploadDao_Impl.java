/*
 * Keeps the upload queue in SQLite through Room. Writes go through prebuilt insert, update and
 * delete adapters or through three reusable statements, and each runs inside its own transaction.
 * Reads either run once and return a row or a count, or return Flowables that re-run their query
 * whenever the PendingUpload table changes. Rows map field by field to PendingUpload objects, with
 * booleans stored as 1 or 0 and the media type as nullable text. getNext picks one upload by a
 * fixed ranking from the rows that are not failed and that match the forced and large-item values
 * given.
 */
package com.gallavio.client.transfer.upload;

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
 * Room implementation of PendingUploadDao for the PendingUpload table (schema version 3).
 */
@SuppressWarnings("unchecked")
public class PendingUploadDao_Impl extends PendingUploadDao {
  /**
   * The database that every statement and transaction here runs on; each adapter and shared
   * statement below is bound to it.
   */
  private final RoomDatabase __db;

  /**
   * Writes whole rows. Inserting an entry whose key already exists replaces the old row.
   */
  private final EntityInsertionAdapter __insertionAdapterOfPendingUpload;

  /**
   * Deletes by the pair item_id and refreshable_id, the only two values its bind reads.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfPendingUpload;

  /**
   * Rewrites all eleven columns of the row found by item_id and refreshable_id.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfPendingUpload;

  /**
   * Each shared statement holds one compiled statement that a call borrows with acquire and hands
   * back with release, so repeated calls do not compile the SQL again.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfRestoreFailedUploads;

  private final SharedSQLiteStatement __preparedStmtOfRestoreServerFullUploads;

  public PendingUploadDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPendingUpload = new EntityInsertionAdapter<PendingUpload>(__db) {
      @Override
      public String createQuery() {
        // There are eleven placeholders in column order. With OR REPLACE, SQLite deletes any
        // existing row with the same key and writes this one instead. Re-queuing an item therefore
        // resets every flag, failed and server-full included, to the new object's values.
        return "INSERT OR REPLACE INTO `PendingUpload`(`item_id`,`refreshable_id`,`date`,`media_type`,`is_manual`,`is_forced`,`is_large_item`,`is_low_priority`,`is_failed`,`is_server_full`,`is_pause_forced`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PendingUpload value) {
        stmt.bindLong(1, value.getItemId());
        stmt.bindLong(2, value.getRefreshableId());
        stmt.bindLong(3, value.getDate());
        // A null media type is bound explicitly as SQL NULL; only a non-null value goes through
        // bindString.
        if (value.getMediaType() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getMediaType());
        }
        // Each flag is stored as 1 for true and 0 for false. The readers below turn any nonzero
        // value back into true.
        final int _tmp5;
        _tmp5 = value.isManual() ? 1 : 0;
        stmt.bindLong(5, _tmp5);
        final int _tmp6;
        _tmp6 = value.isForced() ? 1 : 0;
        stmt.bindLong(6, _tmp6);
        final int _tmp7;
        _tmp7 = value.isLargeItem() ? 1 : 0;
        stmt.bindLong(7, _tmp7);
        final int _tmp8;
        _tmp8 = value.isLowPriority() ? 1 : 0;
        stmt.bindLong(8, _tmp8);
        final int _tmp9;
        _tmp9 = value.isFailed() ? 1 : 0;
        stmt.bindLong(9, _tmp9);
        final int _tmp10;
        _tmp10 = value.isServerFull() ? 1 : 0;
        stmt.bindLong(10, _tmp10);
        final int _tmp11;
        _tmp11 = value.isPauseForced() ? 1 : 0;
        stmt.bindLong(11, _tmp11);
      }
    };
    this.__deletionAdapterOfPendingUpload = new EntityDeletionOrUpdateAdapter<PendingUpload>(__db) {
      @Override
      public String createQuery() {
        // Only the two key columns are bound, so the other fields of the passed object have no
        // effect on which row is deleted.
        return "DELETE FROM `PendingUpload` WHERE `item_id` = ? AND `refreshable_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PendingUpload value) {
        stmt.bindLong(1, value.getItemId());
        stmt.bindLong(2, value.getRefreshableId());
      }
    };
    this.__updateAdapterOfPendingUpload = new EntityDeletionOrUpdateAdapter<PendingUpload>(__db) {
      @Override
      public String createQuery() {
        // Placeholders 1 to 11 carry the new values, and 12 and 13 locate the row by its key. OR
        // REPLACE lets the update overwrite another row that would otherwise clash on a uniqueness
        // constraint.
        return "UPDATE OR REPLACE `PendingUpload` SET `item_id` = ?,`refreshable_id` = ?,`date` = ?,`media_type` = ?,`is_manual` = ?,`is_forced` = ?,`is_large_item` = ?,`is_low_priority` = ?,`is_failed` = ?,`is_server_full` = ?,`is_pause_forced` = ? WHERE `item_id` = ? AND `refreshable_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PendingUpload value) {
        stmt.bindLong(1, value.getItemId());
        stmt.bindLong(2, value.getRefreshableId());
        stmt.bindLong(3, value.getDate());
        if (value.getMediaType() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getMediaType());
        }
        final int _tmp5;
        _tmp5 = value.isManual() ? 1 : 0;
        stmt.bindLong(5, _tmp5);
        final int _tmp6;
        _tmp6 = value.isForced() ? 1 : 0;
        stmt.bindLong(6, _tmp6);
        final int _tmp7;
        _tmp7 = value.isLargeItem() ? 1 : 0;
        stmt.bindLong(7, _tmp7);
        final int _tmp8;
        _tmp8 = value.isLowPriority() ? 1 : 0;
        stmt.bindLong(8, _tmp8);
        final int _tmp9;
        _tmp9 = value.isFailed() ? 1 : 0;
        stmt.bindLong(9, _tmp9);
        final int _tmp10;
        _tmp10 = value.isServerFull() ? 1 : 0;
        stmt.bindLong(10, _tmp10);
        final int _tmp11;
        _tmp11 = value.isPauseForced() ? 1 : 0;
        stmt.bindLong(11, _tmp11);
        // The WHERE pair is read from the same object as the SET values, so the key columns are
        // written back unchanged and only the other nine columns can change.
        stmt.bindLong(12, value.getItemId());
        stmt.bindLong(13, value.getRefreshableId());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Empties the whole queue, rows of every refreshable id included.
        final String _query = "DELETE FROM PendingUpload";
        return _query;
      }
    };
    this.__preparedStmtOfRestoreFailedUploads = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Marks every failed upload as not failed. getNext only considers rows with is_failed = 0,
        // so these rows become eligible again.
        final String _query = "UPDATE PendingUpload SET is_failed = 0 WHERE is_failed = 1";
        return _query;
      }
    };
    this.__preparedStmtOfRestoreServerFullUploads = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Clears the server-full mark on every row. Unlike is_failed, this column is not in
        // getNext's WHERE clause.
        final String _query = "UPDATE PendingUpload SET is_server_full = 0 WHERE is_server_full = 1";
        return _query;
      }
    };
  }

  @Override
  public void insert(PendingUpload pendingItem) {
    // Every write follows the same steps: begin, run, mark successful, and end in finally. If the
    // statement throws, the mark is never set and endTransaction rolls the change back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfPendingUpload.insert(pendingItem);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(Iterable<PendingUpload> pendingItems) {
    __db.beginTransaction();
    try {
      // The whole collection is written in one transaction, so an error on any element leaves none
      // of them inserted.
      __insertionAdapterOfPendingUpload.insert(pendingItems);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(PendingUpload pendingItem) {
    __db.beginTransaction();
    try {
      // handle returns the number of changed rows, and that count is dropped here. Updating an
      // entry that has no row changes nothing and raises no error.
      __updateAdapterOfPendingUpload.handle(pendingItem);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateAll(Iterable<PendingUpload> pendingItems) {
    __db.beginTransaction();
    try {
      // All updates in the collection share one transaction, so a failure on any of them leaves
      // none applied.
      __updateAdapterOfPendingUpload.handleMultiple(pendingItems);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(PendingUpload pendingItem) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfPendingUpload.handle(pendingItem);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll(Iterable<PendingUpload> pendingItems) {
    __db.beginTransaction();
    try {
      // Each element is deleted by its key pair inside one transaction. Elements with no matching
      // row are skipped without error.
      __deletionAdapterOfPendingUpload.handleMultiple(pendingItems);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // The shared statement is acquired before the transaction and released in finally after it
    // ends, so it goes back even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void restoreFailedUploads() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfRestoreFailedUploads.acquire();
    __db.beginTransaction();
    try {
      // The count of changed rows is ignored. When no row is failed the update leaves the table as
      // it is.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRestoreFailedUploads.release(_stmt);
    }
  }

  @Override
  public void restoreServerFullUploads() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfRestoreServerFullUploads.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRestoreServerFullUploads.release(_stmt);
    }
  }

  @Override
  protected Flowable<List<PendingUpload>> getAll() {
    final String _sql = "SELECT * FROM PendingUpload";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The Flowable re-runs the callable with the same statement whenever Room reports a change to
    // the PendingUpload table. Subscribers therefore get a whole new list after each of the writes
    // above.
    return RxRoom.createFlowable(__db, new String[]{"PendingUpload"}, new Callable<List<PendingUpload>>() {
      @Override
      public List<PendingUpload> call() throws Exception {
        // Each run opens a new cursor and closes it in finally. Only the query statement outlives
        // a run.
        final Cursor _cursor = __db.query(_statement);
        try {
          // Column positions are looked up by name once per run. A missing column throws rather
          // than reading the wrong field.
          final int _cursorIndexOfItemId = _cursor.getColumnIndexOrThrow("item_id");
          final int _cursorIndexOfRefreshableId = _cursor.getColumnIndexOrThrow("refreshable_id");
          final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
          final int _cursorIndexOfMediaType = _cursor.getColumnIndexOrThrow("media_type");
          final int _cursorIndexOfManual = _cursor.getColumnIndexOrThrow("is_manual");
          final int _cursorIndexOfForced = _cursor.getColumnIndexOrThrow("is_forced");
          final int _cursorIndexOfLargeItem = _cursor.getColumnIndexOrThrow("is_large_item");
          final int _cursorIndexOfLowPriority = _cursor.getColumnIndexOrThrow("is_low_priority");
          final int _cursorIndexOfFailed = _cursor.getColumnIndexOrThrow("is_failed");
          final int _cursorIndexOfServerFull = _cursor.getColumnIndexOrThrow("is_server_full");
          final int _cursorIndexOfPauseForced = _cursor.getColumnIndexOrThrow("is_pause_forced");
          // The list is sized to the row count. An empty table yields an empty list, never null.
          final List<PendingUpload> _result = new ArrayList<PendingUpload>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final PendingUpload _item;
            _item = new PendingUpload();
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
            // getString returns null for a NULL media_type, so the null written by the binders
            // survives the round trip.
            _tmpMediaType = _cursor.getString(_cursorIndexOfMediaType);
            _item.setMediaType(_tmpMediaType);
            final boolean _tmpManual;
            final int _tmpIntManual;
            _tmpIntManual = _cursor.getInt(_cursorIndexOfManual);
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
            final boolean _tmpServerFull;
            final int _tmpIntServerFull;
            _tmpIntServerFull = _cursor.getInt(_cursorIndexOfServerFull);
            _tmpServerFull = _tmpIntServerFull != 0;
            _item.setServerFull(_tmpServerFull);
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

      @Override
      protected void finalize() {
        // The statement is shared by every re-run, so it can only be released once the callable
        // itself is collected, not after each query.
        _statement.release();
      }
    });
  }

  @Override
  public PendingUpload getNext(Boolean[] forced, Boolean[] largeItems) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Each IN list gets one placeholder per array element. Example: forced {true, false} and
    // largeItems {false} build "is_forced IN(?,?) AND is_large_item IN(?)" and bind 1, 0, 0, so
    // forced and unforced small uploads both qualify.
    _stringBuilder.append("SELECT * FROM PendingUpload WHERE is_failed = 0 AND is_forced IN(");
    final int _inputSize = forced.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND is_large_item IN(");
    final int _inputSize_1 = largeItems.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize_1);
    // Rows are ranked pause-forced first, then manual, then not low priority, then pictures,
    // videos, audio and files in that order, and finally newest date first. Example: a manual
    // video dated 100 beats an automatic picture dated 200, because is_manual is compared before
    // media type. A media type outside the four makes CASE yield NULL, which SQLite sorts ahead of
    // 0 in ascending order.
    _stringBuilder.append(")ORDER BY is_pause_forced DESC, is_manual DESC, is_low_priority ASC,CASE media_type WHEN 'picture' THEN 0 WHEN 'video' THEN 1 WHEN 'audio' THEN 2 WHEN 'file' THEN 3 END ASC, date DESC LIMIT 1");
    final String _sql = _stringBuilder.toString();
    // Arguments are bound, counting from 1, in the order their placeholders appear: all forced
    // values first, then all largeItems values.
    final int _argCount = 0 + _inputSize + _inputSize_1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Boolean _item : forced) {
      final Integer _tmp;
      // A null element is bound as SQL NULL. A column compared against NULL inside IN is never
      // true, so such an element adds no matching rows.
      _tmp = _item == null ? null : (_item ? 1 : 0);
      if (_tmp == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _tmp);
      }
      _argIndex ++;
    }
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
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfItemId = _cursor.getColumnIndexOrThrow("item_id");
      final int _cursorIndexOfRefreshableId = _cursor.getColumnIndexOrThrow("refreshable_id");
      final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
      final int _cursorIndexOfMediaType = _cursor.getColumnIndexOrThrow("media_type");
      final int _cursorIndexOfManual = _cursor.getColumnIndexOrThrow("is_manual");
      final int _cursorIndexOfForced = _cursor.getColumnIndexOrThrow("is_forced");
      final int _cursorIndexOfLargeItem = _cursor.getColumnIndexOrThrow("is_large_item");
      final int _cursorIndexOfLowPriority = _cursor.getColumnIndexOrThrow("is_low_priority");
      final int _cursorIndexOfFailed = _cursor.getColumnIndexOrThrow("is_failed");
      final int _cursorIndexOfServerFull = _cursor.getColumnIndexOrThrow("is_server_full");
      final int _cursorIndexOfPauseForced = _cursor.getColumnIndexOrThrow("is_pause_forced");
      final PendingUpload _result;
      // LIMIT 1 leaves at most one row. With no eligible row the method returns null.
      if(_cursor.moveToFirst()) {
        _result = new PendingUpload();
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
        final boolean _tmpServerFull;
        final int _tmpIntServerFull;
        _tmpIntServerFull = _cursor.getInt(_cursorIndexOfServerFull);
        _tmpServerFull = _tmpIntServerFull != 0;
        _result.setServerFull(_tmpServerFull);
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
      // Unlike the Flowable queries, this statement is used once, so it is released as soon as the
      // cursor closes.
      _statement.release();
    }
  }

  @Override
  public Integer getFailedCount() {
    // COUNT(*) always returns exactly one non-null row, so the result is the number of failed
    // rows, and 0 when none has failed.
    final String _sql = "SELECT COUNT(*) FROM PendingUpload WHERE is_failed = 1";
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
  public Integer getServerFullCount() {
    // Same shape as getFailedCount, counting the rows marked server-full instead.
    final String _sql = "SELECT COUNT(*) FROM PendingUpload WHERE is_server_full = 1";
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
    final String _sql = "SELECT COUNT(*) FROM PendingUpload";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Emits the table size again after each change to PendingUpload, and emits 0 when the queue is
    // empty.
    return RxRoom.createFlowable(__db, new String[]{"PendingUpload"}, new Callable<Integer>() {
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
        _statement.release();
      }
    });
  }

  @Override
  public Flowable<Integer> getCount(int refreshablePluginId) {
    final String _sql = "SELECT COUNT(*) FROM PendingUpload where refreshable_id =?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The plugin id is bound once, when the Flowable is built. Every re-run reuses that binding,
    // so counting for another id needs a new call.
    _statement.bindLong(_argIndex, refreshablePluginId);
    return RxRoom.createFlowable(__db, new String[]{"PendingUpload"}, new Callable<Integer>() {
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
        _statement.release();
      }
    });
  }

}
