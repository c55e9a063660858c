/*
 * Builds the version-3 Room database for the PendingUpload and PendingDownload tables and checks
 * its schema. The open helper creates both tables and a master table holding the identity hash on
 * a fresh install. After migrations it compares each table with the expected column set and throws
 * on any difference. The invalidation tracker watches both tables, clearAllTables empties them in
 * one transaction, and each DAO is built lazily once per database and then reused.
 */
package com.gallavio.room;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import com.gallavio.client.transfer.download.PendingDownloadDao;
import com.gallavio.client.transfer.download.PendingDownloadDao_Impl;
import com.gallavio.client.transfer.upload.PendingUploadDao;
import com.gallavio.client.transfer.upload.PendingUploadDao_Impl;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings("unchecked")
public class AppDatabase_Impl extends AppDatabase {
  /**
   * Volatile so the unlocked first read in the DAO getters sees a DAO that is fully built.
   */
  private volatile PendingUploadDao _pendingUploadDao;

  private volatile PendingDownloadDao _pendingDownloadDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate is given version 3 and the identity hash; both must agree with the version in
    // AppDatabase and the hash written into room_master_table below.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // These column definitions are the same ones validateMigration expects, so a change to one
        // must be made in both places.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `PendingUpload` (`item_id` INTEGER NOT NULL, `refreshable_id` INTEGER NOT NULL, `date` INTEGER NOT NULL, `media_type` TEXT, `is_manual` INTEGER NOT NULL, `is_forced` INTEGER NOT NULL, `is_large_item` INTEGER NOT NULL, `is_low_priority` INTEGER NOT NULL, `is_failed` INTEGER NOT NULL, `is_server_full` INTEGER NOT NULL, `is_pause_forced` INTEGER NOT NULL, PRIMARY KEY(`item_id`, `refreshable_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `PendingDownload` (`item_id` INTEGER NOT NULL, `refreshable_id` INTEGER NOT NULL, `date` INTEGER NOT NULL, `media_type` TEXT, `forced_directory` TEXT, `is_manual` INTEGER NOT NULL, `is_forced` INTEGER NOT NULL, `is_large_item` INTEGER NOT NULL, `is_low_priority` INTEGER NOT NULL, `is_failed` INTEGER NOT NULL, `is_device_full` INTEGER NOT NULL, `is_pause_forced` INTEGER NOT NULL, PRIMARY KEY(`item_id`, `refreshable_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on a fixed id keeps a single row, so writing it again overwrites the
        // stored hash instead of adding a second row.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"c47ca4273b1f3c7af2e44830c9e34ef2\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the two entity tables are dropped; room_master_table stays.
        _db.execSQL("DROP TABLE IF EXISTS `PendingUpload`");
        _db.execSQL("DROP TABLE IF EXISTS `PendingDownload`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks is null when no callbacks were registered on the builder, so the loop is
        // skipped.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The open database is stored before the invalidation tracker is set up on it and before
        // the callbacks run.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Runs after migrations: it builds the expected TableInfo for each table, reads the real one
      // from the database and throws at the first table that differs. In each Column the third
      // argument is not-null and the fourth is the position in the primary key. For example
      // item_id is (true, 1) and refreshable_id is (true, 2), which matches PRIMARY KEY(item_id,
      // refreshable_id), while media_type is (false, 0): nullable and not part of the key.
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // The initial capacity of 11 equals the number of PendingUpload columns put below.
        final HashMap<String, TableInfo.Column> _columnsPendingUpload = new HashMap<String, TableInfo.Column>(11);
        _columnsPendingUpload.put("item_id", new TableInfo.Column("item_id", "INTEGER", true, 1));
        _columnsPendingUpload.put("refreshable_id", new TableInfo.Column("refreshable_id", "INTEGER", true, 2));
        _columnsPendingUpload.put("date", new TableInfo.Column("date", "INTEGER", true, 0));
        _columnsPendingUpload.put("media_type", new TableInfo.Column("media_type", "TEXT", false, 0));
        _columnsPendingUpload.put("is_manual", new TableInfo.Column("is_manual", "INTEGER", true, 0));
        _columnsPendingUpload.put("is_forced", new TableInfo.Column("is_forced", "INTEGER", true, 0));
        _columnsPendingUpload.put("is_large_item", new TableInfo.Column("is_large_item", "INTEGER", true, 0));
        _columnsPendingUpload.put("is_low_priority", new TableInfo.Column("is_low_priority", "INTEGER", true, 0));
        _columnsPendingUpload.put("is_failed", new TableInfo.Column("is_failed", "INTEGER", true, 0));
        _columnsPendingUpload.put("is_server_full", new TableInfo.Column("is_server_full", "INTEGER", true, 0));
        _columnsPendingUpload.put("is_pause_forced", new TableInfo.Column("is_pause_forced", "INTEGER", true, 0));
        // Empty sets mean the table must have no foreign keys and no indices; adding either to the
        // table would require adding it here too.
        final HashSet<TableInfo.ForeignKey> _foreignKeysPendingUpload = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPendingUpload = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPendingUpload = new TableInfo("PendingUpload", _columnsPendingUpload, _foreignKeysPendingUpload, _indicesPendingUpload);
        final TableInfo _existingPendingUpload = TableInfo.read(_db, "PendingUpload");
        if (! _infoPendingUpload.equals(_existingPendingUpload)) {
          throw new IllegalStateException("Migration didn't properly handle PendingUpload(com.gallavio.client.transfer.upload.PendingUpload).\n"
                  + " Expected:\n" + _infoPendingUpload + "\n"
                  + " Found:\n" + _existingPendingUpload);
        }
        // Same check for PendingDownload, which has 12 columns: it adds forced_directory and has
        // is_device_full where PendingUpload has is_server_full.
        final HashMap<String, TableInfo.Column> _columnsPendingDownload = new HashMap<String, TableInfo.Column>(12);
        _columnsPendingDownload.put("item_id", new TableInfo.Column("item_id", "INTEGER", true, 1));
        _columnsPendingDownload.put("refreshable_id", new TableInfo.Column("refreshable_id", "INTEGER", true, 2));
        _columnsPendingDownload.put("date", new TableInfo.Column("date", "INTEGER", true, 0));
        _columnsPendingDownload.put("media_type", new TableInfo.Column("media_type", "TEXT", false, 0));
        _columnsPendingDownload.put("forced_directory", new TableInfo.Column("forced_directory", "TEXT", false, 0));
        _columnsPendingDownload.put("is_manual", new TableInfo.Column("is_manual", "INTEGER", true, 0));
        _columnsPendingDownload.put("is_forced", new TableInfo.Column("is_forced", "INTEGER", true, 0));
        _columnsPendingDownload.put("is_large_item", new TableInfo.Column("is_large_item", "INTEGER", true, 0));
        _columnsPendingDownload.put("is_low_priority", new TableInfo.Column("is_low_priority", "INTEGER", true, 0));
        _columnsPendingDownload.put("is_failed", new TableInfo.Column("is_failed", "INTEGER", true, 0));
        _columnsPendingDownload.put("is_device_full", new TableInfo.Column("is_device_full", "INTEGER", true, 0));
        _columnsPendingDownload.put("is_pause_forced", new TableInfo.Column("is_pause_forced", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPendingDownload = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPendingDownload = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPendingDownload = new TableInfo("PendingDownload", _columnsPendingDownload, _foreignKeysPendingDownload, _indicesPendingDownload);
        final TableInfo _existingPendingDownload = TableInfo.read(_db, "PendingDownload");
        if (! _infoPendingDownload.equals(_existingPendingDownload)) {
          throw new IllegalStateException("Migration didn't properly handle PendingDownload(com.gallavio.client.transfer.download.PendingDownload).\n"
                  + " Expected:\n" + _infoPendingDownload + "\n"
                  + " Found:\n" + _existingPendingDownload);
        }
      }
    }, "c47ca4273b1f3c7af2e44830c9e34ef2");
    // The helper opens the database file named in the configuration and calls the callback above
    // on create, open and upgrade.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Queries that read these two tables are told when either table changes.
    return new InvalidationTracker(this, "PendingUpload","PendingDownload");
  }

  @Override
  public void clearAllTables() {
    // Uses Room's main-thread check for this call.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes commit together. If either throws, endTransaction in the finally block runs
      // without the success mark and rolls the transaction back.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `PendingUpload`");
      _db.execSQL("DELETE FROM `PendingDownload`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public PendingUploadDao pendingUploadDao() {
    // Double-checked locking: the fast path skips the lock once the DAO exists, and the check
    // inside the lock stops two threads from each making one.
    if (_pendingUploadDao != null) {
      return _pendingUploadDao;
    } else {
      synchronized(this) {
        if(_pendingUploadDao == null) {
          _pendingUploadDao = new PendingUploadDao_Impl(this);
        }
        return _pendingUploadDao;
      }
    }
  }

  @Override
  public PendingDownloadDao pendingDownloadDao() {
    // Same lazy, build-once pattern as pendingUploadDao.
    if (_pendingDownloadDao != null) {
      return _pendingDownloadDao;
    } else {
      synchronized(this) {
        if(_pendingDownloadDao == null) {
          _pendingDownloadDao = new PendingDownloadDao_Impl(this);
        }
        return _pendingDownloadDao;
      }
    }
  }
}
