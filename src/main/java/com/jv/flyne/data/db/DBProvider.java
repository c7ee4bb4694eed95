/*
 * Serves a single SQLite table through two URI shapes: the whole table, and one row addressed by
 * its tweet id. Every query returns at most a limited page, sorted by publish date unless the
 * caller gives an order. Each write that changes rows notifies observers of CONTENT_URI_ALL, and
 * every returned cursor watches that same URI, so any change refreshes any open cursor. bulkInsert
 * groups its inserts into one transaction and sends one notification for the batch.
 */
package com.jv.flyne.data.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.jv.flyne.SettingsActivity;
import com.jv.flyne.util.Constants;

/**
 * ContentProvider over the tweetnews table of DatabaseHelper.
 * CONTENT_URI_ALL addresses the whole table (query, insert, bulkInsert, update, delete);
 * CONTENT_URI_ITEM + "/" + Uri.encode(tweetId) addresses one row by its tweet id (update).
 */
public class DBProvider extends ContentProvider {

    private static final String AUTHORITY = "com.jv.flyne.provider";
    private static final String PATH_ALL = DBCols.TABLE_NAME;
    private static final String PATH_ITEM = DBCols.TABLE_NAME + "/item";

    public static final Uri CONTENT_URI_ALL = Uri.parse("content://" + AUTHORITY + "/" + PATH_ALL);
    public static final Uri CONTENT_URI_ITEM = Uri.parse("content://" + AUTHORITY + "/" + PATH_ITEM);

    /**
     * Query parameter giving the maximum number of rows a query returns.
     */
    private static final String QUERY_PARAMETER_LIMIT = "limit";
    /**
     * Rows returned by a query without the limit parameter: one page of the list.
     */
    private static final String DEFAULT_LIMIT = "20";

    private static final int ALL = 1;
    private static final int ITEM = 2;

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        uriMatcher.addURI(AUTHORITY, PATH_ALL, ALL);
        // "*" matches one path segment, so the tweet id must be URI-encoded as insert does.
        uriMatcher.addURI(AUTHORITY, PATH_ITEM + "/*", ITEM);
    }

    private DatabaseHelper dbHelper;

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database is opened on the first query or write.
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
        case ALL:
            return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + DBCols.TABLE_NAME;
        case ITEM:
            return "vnd.android.cursor.item/vnd." + AUTHORITY + "." + DBCols.TABLE_NAME;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Newest first by default, oldest first when the user set it. At most DEFAULT_LIMIT rows,
     * or the value of the limit query parameter.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uriMatcher.match(uri) != ALL) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (TextUtils.isEmpty(sortOrder)) {
            // The oldest-first setting is read on every query, so changing it takes effect on the
            // next load.
            sortOrder = DBCols.KEY_PUBDATE + (SettingsActivity.getOldestFirstPref(getContext()) ? " ASC" : " DESC");
        }
        String limit = uri.getQueryParameter(QUERY_PARAMETER_LIMIT);
        if (TextUtils.isEmpty(limit)) {
            // A URI with no limit parameter gives 20 rows; MenuAdapter's URI with limit=1000 gives
            // up to 1000.
            limit = DEFAULT_LIMIT;
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(DBCols.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder, limit);
        // All cursors watch the table URI, because notifyChange always reports on that URI.
        cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI_ALL);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (uriMatcher.match(uri) != ALL) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowId = db.insert(DBCols.TABLE_NAME, null, values);
        // SQLiteDatabase.insert returns -1 on failure, and then no change is reported.
        if (rowId == -1) {
            return null;
        }
        notifyChange();
        // The returned URI has the shape update accepts for a single row.
        return Uri.withAppendedPath(CONTENT_URI_ITEM, Uri.encode(values.getAsString(DBCols.KEY_TWEETID)));
    }

    /**
     * Inserts all rows in one transaction.
     * @return number of rows inserted
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] valuesArray) {
        if (uriMatcher.match(uri) != ALL) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        int inserted = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (ContentValues values : valuesArray) {
                // A row that fails to insert is skipped and not counted, and the transaction is
                // still committed with the rest.
                if (db.insert(DBCols.TABLE_NAME, null, values) != -1) {
                    inserted++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (Constants._debug) Log.v(Constants.TAG, "DBProvider bulkInsert: " + inserted + " rows");
        if (inserted > 0) {
            // One notification for the batch instead of one per row.
            notifyChange();
        }
        return inserted;
    }

    /**
     * On CONTENT_URI_ITEM only the row whose tweet id is the last path segment is updated, further
     * narrowed by the selection if one is given.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        switch (uriMatcher.match(uri)) {
        case ALL:
            break;
        case ITEM:
            // For .../item/123 with selection "read = ?" and arguments {"0"}, this builds
            // "KEY_TWEETID = ? AND (read = ?)" with arguments {"123", "0"}. The parentheses keep
            // an OR in the caller's selection inside the tweet-id match.
            String where = DBCols.KEY_TWEETID + " = ?";
            if (!TextUtils.isEmpty(selection)) {
                where = where + " AND (" + selection + ")";
            }
            int argCount = selectionArgs == null ? 0 : selectionArgs.length;
            String[] args = new String[argCount + 1];
            // getLastPathSegment returns the decoded segment, which undoes the Uri.encode used
            // when the URI was built.
            args[0] = uri.getLastPathSegment();
            if (argCount > 0) {
                System.arraycopy(selectionArgs, 0, args, 1, argCount);
            }
            selection = where;
            selectionArgs = args;
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int updated = db.update(DBCols.TABLE_NAME, values, selection, selectionArgs);
        if (updated > 0) {
            notifyChange();
        }
        return updated;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (uriMatcher.match(uri) != ALL) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // A null selection deletes every row, as SQLiteDatabase.delete does.
        int deleted = db.delete(DBCols.TABLE_NAME, selection, selectionArgs);
        if (deleted > 0) {
            notifyChange();
        }
        return deleted;
    }

    private void notifyChange() {
        // A null observer means every registered observer is told, including the one that made the
        // change.
        getContext().getContentResolver().notifyChange(CONTENT_URI_ALL, null);
    }

}
