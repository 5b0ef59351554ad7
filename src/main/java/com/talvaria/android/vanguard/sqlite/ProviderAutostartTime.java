/*
 * Exposes the rows of table "v" in the encrypted SQLCipher database through a content provider
 * that uses one fixed URI per operation instead of one per row. The static getters build those
 * URIs once from the application's package name and cache them. The UriMatcher built in onCreate
 * uses the same authority, so getter URIs and matcher codes stay in step. Each of insert, query,
 * update and delete accepts one code, passes the caller's selection to "v" unchanged, and notifies
 * content observers after writes.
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

/**
 * Access to locally persisted autostart time values in the encrypted database
 */
public class ProviderAutostartTime extends ContentProvider {

    /**
     * Maps operation paths to codes: 1 new, 2 get, 3 delete, 4 update. Every CRUD method switches
     * on it.
     */
    private UriMatcher uriMatcher;
    /**
     * Built lazily by the matching static getter and kept for the life of the process, shared by
     * every instance of the provider.
     */
    private static Uri insertUri;
    private static Uri updateUri;
    private static Uri deleteUri;
    private static Uri getUri;

    private DatabaseHelperVanguard databaseHelper;

    private UriMatcher buildUriMatcher(Context context) {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        uriMatcher.addURI(buildAuthority(context), "autostart_time/new", 1);
        uriMatcher.addURI(buildAuthority(context), "autostart_time/", 2);
        uriMatcher.addURI(buildAuthority(context), "autostart_time/delete", 3);
        uriMatcher.addURI(buildAuthority(context), "autostart_time/update", 4);

        return uriMatcher;
    }

    /**
     * The authority is the package name plus ".autostarttime", so a package "org.example" yields
     * "org.example.autostarttime". The provider's manifest authority must be the same string for
     * any of these URIs to reach it.
     */
    private static String buildAuthority(Context context) {
        return context.getApplicationContext().getPackageName() + ".autostart" + "time";
    }

    /**
     * The Context is read only on the first call; later calls return the cached URI and ignore it.
     */
    public static Uri getAutostartTimeDelete(Context context) {
        if (deleteUri == null) {
            deleteUri = Uri.parse("content://" + buildAuthority(context) + "/autostart_time/delete");
        }

        return deleteUri;
    }

    public static Uri getAutostartTimeGet(Context context) {
        if (getUri == null) {
            getUri = Uri.parse("content://" + buildAuthority(context) + "/autostart_time/");
        }

        return getUri;
    }

    public static Uri getAutostartTimeInsert(Context context) {
        if (insertUri == null) {
            insertUri = Uri.parse("content://" + buildAuthority(context) + "/autostart_time/new");
        }

        return insertUri;
    }

    public static Uri getAutostartTimeUpdate(Context context) {
        if (updateUri == null) {
            updateUri = Uri.parse("content://" + buildAuthority(context) + "/autostart_time/update");
        }

        return updateUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        int deletedCount;

        // Only code 3 deletes, with the caller's selection passed through, so a null selection
        // removes every row of "v". Any other URI throws.
        switch (uriMatcher.match(uri)) {
            case 3:
                deletedCount = db.delete("v", selection, selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("GeneralError URI: " + uri);
        }

        // Observers are notified even when deletedCount is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return deletedCount;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        switch (uriMatcher.match(uri)) {
            case 1:
                long id = db.insert("v", null, values);
                Uri insertedUri = Uri.parse("content://" + uri.getAuthority() + "/autostart_time/" + id);
                if (id != -1 && insertedUri != null) {
                    getContext().getContentResolver().notifyChange(insertedUri, null);
                }
                return insertedUri;

            // The get and delete URIs are accepted but insert nothing and yield null. The update
            // URI (code 4) falls to the default and throws.
            case 2:
            case 3:
                break;

            default:
                throw new IllegalArgumentException("GeneralError URI: " + uri);
        }

        return null;
    }

    @Override
    public boolean onCreate() {
        // The matcher must exist before any CRUD call, because each of them switches on it.
        uriMatcher = buildUriMatcher(getContext());
        databaseHelper = DatabaseHelperVanguard.getInstance(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        Cursor cursor = null;

        // Only the get URI (code 2) reads data. The insert and delete URIs return a null cursor,
        // and the update URI throws.
        switch (uriMatcher.match(uri)) {
            case 1:
                break;

            case 2:
                queryBuilder.setTables("v");
                cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;

            case 3:
                break;

            default:
                throw new IllegalArgumentException("GeneralError URI: " + uri);
        }

        if (cursor != null) {
            // Registers the cursor on the request URI, so a later notifyChange on that URI tells
            // its observers to reload.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        int updatedCount;

        // Only code 4 updates, and every other URI, including get, throws. Observers are notified
        // only when at least one row changed.
        switch (uriMatcher.match(uri)) {
            case 4:
                updatedCount = db.update("v", values, selection, selectionArgs);
                if (updatedCount > 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }

                break;

            default:
                throw new IllegalArgumentException("GeneralError URI: " + uri);
        }

        return updatedCount;
    }
}
