/*
 * Exposes two tables of the shared SQLCipher database through a content provider. A UriMatcher
 * maps the events and phone_activity paths to table names, and query, insert and delete run
 * against the handle from DatabaseHelperVanguard. Insert and delete call notifyChange on the URI,
 * and query registers that URI on its cursor, so observers of a path learn of writes made through
 * this provider.
 */
package com.talvaria.android.vanguard.sqlite;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.rallevio.risk.mobile.telematics.driver.BuildConfig;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteQueryBuilder;

/**
 * Content provider for the journey events table "f" and the phone activity table "n". Its URIs
 * are read as constants, so the authority is the application id plus ".vanguardprovider".
 */
public class ContentProviderVanguard extends ContentProvider {

    private static final String AUTHORITY = BuildConfig.APPLICATION_ID + ".vanguardprovider";

    public static final Uri CONTENT_URI_EVENTS = Uri.parse("content://" + AUTHORITY + "/events");
    public static final Uri CONTENT_URI_PHONE_ACTIVITY = Uri.parse("content://" + AUTHORITY + "/phone_activity");

    private UriMatcher uriMatcher;

    private DatabaseHelperVanguard databaseHelper;

    /**
     * Only the exact "events" and "phone_activity" paths match; a path such as "events/5",
     * including the URI that insert returns, falls to default and throws IllegalArgumentException
     * in every operation.
     */
    private String getTable(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case 1:
                return TableHelperEvents.TABLE_EVENTS;
            case 2:
                return TableHelperPhoneActivity.TABLE_PHONE_ACTIVITY;
            default:
                throw new IllegalArgumentException("GeneralError URI: " + uri);
        }
    }

    @Override
    public boolean onCreate() {
        // The matcher is built here because onCreate runs before any query, insert or delete, and
        // getTable reads it.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, "events", 1);
        uriMatcher.addURI(AUTHORITY, "phone_activity", 2);
        databaseHelper = DatabaseHelperVanguard.getInstance(getContext());
        return false;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(getTable(uri));
        // Queries use the writable handle too; both handles come from the one shared helper.
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = databaseHelper.getWritableDatabase().insert(getTable(uri), null, values);
        // insert returns -1 when the row could not be written; then null is returned and no change
        // is announced.
        if (id == -1) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        // A row id of 42 on the events URI gives ".../events/42".
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Observers are notified even when no row matched and deletedCount is 0.
        int deletedCount = databaseHelper.getWritableDatabase().delete(getTable(uri), selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return deletedCount;
    }

    /**
     * Events and phone activity rows are only inserted, read and deleted.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
