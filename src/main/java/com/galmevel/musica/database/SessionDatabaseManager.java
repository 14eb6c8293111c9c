/*
 * Keeps one shared SessionDatabaseManager per process, with its own static dbHelper taken from the
 * ApplicationKSPlayer application object the first time a manager is constructed. queryCursor asks
 * that helper for its database and returns no cursor. A failure while getting the database is
 * printed and rethrown wrapped in IllegalStateException.
 */
package com.galmevel.musica.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galmevel.musica.ApplicationKSPlayer;

public class SessionDatabaseManager {

    /**
     * Static and separate from DatabaseManager's field, though both are read from the same
     * application field.
     */
    private static AppDatabaseHelper dbHelper;
    private static SessionDatabaseManager instance;

    public Context context;

    public SessionDatabaseManager(Context context) {
        this.context = context;
        // Later constructions keep the helper already stored and do not read the application
        // again.
        if (dbHelper == null) {
            // The application context must be an ApplicationKSPlayer, or this cast throws
            // ClassCastException.
            dbHelper = ((ApplicationKSPlayer) this.context.getApplicationContext()).databaseHelper;
        }
    }

    /**
     * Synchronized so two threads cannot both build an instance; the context passed on the first
     * call is kept and later contexts are ignored.
     */
    public static synchronized SessionDatabaseManager getInstance(Context context) {
        if (instance == null) {
            instance = new SessionDatabaseManager(context);
        }
        return instance;
    }

    private void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * The cursor is never assigned, so this always returns null; a getDatabase failure is thrown.
     */
    public Cursor queryCursor() {
        Cursor cursor = null;
        SQLiteDatabase db;
        try {
            db = dbHelper.getDatabase();
        } catch (Exception e) {
            closeCursor(cursor);
            e.printStackTrace();
            cursor = null;
            throw new IllegalStateException(e);
        }
        return cursor;
    }
}
