package com.galmevel.musica.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens no real file: the super call passes a null context, a null name and version 1.
 */
public class AppDatabaseHelper extends SQLiteOpenHelper {

    protected AppDatabaseHelper() {
        super(null, null, 1, null);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Always returns null, so callers get no database from this helper.
     */
    public SQLiteDatabase getDatabase() {
        return null;
    }
}
