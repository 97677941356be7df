/*
 * Stores one parameters string per app ID in InstallEventTable, always going through the manager's
 * counted connection under the shared lock. Inserting an app ID that already exists replaces its
 * row. Loading builds an InstallRecord from the parameters of the first matching row. Deleting
 * removes one app's row, or every row when the app ID is null.
 */
package com.dorlebex.sdk.api.general.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorlebex.sdk.api.general.utils.Logger;
import com.dorlebex.sdk.api.structure.InstallRecord;

public class InstallEventTable extends BaseDatabaseTable {

    private final String logTag = InstallEventTable.class.getName();

    public InstallEventTable(DatabaseManager dbHelper, Object lock) {
        super(dbHelper, lock);
    }

    public static synchronized void createTable(SQLiteDatabase db) {
        if (db != null) {
            // The app ID is the primary key, so the table holds at most one row per app.
            String table_createCommand = "CREATE TABLE InstallEventTable(COLUMN_APP_ID TEXT PRIMARY KEY,COLUMN_PARAMS TEXT)";

            db.execSQL(table_createCommand);
        }
    }

    /**
     * No-op, so rows and columns survive a version change unchanged.
     */
    public static synchronized void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * With CONFLICT_REPLACE, inserting an existing app ID deletes the old row and writes the new
     * one, so rowsAffected is still 1; the insert returns -1 on failure. Without reaching
     * setTransactionSuccessful, endTransaction rolls the insert back.
     */
    public synchronized void insertRecord(InstallRecord record) {
        if (dbHelper != null && record != null) {
            synchronized (lock) {
                int rowsAffected = 0;
                SQLiteDatabase db = dbHelper.openDatabase();
                try {
                    db.beginTransaction();
                    ContentValues values = new ContentValues();
                    values.put("COLUMN_APP_ID", record.getAppId());
                    values.put("COLUMN_PARAMS", record.getParams());
                    // The returned row ID is cast to int only to compare it with -1.
                    int id = (int) db.insertWithOnConflict("InstallEventTable", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    if (id != -1)
                        rowsAffected++;
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    Logger.error(logTag, "Error when trying to insert sdk record data: " + e.getMessage());
                } finally {
                    db.endTransaction();
                    dbHelper.closeDatabase();
                }

                logOperation(DbOperation.INSERT, "InsertRecord", "InstallEventTable", rowsAffected);
            }
        }
    }

    /**
     * A null appId queries the whole table and uses whichever row the cursor returns first; the
     * InstallRecord is built from the parameters column alone. The logged count is the number of
     * matching rows, and the result stays null when none match or an error occurs.
     */
    public synchronized InstallRecord loadRecord(String appId) {
        InstallRecord record = null;
        if (dbHelper != null) {
            synchronized (lock) {
                int rowsAffected = 0;
                SQLiteDatabase database = dbHelper.openDatabase();
                Cursor cursor = null;
                try {
                    String selection = null;
                    String[] selectionArgs = null;
                    if (appId != null) {
                        selection = "COLUMN_APP_ID=?";
                        selectionArgs = new String[]{appId};
                    }

                    cursor = database.query("InstallEventTable", null, selection, selectionArgs, null, null, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        rowsAffected = cursor.getCount();
                        cursor.moveToFirst();
                        // getColumnIndex returns -1 for a missing column; the resulting exception
                        // is caught and the record stays null.
                        String params = cursor.getString(cursor.getColumnIndex("COLUMN_PARAMS"));
                        record = new InstallRecord(params);
                    }
                } catch (Exception e) {
                    Logger.error(logTag, "Error when trying to load install record: " + e.getMessage());
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    dbHelper.closeDatabase();
                }

                logOperation(DbOperation.LOAD, "load sdk record", "InstallEventTable", rowsAffected);
            }
        }
        return record;
    }

    public synchronized void deleteRecord(String appId) {
        if (dbHelper != null) {
            synchronized (lock) {
                // clearTable takes the same lock again, which Java monitors allow from the holding
                // thread, and does its own open and close.
                if (appId == null)
                    clearTable("InstallEventTable");
                else {
                    int rowsAffected = 0;
                    SQLiteDatabase database = dbHelper.openDatabase();
                    try {
                        database.beginTransaction();
                        // delete returns the number of removed rows, 0 when the app ID is absent.
                        rowsAffected = database.delete("InstallEventTable",
                                "COLUMN_APP_ID=?",
                                new String[]{appId});
                        if (rowsAffected == -1)
                            rowsAffected = 0;
                        database.setTransactionSuccessful();
                        database.endTransaction();
                    } catch (Exception e) {
                        Logger.error(logTag, "Error when trying to delete sdk record: " + e.getMessage());
                    } finally {
                        dbHelper.closeDatabase();
                    }

                    logOperation(DbOperation.DELETE, "Delete Install App SDK record", "InstallEventTable", rowsAffected);
                }
            }
        }
    }

}
