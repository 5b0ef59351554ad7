/*
 * Stores and reads stat rows in table "y" through four fixed paths: one for inserts, one for
 * updates and two for reads. Each method recognises only the path codes it handles and throws
 * IllegalArgumentException for every other URI, including the other known paths. query registers
 * each cursor on its read Uri, and update notifies both read Uris so those cursors are told of
 * changes, while insert sends no notification. delete does nothing and getType reports no type.
 */
package com.talvaria.android.vanguard.sqlite;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteQueryBuilder;

public class ProviderStats extends ContentProvider {

    private DatabaseHelperVanguard databaseHelper;
    private UriMatcher uriMatcher;

    /**
     * Each getter below fills its field on the first call and returns the cached Uri after that,
     * using the authority of the Context passed then.
     */
    private static Uri getStatUri;
    private static Uri updateStatUri;
    private static Uri insertStatUri;
    private static Uri getStatsUri;

    private static String buildAuthority(Context c) {
        return c.getApplicationContext().getPackageName() + ".statsprovider";
    }

    /**
     * These codes must match the local constants in insert, query and update. Each of those
     * methods declares only the codes it handles.
     */
    private UriMatcher buildUriMatcher(Context c) {
        final int uriGetStat = 1;
        final int uriGetStats = 2;
        final int uriInsertStat = 3;
        final int uriUpdateStat = 4;

        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(buildAuthority(c), "stats/get_stat", uriGetStat);
        uriMatcher.addURI(buildAuthority(c), "stats/get_stats", uriGetStats);
        uriMatcher.addURI(buildAuthority(c), "stats/insert", uriInsertStat);
        uriMatcher.addURI(buildAuthority(c), "stats/update", uriUpdateStat);
        return uriMatcher;
    }

    public static Uri getUriGetStat(Context c) {
        if (ProviderStats.getStatUri == null) {
            ProviderStats.getStatUri = Uri.parse("content://" +
                    ProviderStats.buildAuthority(c) +
                    "/stats/get_stat"
            );
        }
        return ProviderStats.getStatUri;
    }

    public static Uri getUriGetStats(Context c) {
        if (ProviderStats.getStatsUri == null) {
            ProviderStats.getStatsUri = Uri.parse("content://" +
                    ProviderStats.buildAuthority(c) +
                    "/stats/get_stats"
            );
        }
        return ProviderStats.getStatsUri;
    }

    public static Uri getUriInsertStat(Context c) {
        if (ProviderStats.insertStatUri == null) {
            ProviderStats.insertStatUri = Uri.parse("content://" +
                    ProviderStats.buildAuthority(c) +
                    "/stats/insert"
            );
        }
        return ProviderStats.insertStatUri;
    }

    public static Uri getUriUpdateStat(Context c) {
        if (ProviderStats.updateStatUri == null) {
            ProviderStats.updateStatUri = Uri.parse("content://" +
                    ProviderStats.buildAuthority(c) +
                    "/stats/update"
            );
        }
        return ProviderStats.updateStatUri;
    }

    /**
     * Nothing is ever deleted, and 0 is returned for every URI, including unknown ones.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * The row id from insert is discarded and null is always returned, so callers cannot get the
     * new row's id from this method. No observers are notified.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final int uriInsertStat = 3;
        SQLiteDatabase sqLiteDatabase;
        sqLiteDatabase = databaseHelper.getWritableDatabase();
        int match = uriMatcher.match(uri);
        switch (match) {
            case uriInsertStat:
                sqLiteDatabase.insert("y", null, values);
                break;
            default:
                throw new IllegalArgumentException("GeneralError URI: " + uri);
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        uriMatcher = buildUriMatcher(getContext());
        databaseHelper = DatabaseHelperVanguard.getInstance(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final int uriGetStat = 1;
        final int uriGetStats = 2;

        SQLiteDatabase sqLiteDatabase;
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        // Reads open the writable database through the helper.
        sqLiteDatabase = databaseHelper.getWritableDatabase();

        int match = uriMatcher.match(uri);
        Cursor cursor = null;
        switch (match) {
            // The list path honours sortOrder, while the single-stat path below ignores it and
            // relies on selection alone to pick rows. Both ignore projection and return the fixed
            // TableHelperStats column list.
            case uriGetStats:
                sqLiteQueryBuilder.setTables("y");
                cursor = sqLiteQueryBuilder.query(sqLiteDatabase,
                        TableHelperStats.AVAILABLE_COLUMNS,
                        selection,
                        selectionArgs,
                        null, null,
                        sortOrder
                );
                break;

            case uriGetStat:
                sqLiteQueryBuilder.setTables("y");
                cursor = sqLiteQueryBuilder.query(sqLiteDatabase,
                        TableHelperStats.AVAILABLE_COLUMNS,
                        selection,
                        selectionArgs, null, null, null);
                break;
            default:
                throw new IllegalArgumentException("GeneralError URI: " + uri);
        }
        if (cursor != null) {
            cursor.setNotificationUri(this.getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase sqLiteDatabase;
        final int uriUpdateStat = 4;
        sqLiteDatabase = databaseHelper.getWritableDatabase();
        int rowsUpdated = 0;
        int match = uriMatcher.match(uri);
        switch (match) {
            case uriUpdateStat:
                // selectionArgs are bound to the placeholders in the selection. A null selection
                // updates every row in "y".
                rowsUpdated = sqLiteDatabase.update("y", values, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("GeneralError URI: " + uri);
        }
        // The read Uris are notified along with the update Uri because query registers cursors on
        // the read Uris, not on this one.
        if (rowsUpdated > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
            getContext().getContentResolver().notifyChange(getUriGetStat(getContext()), null);
            getContext().getContentResolver().notifyChange(getUriGetStats(getContext()), null);
        }
        return rowsUpdated;
    }
}
