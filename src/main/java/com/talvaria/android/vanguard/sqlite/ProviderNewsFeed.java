/*
 * Exposes the news-feed table "z" through a content provider with get_item, get_items, insert,
 * update and delete paths. onCreate builds the UriMatcher and takes the shared
 * DatabaseHelperVanguard, and query, insert, update and delete all route through them. Both get
 * paths run the same full-column query with the caller's selection. A successful update notifies
 * both get URIs, so cursors registered on either can reload. Static getters give callers the
 * cached URIs.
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

public class ProviderNewsFeed extends ContentProvider {
    /**
     * Each URI is built once from the first Context seen and reused for the process.
     */
    private static Uri getItemsUri;
    private static Uri getItemUri;
    private static Uri insertItemUri;
    private static Uri updateItemUri;
    private static Uri deleteItemsUri;
    private UriMatcher uriMatcher;
    private DatabaseHelperVanguard databaseHelper;

    private static String buildAuthority(Context context) {
        return context.getApplicationContext().getPackageName() + ".newsfeedprovider";
    }
    /**
     * update and delete share code 4, so either URI is accepted by both update() and delete().
     */
    private UriMatcher buildUriMatcher(Context context) {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(buildAuthority(context), "newsfeed/get_item", 1);
        matcher.addURI(buildAuthority(context), "newsfeed/get_items", 2);
        matcher.addURI(buildAuthority(context), "newsfeed/insert", 3);
        matcher.addURI(buildAuthority(context), "newsfeed/update", 4);
        matcher.addURI(buildAuthority(context), "newsfeed/delete", 4);
        return matcher;
    }

    public static Uri getUriDeleteItems(Context context) {
        if(deleteItemsUri == null) {
            deleteItemsUri = Uri.parse("content://" + buildAuthority(context) + "/newsfeed/delete");
        }
        return deleteItemsUri;
    }
    public static Uri getUriGetItem(Context context) {
        if(getItemUri == null) {
            getItemUri = Uri.parse("content://" + buildAuthority(context) + "/newsfeed/get_item");
        }
        return getItemUri;
    }
    public static Uri getUriGetItems(Context context) {
        if(getItemsUri == null) {
            getItemsUri = Uri.parse("content://" + buildAuthority(context) + "/newsfeed/get_items");
        }
        return getItemsUri;
    }
    public static Uri getUriInsertItem(Context context) {
        if(insertItemUri == null) {
            insertItemUri = Uri.parse("content://" + buildAuthority(context) + "/newsfeed/insert");
        }
        return insertItemUri;
    }
    public static Uri getUriUpdateItem(Context context) {
        if(updateItemUri == null) {
            updateItemUri = Uri.parse("content://" + buildAuthority(context) + "/newsfeed/update");
        }
        return updateItemUri;
    }

    @Override
    @Nullable
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        int rowsAffected = 0;
        SQLiteDatabase database = databaseHelper.getWritableDatabase();

        switch(uriMatcher.match(uri)) {
            case 4:
                // The delete count is discarded; this method
                // always returns 0 and sends no notification.
                database.delete("z", selection, selectionArgs);
                break;
            // Unmatched URIs fall through here and return 0 instead of throwing.
            default:
                break;
        }

        return rowsAffected;
    }

    @Override
    @Nullable
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        SQLiteDatabase database = databaseHelper.getWritableDatabase();

        switch(uriMatcher.match(uri)) {
            case 3:
                // The row id from insert is not kept; this method returns null whatever the
                // outcome and notifies no observers.
                database.insert("z", null, values);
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

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        SQLiteDatabase database = databaseHelper.getWritableDatabase();
        Cursor cursor;

        switch(uriMatcher.match(uri)) {
            // get_item returns every row matching the selection, exactly as get_items does.
            // Narrowing the result to one item depends entirely on the caller's selection.
            case 1:
                queryBuilder.setTables("z");
                cursor = queryBuilder.query(database,
                        TableHelperNewsFeed.AVAILABLE_COLUMNS,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            case 2:
                queryBuilder.setTables("z");
                cursor = queryBuilder.query(database,
                        TableHelperNewsFeed.AVAILABLE_COLUMNS,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            default:
                throw new IllegalArgumentException("GeneralError URI: " + uri);
        }
        if(cursor != null) {
            // Cursors listen on their request URI, which is why update notifies both the get_items
            // and get_item URIs.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        int rowsUpdated = 0;
        SQLiteDatabase database = databaseHelper.getWritableDatabase();

        switch(uriMatcher.match(uri)) {
            case 4:
                // selectionArgs are bound to the placeholders in the selection.
                rowsUpdated = database.update("z", values, selection, selectionArgs);
                if(rowsUpdated > 0) {
                    getContext().getContentResolver().notifyChange(getUriGetItems(getContext()), null);
                    getContext().getContentResolver().notifyChange(getUriGetItem(getContext()), null);
                }
                break;
            default:
                throw new IllegalArgumentException("GeneralError URI: " + uri);
        }

        return rowsUpdated;
    }
}
