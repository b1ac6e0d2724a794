/*
 * Stand-in for ActiveAndroid's com.activeandroid.ActiveAndroid (ActiveAndroid, the SQLite ORM, is
 * not served by any registry): opens the ORM's own database and wraps its transactions.
 */
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Entry point of the ORM. The tables of the Model classes are created lazily, the first time each
 * class is saved or queried, so no list of models is needed here.
 */
public final class ActiveAndroid {

    /**
     * File name of the ORM's database, apart from the app's own WIKKING_DB.
     */
    static final String DATABASE_NAME = "calnonix_orm.db";

    private static SQLiteDatabase sDatabase;

    private ActiveAndroid() {
    }

    /**
     * Opens (creating it if needed) the ORM database in the context's database folder. Calling it
     * again closes the previous database and opens the one of the new context.
     */
    public static void initialize(Context context) {
        synchronized (ActiveAndroid.class) {
            if (sDatabase != null && sDatabase.isOpen()) {
                sDatabase.close();
            }
            TableInfo.reset();
            sDatabase = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        }
    }

    /**
     * The open ORM database, for the query classes. Throws IllegalStateException before
     * initialize(Context).
     */
    public static SQLiteDatabase getDatabase() {
        synchronized (ActiveAndroid.class) {
            if (sDatabase == null || !sDatabase.isOpen()) {
                throw new IllegalStateException("ActiveAndroid.initialize(Context) has not been called");
            }
            return sDatabase;
        }
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    /**
     * Commits when setTransactionSuccessful() was called since beginTransaction(), else rolls back.
     */
    public static void endTransaction() {
        getDatabase().endTransaction();
    }
}
