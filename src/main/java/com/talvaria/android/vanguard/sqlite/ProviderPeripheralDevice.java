/*
 * Gives access to the peripheral-device table "pd" through a content provider with insert (new),
 * query (the bare peripheraldevice/ path), update and delete paths. onCreate sets up the
 * UriMatcher and the shared DatabaseHelperVanguard only when a Context is available, and every
 * other method uses both. insert notifies the query URI so cursors from query, which register on
 * their request URI, can refresh. update and delete notify the URI they were called with. update
 * and delete throw IllegalArgumentException on unknown URIs, whereas insert and query return null.
 */
package com.talvaria.android.vanguard.sqlite;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteQueryBuilder;

public class ProviderPeripheralDevice extends ContentProvider {
    /**
     * Each URI is cached for the process on first request; later calls ignore the Context passed
     * in.
     */
    private static Uri deleteUri;
    private static Uri insertUri;
    private static Uri queryUri;
    private static Uri updateUri;
    private UriMatcher uriMatcher;
    private DatabaseHelperVanguard databaseHelper;

    private static String buildAuthority(Context context) {
        return context.getApplicationContext().getPackageName() + ".peripheraldeviceprovider";
    }
    /**
     * Code 2 is the bare "peripheraldevice/" path that getPeripheralDeviceQuery produces.
     */
    private UriMatcher buildUriMatcher(Context context) {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(buildAuthority(context), "peripheraldevice/new", 1);
        matcher.addURI(buildAuthority(context), "peripheraldevice/", 2);
        matcher.addURI(buildAuthority(context), "peripheraldevice/update", 3);
        matcher.addURI(buildAuthority(context), "peripheraldevice/delete", 4);
        return matcher;
    }

    public static Uri getPeripheralDeviceDelete(Context context)
    {
        if(deleteUri == null)
        {
            deleteUri = Uri.parse("content://" + buildAuthority(context) + "/peripheraldevice/delete");
        }
        return deleteUri;
    }
    public static Uri getPeripheralDeviceInsert(Context context)
    {
        if(insertUri == null)
        {
            insertUri = Uri.parse("content://" + buildAuthority(context) + "/peripheraldevice/new");
        }
        return insertUri;
    }
    public static Uri getPeripheralDeviceQuery(Context context)
    {
        if(queryUri == null)
        {
            queryUri = Uri.parse("content://" + buildAuthority(context) + "/peripheraldevice/");
        }
        return queryUri;
    }
    public static Uri getPeripheralDeviceUpdate(Context context)
    {
        if(updateUri == null)
        {
            updateUri = Uri.parse("content://" + buildAuthority(context) + "/peripheraldevice/update");
        }
        return updateUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int result = 0;
        SQLiteDatabase database = databaseHelper.getWritableDatabase();

        switch (uriMatcher.match(uri)) {
            case 4:
                result = database.delete("pd", selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // The notification goes out whenever a Context exists, even when no row was deleted.
        if(getContext() != null) {
            /*
             * Get a handle to the ContentResolver for your application's Context.
             * Notify the Cursor registered on the URI that its listened data has changed.
             * Observers using this Cursor will be notified of the change in data and can update.
             */
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return result;
    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        long result = -1;
        SQLiteDatabase database = databaseHelper.getWritableDatabase();
        Uri newUri = null;
        switch (uriMatcher.match(uri)) {
            case 1:
                result = database.insert("pd", null, values);
                // The new URI is the authority plus the row id, with no peripheraldevice segment.
                newUri = Uri.parse("content://" + buildAuthority(getContext()) + "/" + result);
                break;
            default:
                break;
        }
        // Notifies the query URI rather than the insert URI, so cursors obtained through
        // getPeripheralDeviceQuery see new rows.
        if(result != -1 && getContext() != null && newUri != null) {
            getContext().getContentResolver().notifyChange(getPeripheralDeviceQuery(getContext()), null);
        }
        // Returns null for an unmatched URI or a failed insert, where insert returned -1.
        return result != -1 ? newUri : null;
    }

    @Override
    public boolean onCreate() {
        // The matcher and helper are assigned only when a Context exists, and every other method
        // uses both.
        if(getContext() != null) {
            uriMatcher = buildUriMatcher(getContext());
            databaseHelper = DatabaseHelperVanguard.getInstance(getContext());
        }
        return false;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        Cursor cursor = null;
        SQLiteDatabase database = databaseHelper.getWritableDatabase();

        switch (uriMatcher.match(uri)) {
            // A match on the insert path returns a null cursor, as does any unmatched URI.
            case 1:
                break;
            case 2:
                queryBuilder.setTables("pd");
                cursor = queryBuilder.query(database,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            default:
                break;
        }
        if(cursor != null && getContext() != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int result = 0;
        SQLiteDatabase database = databaseHelper.getWritableDatabase();

        switch (uriMatcher.match(uri)) {
            case 3:
                result = database.update("pd", values, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Observers are notified only when at least one row changed and a Context exists.
        if(result > 0 && getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return result;
    }
}
