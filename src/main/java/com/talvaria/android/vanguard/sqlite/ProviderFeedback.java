/*
 * Stores and reads rows of table "g" in the encrypted database through a content provider keyed by
 * fixed action URIs. Static getters build and cache the URIs from the package name. The get and
 * delete-by-journey prefixes need a numeric id appended before they match. onCreate loads
 * SQLCipher's native libraries and obtains the shared database helper. After that, insert, query,
 * update and delete each act only on their own codes and return null or 0 for the other accepted
 * codes, while unknown URIs throw.
 */
package com.talvaria.android.vanguard.sqlite;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteQueryBuilder;

public class ProviderFeedback extends ContentProvider {

    /**
     * Codes: 1 new, 2 all, 3 get/#, 4 update, 5 delete, 6 deletebyjourney/#. The paths are
     * distinct, so the order they are added in does not change any match.
     */
    private UriMatcher uriMatcher;
    private static Uri insertUri;
    private static Uri allUri;
    private static Uri byJourneyIdUri;
    private static Uri updateUri;
    private static Uri deleteUri;
    private static Uri deleteByJourneyIdUri;

    private DatabaseHelperVanguard databaseHelper;

    private UriMatcher buildUriMatcher(Context context) {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        uriMatcher.addURI(buildAuthority(context), "feedback", 2);
        uriMatcher.addURI(buildAuthority(context), "feedback/get/#", 3);
        uriMatcher.addURI(buildAuthority(context), "feedback/new", 1);
        uriMatcher.addURI(buildAuthority(context), "feedback/update", 4);
        uriMatcher.addURI(buildAuthority(context), "feedback/delete/", 5);
        uriMatcher.addURI(buildAuthority(context), "feedback/deletebyjourney/#", 6);

        return uriMatcher;
    }

    private static String buildAuthority(Context context) {
        return context.getApplicationContext().getPackageName() + ".feedbackprovider";
    }

    public static Uri getFeedbackAll(Context context) {
        if (allUri == null) {
            allUri = Uri.parse("content://" + buildAuthority(context) + "/feedback");
        }

        return allUri;
    }

    /**
     * Returns .../feedback/get without an id. Appending one, such as /9, gives code 3 and the
     * filter a = 9.
     */
    public static Uri getFeedbackByJourneyId(Context context) {
        if (byJourneyIdUri == null) {
            byJourneyIdUri = Uri.parse("content://" + buildAuthority(context) + "/feedback/get");
        }

        return byJourneyIdUri;
    }

    public static Uri getFeedbackDelete(Context context) {
        if (deleteUri == null) {
            deleteUri = Uri.parse("content://" + buildAuthority(context) + "/feedback/delete");
        }

        return deleteUri;
    }

    public static Uri getFeedbackDeleteByJourneyId(Context context) {
        if (deleteByJourneyIdUri == null) {
            deleteByJourneyIdUri = Uri.parse("content://" + buildAuthority(context) + "/feedback/deletebyjourney");
        }

        return deleteByJourneyIdUri;
    }

    public static Uri getFeedbackInsert(Context context) {
        if (insertUri == null) {
            insertUri = Uri.parse("content://" + buildAuthority(context) + "/feedback/new");
        }

        return insertUri;
    }

    public static Uri getFeedbackUpdate(Context context) {
        if (updateUri == null) {
            updateUri = Uri.parse("content://" + buildAuthority(context) + "/feedback/update");
        }

        return updateUri;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        int deletedCount;

        // The non-delete URIs remove nothing and return 0, but still reach the notifyChange below.
        switch (uriMatcher.match(uri)) {
            case 1:
            case 2:
            case 3:
            case 4:
                deletedCount = 0;
                break;

            case 5:
                // Passes the caller's selection unchanged, so a null selection removes every row
                // of "g".
                deletedCount = db.delete("g", selection, selectionArgs);
                break;

            case 6:
                // Filters on column a using the last path segment and ignores the caller's
                // selection, so .../deletebyjourney/9 removes rows where a = 9.
                deletedCount = db.delete("g", "a = " + uri.getLastPathSegment(), null);
                break;

            default:
                throw new IllegalArgumentException("GeneralError URI: " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return deletedCount;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        Uri insertedUri;

        switch (uriMatcher.match(uri)) {
            case 1:
                long id = db.insert("g", null, values);
                insertedUri = Uri.parse("content://" + uri.getAuthority() + "/feedback/" + id);
                break;

            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                insertedUri = null;
                break;

            default:
                throw new IllegalArgumentException("GeneralError URI: " + uri);
        }

        if (insertedUri != null) {
            getContext().getContentResolver().notifyChange(insertedUri, null);
        }
        return insertedUri;
    }

    @Override
    public boolean onCreate() {
        uriMatcher = buildUriMatcher(getContext());

        // SQLCipher's native libraries must be loaded before an encrypted database is opened. This
        // runs ahead of obtaining the helper and of the first getWritableDatabase call in the CRUD
        // methods.
        SQLiteDatabase.loadLibs(getContext());
        databaseHelper = DatabaseHelperVanguard.getInstance(getContext());
        return false;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        Cursor cursor;

        // Both reading cases use table "g", so it is set before the switch.
        queryBuilder.setTables("g");

        switch (uriMatcher.match(uri)) {
            // The write-only URIs give a null cursor, which also skips the notification
            // registration below.
            case 1:
            case 4:
            case 5:
            case 6:
                cursor = null;
                break;

            case 2:
                // Code 2 forwards the caller's projection, selection, arguments and sort order
                // unchanged.
                cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;


            case 3:
                // Code 3 replaces any caller selection with a = <last segment>, so .../get/9 reads
                // rows where a = 9; the sort order is still honoured.
                cursor = queryBuilder.query(db, projection, "a = " + uri.getLastPathSegment(), null, null, null, sortOrder);
                break;

            default:
                throw new IllegalArgumentException("GeneralError URI: " + uri);
        }

        if (cursor != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        int updatedCount;

        switch (uriMatcher.match(uri)) {
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
                updatedCount = 0;
                break;

            case 4:
                // Only code 4 writes, with the caller's selection and arguments passed straight to
                // SQLite.
                updatedCount = db.update("g", values, selection, selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("GeneralError URI: " + uri);
        }

        // A notification is sent for every accepted URI, even when updatedCount is 0.
        getContext().getContentResolver().notifyChange(uri, null);

        return updatedCount;
    }
}
