/*
 * Opens one SQLite database at schema version 1 and hands out a single lazily created instance per
 * process. It builds the install and properties table objects with one shared lock. openDatabase
 * and closeDatabase count opens and closes, so nested users share one connection that is closed
 * only when the count returns to zero. onCreate and onUpgrade pass the schema work on to the table
 * classes.
 */
package com.dorlebex.sdk.api.general.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorlebex.sdk.api.general.utils.Logger;

public class DatabaseManager extends SQLiteOpenHelper {

    private static final String logTag = "d";
    /**
     * Created on the first getInstance call; the Context given then is the one kept.
     */
    private static DatabaseManager instance;
    protected final Object lock = new Object();
    /**
     * Number of openDatabase calls not yet matched by closeDatabase.
     */
    private int openCount;
    private SQLiteDatabase database;
    private InstallEventTable installEventTable;
    private PropertiesTable propertiesTable;

    public DatabaseManager(Context context) {
        // The database name and version 1; raising the version makes SQLiteOpenHelper call
        // onUpgrade.
        super(context, "DORLEBEX_SDK_DATATBASE_1", null, 1);
        createTables();
    }

    public static DatabaseManager getInstance(Context context) {
        // Later calls return the existing instance and ignore their context argument.
        if (instance == null) {
            instance = new DatabaseManager(context);
        }
        return instance;
    }

    private void createTables() {
        installEventTable = new InstallEventTable(this, lock);
        propertiesTable = new PropertiesTable(this, lock);
    }

    public InstallEventTable getInstallEventTable() {
        return installEventTable;
    }

    public PropertiesTable getPropertiesTable() {
        return propertiesTable;
    }

    public synchronized SQLiteDatabase openDatabase() {
        openCount++;
        // Only the first open of a cycle calls getWritableDatabase; for example, open, open, close
        // keeps the count at 1 and the connection open, and the final close brings it to 0 and
        // closes. If opening fails, database keeps its previous value, null at first.
        if (openCount == 1) {
            try {
                this.database = this.getWritableDatabase();
            } catch (Exception e) {
                Logger.error(logTag, "Error when trying to open database: " + e.getMessage());
            }
        }
        return this.database;
    }

    public synchronized void closeDatabase() {
        if (openCount > 0) {
            openCount--;
        }
        // Closes whenever the count is zero after decrementing, including when it was already
        // zero.
        if (openCount == 0) {
            try {
                if (database != null) {
                    database.close();
                }
            } catch (Exception e) {
                Logger.error(logTag, "Error when trying to close database: " + e.getMessage());
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        InstallEventTable.createTable(db);
        PropertiesTable.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        InstallEventTable.upgradeTable(db, oldVersion, newVersion);
        PropertiesTable.upgradeTable(db, oldVersion, newVersion);
    }
}
