/*
 * Gives each table class the shared DatabaseManager, the lock that serializes database work, a
 * debug-log formatter and a whole-table delete. Subclasses open and close through the manager
 * while holding the lock.
 */
package com.dorlebex.sdk.api.general.database;

import android.database.sqlite.SQLiteDatabase;

import com.dorlebex.sdk.api.general.utils.Logger;

@SuppressWarnings("unused")
public class BaseDatabaseTable {
    private final String logTag = BaseDatabaseTable.class.getSimpleName();
    /**
     * The same object is passed to every table by DatabaseManager, so work on different tables is
     * serialized too.
     */
    protected final Object lock;
    protected DatabaseManager dbHelper;

    public BaseDatabaseTable(DatabaseManager dbHelper, Object lock) {
        this.dbHelper = dbHelper;
        this.lock = lock;
    }

    protected static void logOperation(DbOperation op, String methodName, String tableName, int count) {
        // The message is built only when logging is on; for example INSERT, "insertX", "Props", 3
        // yields "KD (insertX)  : Inserted [3] items into PropsDB Table", with the table name
        // joined straight onto "DB Table".
        if (Logger.enabled) {
            String operationType = "";

            switch (op) {
                case INSERT:
                    operationType = "KD (" + methodName + ")  : Inserted [" + count + "] items into "
                            + tableName + "DB Table";
                    break;
                case UPDATE:
                    operationType = "KD (" + methodName + ") :  Updated [" + count + "] items at "
                            + tableName + "DB Table";
                    break;
                case DELETE:
                    operationType = "KD (" + methodName + ") :  Deleted [" + count + "] items from "
                            + tableName + "DB Table";
                    break;
                case LOAD:
                    operationType = "KD (" + methodName + ") :  Loaded [" + count + "] items from "
                            + tableName + "DB Table";
                    break;
            }

            Logger.print("Dorlebex DataBase Print Log", operationType);
        }
    }

    /**
     * A delete with a null where clause removes every row and returns their count; holding the
     * lock from open to close keeps the manager's open counter balanced. A null dbHelper makes
     * this a no-op.
     */
    public void clearTable(String table) {
        int rowsDeleted;
        if (dbHelper != null) {
            synchronized (lock) {
                SQLiteDatabase dbDatabase = dbHelper.openDatabase();
                rowsDeleted = dbDatabase.delete(table, null, null);
                if (rowsDeleted == -1) {
                    rowsDeleted = 0;
                }
                logOperation(DbOperation.DELETE, "clearTable", table, rowsDeleted);
                dbHelper.closeDatabase();
            }
        }
    }

    public enum DbOperation {
        INSERT, UPDATE, DELETE, LOAD
    }
}
