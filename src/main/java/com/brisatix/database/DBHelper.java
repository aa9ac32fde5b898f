package com.brisatix.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brisatix.database.tables.AbstractTable;
import com.brisatix.database.tables.PlayedTable;
import com.brisatix.database.tables.SettingsTable;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's SQLite database. Works on any AbstractTable: rows are read with the table's columns
 * and where clause, and each row becomes an instance of the table's output class through its
 * (Cursor) constructor.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "brisatix.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Set once by initInstance; getInstance returns null until that has run.
     */
    private static DBHelper instance = null;

    public static void initInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton never holds on to an activity.
            instance = new DBHelper(context.getApplicationContext());
        }
    }

    public static DBHelper getInstance() {
        return instance;
    }

    private DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet, or from onUpgrade; a table added
        // later needs a higher version to reach existing installs.
        db.execSQL(PlayedTable.CREATE_TABLE);
        db.execSQL(SettingsTable.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists; the create statements are IF NOT EXISTS, so this is safe to rerun.
        onCreate(db);
    }

    /**
     * Returns the first row matching the id as the table's output object, or null when there is
     * no such row.
     */
    public Object get(AbstractTable table, String id) {
        Cursor c = getReadableDatabase().query(table.getTableName(), table.getAllColumns(),
                table.getWhereClause(id), null, null, null, null);
        try {
            // Only the first row is turned into an object, even when the where clause matches
            // several.
            return c.moveToFirst() ? createObject(table, c) : null;
        } finally {
            // Closed in finally, so a constructor that throws still releases the cursor.
            c.close();
        }
    }

    /**
     * Returns every row matching the id (every row of the table for PlayedTable with a null id);
     * an empty list when nothing matches.
     */
    public List<Object> getMultiple(AbstractTable table, String id) {
        List<Object> result = new ArrayList<>();
        Cursor c = getReadableDatabase().query(table.getTableName(), table.getAllColumns(),
                table.getWhereClause(id), null, null, null, null);
        try {
            while (c.moveToNext()) {
                result.add(createObject(table, c));
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Saves the row, replacing an existing row with the same primary key (the id the values were
     * built with).
     */
    public void insert(AbstractTable table, ContentValues values, String id) {
        // REPLACE deletes the old row and inserts the new one, so columns missing from values fall
        // back to their defaults instead of keeping the old data.
        getWritableDatabase().insertWithOnConflict(table.getTableName(), null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    private Object createObject(AbstractTable table, Cursor c) {
        try {
            // getConstructor finds only public constructors, so the output class needs a public
            // (Cursor) one; it reads the row the cursor is on.
            return Class.forName(table.getOutputClassName()).getConstructor(Cursor.class).newInstance(c);
        } catch (ReflectiveOperationException e) {
            // An exception thrown inside the constructor also lands here, wrapped as
            // InvocationTargetException; the cause holds the real error.
            throw new IllegalStateException("No (Cursor) constructor for " + table.getOutputClassName(), e);
        }
    }
}
