/*
 * Keeps one SQLite open helper per database name, turns foreign-key enforcement on for writable
 * connections, and creates tables from a Table description. getInstance caches helpers in a static
 * map, so callers asking for the same name share one instance. createTableIfNeeded either moves a
 * table out of a separate per-table database file, by attaching it, reading its column info,
 * recreating the table and copying the rows, or runs the CREATE statement built by
 * getCreateSQLCommand. If that move fails, the old file is kept and an empty table is created.
 */
package com.gallavio.platform.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.gallavio.storage.Table;
import com.gallavio.storage.TableUtils;
import com.gallavio.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG_LOG = "DatabaseHelper";

    /**
     * Keyed by database name; entries are never removed, so each helper lasts for the process and
     * keeps the Context it was first built with.
     */
    private static Map<String, DatabaseHelper> dbHelpers = new HashMap<String, DatabaseHelper>();

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which does nothing here.
     */
    private static final int GALLAVIO_DATABASE_VERSION = 3;

    private Context context;

    private DatabaseHelper(Context context, String name) {
        super(context, name, null, GALLAVIO_DATABASE_VERSION);
        this.context = context;
        
    }

    /**
     * Synchronized so two threads asking for the same name cannot build two helpers; later calls
     * with a different Context still get the helper made with the first one.
     */
    public static synchronized DatabaseHelper getInstance(Context context, String name) {
        if (!dbHelpers.containsKey(name)) {
            dbHelpers.put(name, new DatabaseHelper(context, name));
        }
        return dbHelpers.get(name);
    }

    @Override
    public void onUpgrade(SQLiteDatabase paramSQLiteDatabase, int paramInt1, int paramInt2) {
        //empty
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys=ON;"); 
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // The pragma is per connection, so it is set again on every open.
        if (!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }
    
    /**
     * If a separate per-table file named dbName exists, its table is copied into db and the file
     * is deleted once the copy succeeds. Otherwise the table is created from the schema.
     */
    public synchronized void createTableIfNeeded(SQLiteDatabase db, String dbName, Table table) {
        File oldDbFile = context.getDatabasePath(dbName);
        if (oldDbFile.exists()) {
            String tblName = table.getName();
            
            // log level 1: info
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Found old db file " + dbName + " for table " + tblName 
                        + ". Migrating it to single db.");
            }
            // The alias comes from the table name, e.g. table contacts is attached as db_contacts;
            // the finally block detaches it whatever happens.
            String attachedDb = "db_" + tblName;
            Cursor c = null;
            try {
                String attachCmd = "ATTACH DATABASE \"" + oldDbFile.getPath() + "\" AS " + attachedDb + ";";
                db.execSQL(attachCmd);
                // table_info returns one row per column with name, type and pk; if it returns no
                // rows, nothing is created or copied, yet success is still logged and the file is
                // deleted.
                String infoQuery = "PRAGMA " + attachedDb + ".table_info("+tblName+");";
                c = db.rawQuery(infoQuery,null);
                if (c.moveToFirst()) {
                    TableUtils.TableField[] fields = new TableUtils.TableField[c.getCount()];
                    for(int i=0; i<fields.length; i++) {
                        c.moveToPosition(i);
                        String name = c.getString(c.getColumnIndex("name"));
                        String type = c.getString(c.getColumnIndex("type"));
                        // pk holds the column's 1-based position in the primary key, so only the
                        // first key column is marked here.
                        boolean primKey = c.getInt(c.getColumnIndex("pk")) == 1;
                        
                        fields[i] = new TableUtils.TableField(name,type,primKey);
                    }
                    
                    // The table is rebuilt from the types declared in the old file, not from the
                    // Table argument.
                    String createQuery = TableUtils.generateCreateTableQuery(tblName, fields);
                    if (Log.isLoggable(Log.INFO)) {
                        Log.info(TAG_LOG, "Creating table in new db with query: "+createQuery);
                    }
                    db.execSQL(createQuery);
                    if (Log.isLoggable(Log.INFO)) {
                        Log.info(TAG_LOG, "Migrating data");
                    }
                    // SELECT * copies by column position, which relies on the new table having the
                    // same column order as the attached one.
                    db.execSQL("INSERT INTO "+tblName+" SELECT * FROM "+attachedDb+"."+tblName+";");
                    
                }
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Migrating succeeded");
                }
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Failed to migrate table " + tblName, ex);
                // Keep the old file so its data is not lost; the table starts empty meanwhile.
                db.execSQL(getCreateSQLCommand(table));
                // Returning skips the file deletion below, while the finally block still closes
                // the cursor and detaches.
                return;
            } finally {
                if (c != null) {
                    try {
                        c.close();
                    } catch (Exception ex) {
                        //do nothing
                    }
                }
                try {
                    db.execSQL("DETACH " + attachedDb + ";");
                } catch (Exception ex) {
                    Log.error(TAG_LOG, "Failed to detach table " + tblName, ex);
                }
            }

           if (Log.isLoggable(Log.INFO)) {
               Log.info(TAG_LOG, "Deleting " + dbName + " after migration");
           }
           // Reached only after the try block completed; the result of delete is not checked.
           oldDbFile.delete();

        } else {
            db.execSQL(getCreateSQLCommand(table));
        }
    }

    
    /**
     * Return the CREATE command for a table. Depending on the column types we
     * set up the correct collation.
     */
    protected String getCreateSQLCommand(Table table) {

        StringBuffer sb = new StringBuffer();

        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append(table.getName());
        sb.append(" (");

        List<String> uniqueColumns = new ArrayList<String>();

        for (int i = 0; i < table.getArity(); i++) {
            String name = table.getColName(i);

            if (i > 0) {
                sb.append(", ");
            }

            // Per-column bit flags; a null array means no column has constraints.
            int[] constraints = table.getColsConstraint();
            // bit 1: unique constraint
            if (constraints != null && (constraints[i] & 1) != 0) {
                // All flagged columns end up in one table-level UNIQUE clause, so they are unique
                // as a combination rather than each on its own.
                uniqueColumns.add(name);    
            }

            sb.append(name);
            sb.append(" ");

            // A type outside these three cases leaves the column with no declared type.
            switch (table.getColType(i)) {
                // string
                case Table.STRING_TYPE:
                    sb.append("text");
                    break;

                // case insensitive string
                case 2:
                    sb.append("text");
                    sb.append(" collate nocase");
                    break;

                // integer
                case Table.INT_TYPE:
                    sb.append("integer");
                    break;
            }

            // E.g. key index 0 of integer type with autoincrement set gives "id integer PRIMARY
            // KEY AUTOINCREMENT".
            if (i == table.getKeyIdx()) {
                sb.append(" PRIMARY KEY");
                if (table.getSchema().getAutoincrement()) {
                    if (table.getColType(table.getKeyIdx()) != Table.INT_TYPE) {
                        throw new IllegalArgumentException("Autoincrement can only be applied to long keys");
                    }
                    sb.append(" AUTOINCREMENT");
                }
            }
        }

        // E.g. columns a and b flagged unique add ", UNIQUE(a, b)".
        if (uniqueColumns.size() > 0) {
            sb.append(", UNIQUE(");
            int i = 0;

            for (String column : uniqueColumns) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(column);
                i++;
            }
            sb.append(")");
        }

        // E.g. "CREATE TABLE IF NOT EXISTS t (id integer PRIMARY KEY, name text collate nocase);";
        // IF NOT EXISTS leaves an existing table untouched.
        sb.append(");");
        return sb.toString();
    }

}
