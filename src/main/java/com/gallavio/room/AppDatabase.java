/*
 * Declares the Room database that stores the PendingUpload and PendingDownload entities at schema
 * version 3, and hands out one shared instance of it. The migrations below take an older on-disk
 * database up to version 3 one step at a time. The DAO accessors are the entry points callers use
 * once they have the instance.
 */
package com.gallavio.room;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.migration.Migration;
import android.content.Context;
import android.support.annotation.NonNull;

import com.gallavio.client.transfer.download.PendingDownload;
import com.gallavio.client.transfer.download.PendingDownloadDao;
import com.gallavio.client.transfer.upload.PendingUpload;
import com.gallavio.client.transfer.upload.PendingUploadDao;

@Database(entities = {PendingUpload.class, PendingDownload.class}, version = 3, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {


    public static final String DATABASE_NAME = "fnbl_app_database";

    private static AppDatabase instance;

    // Builds the instance on the first call and returns the same one after that; synchronized
    // keeps two threads from both building it. Main-thread queries are allowed here. No
    // destructive fallback is set, so an on-disk version with no chain of migrations up to 3 fails
    // when it is opened.
    public static synchronized AppDatabase getInstance(Context context) {
        if (instance == null) {
            instance = Room.databaseBuilder(context, AppDatabase.class, DATABASE_NAME)       // Connection with room
                    .addMigrations(MIGRATION_1_2, MIGRATION_2_3)                                                          // Callback for database migrations
                    .allowMainThreadQueries()
                    .build();                               // Database built!
        }
        return instance;
    }

    // Every schema version change needs a migration instance, e.g. MIGRATION_2_3 handles
    // the changes from version 2 to version 3.
    public static Migration MIGRATION_1_2 = new Migration(1, 2) {
        // The column is NOT NULL, so it needs a default: existing rows get 0 when it is added.
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // Adds the is_pause_forced column to the PendingUpload table

            database.execSQL("ALTER TABLE PendingUpload " +
                    " ADD COLUMN is_pause_forced INTEGER NOT NULL default 0");

            database.isOpen();
        }
    };

    // Creates PendingDownload with the same columns, types, nullability and composite key that the
    // database checks for after migrating. A column added to or left out of this string would make
    // that check throw.
    public static Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {

            String CREATE_PENDING_DOWNLOAD_TABLE = "CREATE TABLE `PendingDownload` (" +
                    "`item_id` INTEGER NOT NULL, " +
                    "`refreshable_id` INTEGER NOT NULL, " +
                    "`date` INTEGER NOT NULL, " +
                    "`media_type` TEXT, " +
                    "`forced_directory` TEXT, " +
                    "`is_manual` INTEGER NOT NULL, " +
                    "`is_forced` INTEGER NOT NULL, " +
                    "`is_large_item` INTEGER NOT NULL, " +
                    "`is_low_priority` INTEGER NOT NULL, " +
                    "`is_failed` INTEGER NOT NULL, " +
                    "`is_device_full` INTEGER NOT NULL, " +
                    "`is_pause_forced` INTEGER NOT NULL, " +
                    "PRIMARY KEY(`item_id`, `refreshable_id`))";

            database.execSQL(CREATE_PENDING_DOWNLOAD_TABLE);

            database.isOpen();
        }
    };

    public abstract PendingUploadDao pendingUploadDao();

    public abstract PendingDownloadDao pendingDownloadDao();
}
