/*
 * Exposes the message-queue table "m1" of the SQLCipher database through a content provider with
 * four fixed paths: get_items, insert, update and delete. onCreate builds the UriMatcher and takes
 * the shared DatabaseHelperVanguard instance, and every CRUD method relies on both. Static helpers
 * give callers the matching content URIs plus paired selection strings and argument arrays. For
 * example, getUserSelection is used together with getUserSelectionArgs to filter on column a.
 * Write methods notify the ContentResolver only when rows changed, and query cursors listen on the
 * parent messagequeue URI so those notifications reach them.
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

import com.talvaria.android.vanguard.dataobjects.VGDUser;
import com.talvaria.android.vanguard.messagequeue.MessageQueueService;
import com.talvaria.android.wunelliutilities.Calendar;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteQueryBuilder;

public class ProviderMessageQueue extends ContentProvider {
    /**
     * Each URI is built on first request from the application package name and then cached for the
     * process, so later calls ignore the Context passed in.
     */
    private static Uri getItemsUri;
    private static Uri insertItemUri;
    private static Uri updateItemUri;
    private static Uri deleteItemsUri;
    private UriMatcher matcher;
    private DatabaseHelperVanguard databaseHelper;

    /**
     * The authority is the application package name plus ".messagequeueprovider". The matcher and
     * every URI getter build it the same way, which is what lets the getters' URIs match.
     */
    private static String buildAuthority(Context context) {
        return context.getApplicationContext().getPackageName() + ".messagequeueprovider";
    }
    /**
     * Codes 1 to 4 map one-to-one onto query, insert, update and delete. Each CRUD method accepts
     * only its own code and throws IllegalArgumentException for any other URI.
     */
    private UriMatcher buildUriMatcher(Context context) {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(buildAuthority(context), "messagequeue/get_items", 1);
        matcher.addURI(buildAuthority(context), "messagequeue/insert", 2);
        matcher.addURI(buildAuthority(context), "messagequeue/update", 3);
        matcher.addURI(buildAuthority(context), "messagequeue/delete", 4);
        return matcher;
    }

    public static String[] getAllColumns() { return TableHelperMessageQueue.AVAILABLE_COLUMNS; }
    /**
     * Pairs with getExpiredSelection: the value from Calendar.INSTANCE.currentTime() becomes the
     * single bound argument, so "g < ?" picks rows whose g is below that value.
     */
    public static String[] getExpiredSelectionArgs() { return new String[]{Calendar.INSTANCE.currentTime() + ""}; }
    /**
     * Pairs with getIdSelection; the id is turned into its decimal string, e.g. 42 becomes "42"
     * for "_id = ?".
     */
    public static String[] getIdSelectionArgs(@NonNull MessageQueueService.MessageQueueRequest request) {
        return new String[]{request.getId() + ""};
    }
    /**
     * Pairs with getPathSelection; the request path is bound as-is to "b = ?".
     */
    public static String[] getPathSelectionArgs(@NonNull MessageQueueService.MessageQueueRequest request) {
        return new String[]{request.getPath()};
    }
    public static Uri getUriDeleteItems(Context context) {
        if(deleteItemsUri == null) {
            deleteItemsUri = Uri.parse("content://" + buildAuthority(context) + "/messagequeue/delete");
        }
        return deleteItemsUri;
    }
    public static Uri getUriGetItems(Context context) {
        if(getItemsUri == null) {
            getItemsUri = Uri.parse("content://" + buildAuthority(context) + "/messagequeue/get_items");
        }
        return getItemsUri;
    }
    public static Uri getUriInsertItem(Context context) {
        if(insertItemUri == null) {
            insertItemUri = Uri.parse("content://" + buildAuthority(context) + "/messagequeue/insert");
        }
        return insertItemUri;
    }
    public static Uri getUriUpdateItem(Context context) {
        if(updateItemUri == null) {
            updateItemUri = Uri.parse("content://" + buildAuthority(context) + "/messagequeue/update");
        }
        return updateItemUri;
    }
    /**
     * Pairs with getUserSelection; the user id is converted with intValue() before it becomes the
     * string argument for "a = ?".
     */
    public static String[] getUserSelectionArgs(@NonNull VGDUser user) {
        return new String[]{user.getUserId().intValue() + ""};
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        int count = 0;

        switch (matcher.match(uri)) {
            case 4:
                SQLiteDatabase database = databaseHelper.getWritableDatabase();
                count = database.delete("m1", selection, selectionArgs);
                // Observers are told only when at least one row was removed; a delete that matches
                // nothing sends no notification.
                if(count > 0) { notifyUriChanged(uri); }
                return count;
            default:
                throw new IllegalArgumentException("GeneralError URI: " + uri);
        }
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        long result = -1;
        Uri newUri = null;

        switch (matcher.match(uri)) {
            case 2:
                SQLiteDatabase database = databaseHelper.getWritableDatabase();
                // insert returns the new row id or -1 on failure. Either value goes into the
                // returned URI, so a failed insert yields a URI ending in /-1 but sends no
                // notification.
                result = database.insert("m1", null, values);
                newUri = Uri.parse("content://" + uri.getAuthority() + "/messagequeue/" + result);
                if(result != -1 && newUri != null) { notifyUriChanged(newUri); }
                return newUri;
            default:
                throw new IllegalArgumentException("GeneralError URI: " + uri);
        }

    }

    @Override
    public boolean onCreate() {
        matcher = buildUriMatcher(getContext());
        databaseHelper = DatabaseHelperVanguard.getInstance(getContext());
        return false;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        Cursor cursor = null;

        switch (matcher.match(uri)) {
            case 1:
                queryBuilder.setTables("m1");
                SQLiteDatabase database = databaseHelper.getWritableDatabase();
                // The projection argument is not used; the cursor always carries
                // TableHelperMessageQueue.AVAILABLE_COLUMNS, the same array getAllColumns returns.
                cursor = queryBuilder.query(database, TableHelperMessageQueue.AVAILABLE_COLUMNS, selection, selectionArgs, null, null, sortOrder);
                break;
            default:
                throw new IllegalArgumentException("GeneralError URI: " + uri);
        }
        if(cursor != null) {
            // Registering the parent "messagequeue" URI lets cursor observers hear notifyChange
            // calls made on any URI below it.
            cursor.setNotificationUri(getContext().getContentResolver(), Uri.parse("content://" + uri.getAuthority() + "/messagequeue"));
        }
        return cursor;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        int result = 0;
        // The writable database is opened before the URI is matched, so a rejected URI still goes
        // through getWritableDatabase first.
        SQLiteDatabase database = databaseHelper.getWritableDatabase();

        switch (matcher.match(uri)) {
            case 3:
                result = database.update("m1", values, selection, selectionArgs);
                if(result > 0) { notifyUriChanged(uri); }
                return result;
            default:
                throw new IllegalArgumentException("GeneralError URI: " + uri);
        }
    }

    private void notifyUriChanged(Uri uri) {
        // The notification is skipped quietly when no Context or ContentResolver is available, and
        // the write methods still return their counts.
        if(getContext() != null && getContext().getContentResolver() != null) { getContext().getContentResolver().notifyChange(uri, null); }
    }

    /**
     * Each selection string has one "?" placeholder, filled from the matching get...SelectionArgs
     * helper.
     */
    public static String getExpiredSelection() {
        return "g < ?";
    }
    public static String getIdSelection() { return "_id = ?"; }
    public static String getPathSelection() {
        return "b = ?";
    }

    /**
     * Sorts ascending on column h; callers pass it as the sortOrder of a get_items query.
     */
    public static String getSortOrderOldestFirst() { return "h ASC"; }
    public static String getUserSelection() {
        return "a = ?";
    }
}
