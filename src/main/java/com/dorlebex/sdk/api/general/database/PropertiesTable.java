/*
 * Keeps a key and text value store in PropertiesTable, used in two ways. An app property bundle is
 * spread over one row per JSON key. A whole JSON object can also be stored as text under a single
 * key. Both writers share one key space, so insertProperties under an existing property key
 * replaces that row, and loadAppProperties returns every row, including such stored objects, as
 * flat string entries. All methods run under the shared lock through the manager's counted
 * connection.
 */
package com.dorlebex.sdk.api.general.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorlebex.sdk.api.general.utils.Logger;
import com.dorlebex.sdk.api.general.utils.PropertiesBundle;

import java.util.Iterator;

import org.json.JSONObject;

public class PropertiesTable extends BaseDatabaseTable {
    private final String logTag = PropertiesTable.class.getName();

    public PropertiesTable(DatabaseManager dbHelper, Object lock) {
        super(dbHelper, lock);

    }

    public static synchronized void createTable(SQLiteDatabase db) {
        if (db != null) {
            // The key column is the primary key, so each key maps to exactly one value.
            String table_createCommand = "CREATE TABLE PropertiesTable(COLUMN_PROPERTY_KEY TEXT PRIMARY KEY ,COLUMN_PROPERTY_VALUE TEXT)";
            db.execSQL(table_createCommand);
        }
    }

    public static synchronized void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns null for an empty table or on error; otherwise every row becomes a string entry, so
     * an object written by insertProperties comes back as its JSON text rather than a nested
     * object.
     */
    public synchronized PropertiesBundle loadAppProperties() {
        PropertiesBundle properties = null;
        if (dbHelper != null) {
            synchronized (lock) {
                SQLiteDatabase database = dbHelper.openDatabase();
                Cursor cursor = null;
                try {

                    cursor = database.query("PropertiesTable", null, null, null, null, null, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        JSONObject propertiesJson = new JSONObject();
                        cursor.moveToFirst();
                        do {
                            String key = cursor.getString(cursor.getColumnIndex("COLUMN_PROPERTY_KEY"));
                            String value = cursor.getString(cursor.getColumnIndex("COLUMN_PROPERTY_VALUE"));
                            propertiesJson.put(key, value);
                        } while (cursor.moveToNext());
                        cursor.close();
                        properties = new PropertiesBundle(propertiesJson);
                    }
                } catch (Exception e) {
                    Logger.error(logTag, "Error when trying to load app properties: " + e.getMessage());
                } finally {
                    if (cursor != null)
                        cursor.close();
                    dbHelper.closeDatabase();
                }
                logOperation(DbOperation.LOAD, "loadAppProperties", "PropertiesTable", 0);
            }

        }
        return properties;
    }

    public synchronized void insertAppProperties(PropertiesBundle properties) {
        // Skips a null bundle, a null JSON object and one with no keys, so nothing opens the
        // database for them.
        if (dbHelper != null && properties != null && properties.getProperties() != null && properties.getProperties().length() > 0) {
            synchronized (lock) {
                int rowsAffected = 0;
                SQLiteDatabase database = dbHelper.openDatabase();
                // All keys go into one transaction; an exception partway through leaves it
                // unmarked, and every row written by this call is rolled back.
                database.beginTransaction();
                try {
                    ContentValues values = new ContentValues();
                    JSONObject propertiesJson = properties.getProperties();
                    Iterator<String> keys = propertiesJson.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // The ContentValues object is reused, but each pass overwrites both
                        // columns before inserting; for example {"a":"1","b":"x"} writes the rows
                        // (a,"1") and (b,"x").
                        values.put("COLUMN_PROPERTY_KEY", key);
                        values.put("COLUMN_PROPERTY_VALUE", propertiesJson.getString(key));
                        int id = (int) database.insertWithOnConflict("PropertiesTable", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                        // Counts rows whose insert returned a row ID; a replaced key counts once.
                        if (id != -1)
                            rowsAffected++;
                    }
                    database.setTransactionSuccessful();
                } catch (Exception ex) {
                    Logger.error(logTag, "Error when trying to insert app properties : " + ex.getMessage());
                } finally {
                    database.endTransaction();
                    dbHelper.closeDatabase();
                }
                logOperation(DbOperation.INSERT, "insertAppProperties", "PropertiesTable", rowsAffected);
            }
        }
    }

    /**
     * Saves the object's whole toString text under one key, replacing any earlier row with that
     * key.
     */
    public synchronized void insertProperties(String key, JSONObject propertiesJson) {
        if (dbHelper != null && propertiesJson != null && key != null) {
            synchronized (lock) {
                SQLiteDatabase database = dbHelper.openDatabase();
                database.beginTransaction();
                try {
                    ContentValues values = new ContentValues();
                    values.put("COLUMN_PROPERTY_KEY", key);
                    values.put("COLUMN_PROPERTY_VALUE", propertiesJson.toString());
                    database.insertWithOnConflict("PropertiesTable", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    database.setTransactionSuccessful();
                } catch (Exception ex) {
                    Logger.error(logTag, "Error when trying to insert properties : " + ex.getMessage());
                } finally {
                    database.endTransaction();
                    dbHelper.closeDatabase();
                }
                logOperation(DbOperation.INSERT, "insertProperties", "PropertiesTable", 0);
            }
        }
    }

    /**
     * Parses the stored text back into a JSONObject; text that is not an object, such as a plain
     * value written by insertAppProperties under the same key, makes the constructor throw, and
     * the result stays null.
     */
    public synchronized JSONObject loadProperties(String key) {
        JSONObject properties = null;
        if (dbHelper != null && key != null) {
            synchronized (lock) {
                SQLiteDatabase database = dbHelper.openDatabase();
                Cursor cursor = null;
                try {

                    cursor = database.query("PropertiesTable", null, "COLUMN_PROPERTY_KEY=?", new String[]{key}, null, null, null);
                    // A missing key gives an empty cursor and a null result without an error.
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        String propertiesValue = cursor.getString(cursor.getColumnIndex("COLUMN_PROPERTY_VALUE"));
                        properties = new JSONObject(propertiesValue);
                        cursor.close();
                    }
                } catch (Exception e) {
                    Logger.error(logTag, "Error when trying to load properties: " + e.getMessage());
                } finally {
                    if (cursor != null)
                        cursor.close();
                    dbHelper.closeDatabase();
                }
                logOperation(DbOperation.LOAD, "loadProperties", "PropertiesTable", 0);
            }

        }
        return properties;
    }
}
