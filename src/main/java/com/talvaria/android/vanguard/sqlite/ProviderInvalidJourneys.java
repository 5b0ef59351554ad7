/*
 * Exposes table k of the shared DatabaseHelperVanguard database through a content provider whose
 * authority is the app's package name plus .invalidjourneysprovider. Static getters build the four
 * content URIs that callers use, and onCreate builds a UriMatcher over the same paths, so each
 * getter's path and its matcher pattern must stay in step. Each CRUD method matches the URI to one
 * of four codes and acts on table k only for the codes it handles. It does nothing for the other
 * matched codes and throws IllegalArgumentException for unknown URIs. Writes notify observers, and
 * query cursors watch the URI they were read from.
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

public class ProviderInvalidJourneys extends ContentProvider {

    /**
     * Set in onCreate; every CRUD method reads it to get the writable database, so none of them
     * may run before onCreate.
     */
    private DatabaseHelperVanguard databaseHelper;

    /**
     * Built in onCreate; match returns one of the four codes below or UriMatcher.NO_MATCH, and
     * NO_MATCH lands in each switch's default and throws.
     */
    private UriMatcher uriMatcher;

    private static final int INVALID_JOURNEY_NEW = 1;
    private static final int INVALID_JOURNEY_BY_ID = 2;
    private static final int INVALID_JOURNEYS_GET_ALL = 3;
    private static final int INVALID_JOURNEYS_DELETE = 4;

    /**
     * Each of these is built lazily by its getter and then shared by all later calls.
     */
    private static Uri newUri;
    private static Uri byIdUri;
    private static Uri allUri;
    private static Uri deleteUri;

    /**
     * Uses the application context's package name, so every context of the same app yields the
     * same authority; a package p.q gives p.q.invalidjourneysprovider.
     */
    private static String buildAuthority(Context context) {
        return context.getApplicationContext().getPackageName() + ".invalidjourneysprovider";
    }

    /**
     * The # wildcard matches only a numeric segment, so invalidjourneys/id/12 gives
     * INVALID_JOURNEY_BY_ID while invalidjourneys/id or invalidjourneys/id/x gives NO_MATCH.
     */
    private UriMatcher buildUriMatcher(Context context) {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(buildAuthority(context), "invalidjourneys/new", INVALID_JOURNEY_NEW);
        uriMatcher.addURI(buildAuthority(context), "invalidjourneys/id/#", INVALID_JOURNEY_BY_ID);
        uriMatcher.addURI(buildAuthority(context), "invalidjourneys/all", INVALID_JOURNEYS_GET_ALL);
        uriMatcher.addURI(buildAuthority(context), "invalidjourneys/delete", INVALID_JOURNEYS_DELETE);
        return uriMatcher;
    }

    /**
     * Builds the URI on the first call from whichever context is passed, then returns the cached
     * value regardless of the context given later; the other three getters work the same way.
     */
    public static Uri getInvalidJourneysDelete(Context context) {
        if(deleteUri == null) {
            deleteUri = Uri.parse("content://" + buildAuthority(context) + "/invalidjourneys/delete");
        }
        return deleteUri;
    }

    public static Uri getInvalidJourneysGetAll(Context context) {
        if(allUri == null) {
            allUri = Uri.parse("content://" + buildAuthority(context) + "/invalidjourneys/all");
        }
        return allUri;
    }

    /**
     * Returns the base path without an id; it matches INVALID_JOURNEY_BY_ID only once a numeric
     * segment is appended, as in .../invalidjourneys/id/7.
     */
    public static Uri getInvalidJourneysGetById(Context context) {
        if(byIdUri == null) {
            byIdUri = Uri.parse("content://" + buildAuthority(context) + "/invalidjourneys/id");
        }
        return byIdUri;
    }

    public static Uri getInvalidJourneysNew(Context context) {
        if(newUri == null) {
            newUri = Uri.parse("content://" + buildAuthority(context) + "/invalidjourneys/new");
        }
        return newUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        int numRowsToDelete = 0;

        // Only the by-id and delete paths remove rows. The by-id path deletes the row whose _id
        // equals the URI's last segment and ignores selection. The delete path passes the caller's
        // selection and args straight through.
        switch (uriMatcher.match(uri)) {
            case INVALID_JOURNEY_NEW:
                break;
            case INVALID_JOURNEY_BY_ID:
                numRowsToDelete = db.delete("k", "_id = " + uri.getLastPathSegment(), null);
                break;
            case INVALID_JOURNEYS_GET_ALL:
                break;
            case INVALID_JOURNEYS_DELETE:
                numRowsToDelete = db.delete("k", selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("GeneralError URI: " + uri);
        }

        // Reached for every matched code, so observers of the URI are notified even when the
        // branch deleted nothing.
        getContext().getContentResolver().notifyChange(uri, null);
        return numRowsToDelete;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        long rowsInserted = -1;
        String tableName = "k";
        Uri rowInsertedUri = null;

        // Only invalidjourneys/new inserts; the other matched codes leave rowsInserted at -1 and
        // return null.
        switch (uriMatcher.match(uri)) {
            case INVALID_JOURNEY_NEW:
                rowsInserted = db.insert(tableName, null, values);
                rowInsertedUri = Uri.parse("content://" + uri.getAuthority() + "/invalidjourneys/" + rowsInserted);
                break;
            case INVALID_JOURNEY_BY_ID:
                //Cannot insert to this URI
                break;
            case INVALID_JOURNEYS_GET_ALL:
                //Cannot insert to this URI
                break;
            case INVALID_JOURNEYS_DELETE:
                //Cannot insert to this URI
                break;
            default:
                throw new IllegalArgumentException("GeneralError URI: " + uri);
        }

        // The notification goes to the new row's URI and is skipped when the insert returned -1.
        if(rowsInserted != -1) {
            if(rowInsertedUri != null) {
                getContext().getContentResolver().notifyChange(rowInsertedUri, null);
            }
        }
        return rowInsertedUri;
    }

    @Override
    public boolean onCreate() {

        // Both fields must be set here because every other method dereferences them.
        uriMatcher = buildUriMatcher(getContext());
        databaseHelper = DatabaseHelperVanguard.getInstance(getContext());

        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // Every branch reads table k and returns the fixed AVAILABLE_COLUMNS set, so the caller's
        // projection and sortOrder have no effect.
        queryBuilder.setTables("k");

        switch (uriMatcher.match(uri)) {
            case INVALID_JOURNEY_NEW:
                break;
            case INVALID_JOURNEY_BY_ID:
                // Only the id from the URI is bound, so any caller selection must carry its own
                // values. With selection "x = 1" and URI .../id/5, the where clause becomes "(x =
                // 1) AND _id = ?" with args ["5"].
                cursor = queryBuilder.query(db, TableHelperInvalidJourneys.AVAILABLE_COLUMNS, selection == null ? "_id = ?" : "(" + selection + ") AND _id = ?", new String[]{uri.getLastPathSegment()}, "_id", null, null);
                break;
            case INVALID_JOURNEYS_GET_ALL:
                // Passes selection and args through and orders the rows by _id.
                cursor = queryBuilder.query(db, TableHelperInvalidJourneys.AVAILABLE_COLUMNS, selection, selectionArgs, null, null, "_id");
                break;
            case INVALID_JOURNEYS_DELETE:
                break;
            default:
                throw new IllegalArgumentException("GeneralError URI: " + uri);
        }
        if(cursor != null) {
            // Registers the cursor for change notifications on this exact URI, so writes that
            // notify it reach the cursor's observers.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        int numberOfRowsUpdated = 0;

        // Only the by-id path updates, matching _id to the URI's last segment and ignoring
        // selection; observers hear of it only when at least one row changed.
        switch (uriMatcher.match(uri)) {
            case INVALID_JOURNEY_NEW:
                break;
            case INVALID_JOURNEY_BY_ID:
                numberOfRowsUpdated = db.update("k", values, "_id = " + uri.getLastPathSegment(), null);
                break;
            case INVALID_JOURNEYS_GET_ALL:
                break;
            case INVALID_JOURNEYS_DELETE:
                break;
            default:
                throw new IllegalArgumentException("GeneralError URI: " + uri);
        }

        if (numberOfRowsUpdated > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return numberOfRowsUpdated;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
