/*
 * Creates and upgrades the SQLite file flyne.db, which holds one tweetnews table built from the
 * DBCols names. A fresh install runs the full create statement at version 3. A database at version
 * 1 or 2 gets the shortText and provider columns added in place, and any other upgrade drops the
 * table and builds it again, losing its rows.
 */
package com.jv.flyne.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "DatabaseHelper";
    private static final String DATABASE_NAME = "flyne.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade; at 4, every existing database would take
     * the drop-and-recreate branch, because the ALTER branch requires newVersion to be 3.
     */
    private static final int DATABASE_VERSION = 3;

    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table " + DBCols.TABLE_NAME + " ("
            + DBCols._ID + " integer primary key autoincrement, "
            + DBCols.KEY_USER + " text, "
            + DBCols.KEY_LIST + " text, "
            + DBCols.KEY_LIST_ID + " text, "
            + DBCols.KEY_READ + " integer, "
            + DBCols.KEY_SAVED + " integer, "
            + DBCols.KEY_SOURCE + " text, "
            + DBCols.KEY_SOURCE_REAL_NAME + " text, "
            + DBCols.KEY_SOURCE_RETWEETED + " text,"
            + DBCols.KEY_TWEET + " text, "
            + DBCols.KEY_URL + " text,"
            + DBCols.KEY_IMGURL + " text, "
            + DBCols.KEY_PUBDATE + " date, "
            + DBCols.KEY_TWEETID + " text, "
            + DBCols.KEY_RETWEET_COUNT + " integer, "
            + DBCols.KEY_FAV_COUNT + " integer, "
            + DBCols.KEY_PROFILEPIC_URL + " text, "
            + DBCols.KEY_PROFILE_BANNER_URL + " text, "
            + DBCols.KEY_ARTICLE + " text, "
            + DBCols.KEY_PROVIDER + " text, "
            + DBCols.KEY_SHORT_TEXT + " text, "
            + DBCols.KEY_TITLE + " text,"
            + DBCols.KEY_IS_MEDIA + " integer, "
            + DBCols.KEY_IS_VIDEO + " integer, "
            + DBCols.KEY_VIDEO_ID + " text);";

    public DatabaseHelper(Context context) {
        // With a null cursor factory, SQLiteDatabase uses its default cursors.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        Log.w(TAG, "CREATING TWEET DATABASE");
        database.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");


        //todo this needs to be tested, maybe I can try upgrade to each version here instead of alter tables
        if (oldVersion < 3 && newVersion == 3) {
            // Example: going from version 2 to 3 keeps every row and adds the two columns, which
            // are null in the existing rows.
            db.execSQL("ALTER TABLE " + DBCols.TABLE_NAME + " ADD " + DBCols.KEY_SHORT_TEXT + " text");
            db.execSQL("ALTER TABLE " + DBCols.TABLE_NAME + " ADD " + DBCols.KEY_PROVIDER + " text");
        } else {
            // Every other version pair loses the stored rows; onCreate then rebuilds the table
            // from DATABASE_CREATE.
            db.execSQL("DROP TABLE IF EXISTS " + DBCols.TABLE_NAME);
            onCreate(db);
        }
    }

}
