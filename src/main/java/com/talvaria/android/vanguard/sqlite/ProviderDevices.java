/*
 * Reads single values from table "d" in the encrypted database through a content provider whose
 * queries look only at the row with the lowest _id. Each static getter builds and caches one fixed
 * URI per field or action from the package name. The UriMatcher in onCreate maps those same paths
 * to codes 1 to 6. query returns one column for codes 1, 2, 3 and 5 and the full column list for
 * code 6. update writes only through code 4, which also sets column h to 0 when the caller leaves
 * it out. insert and delete change nothing.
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

public class ProviderDevices extends ContentProvider {

    /**
     * Codes: 1 device_id, 2 device_name, 3 device_gcm_token, 4 device_update_local, 5
     * device_get_sync_state, 6 device_get_details.
     */
    private UriMatcher uriMatcher;
    private static Uri deviceIdUri;
    private static Uri deviceNameUri;
    private static Uri gcmTokenUri;
    private static Uri updateLocalUri;
    private static Uri syncStateUri;
    private static Uri detailsUri;

    private DatabaseHelperVanguard databaseHelper;

    private UriMatcher buildUriMatcher(Context context) {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        uriMatcher.addURI(buildAuthority(context), "devices/device_id", 1);
        uriMatcher.addURI(buildAuthority(context), "devices/device_name", 2);
        uriMatcher.addURI(buildAuthority(context), "devices/device_gcm_token", 3);
        uriMatcher.addURI(buildAuthority(context), "devices/device_update_local", 4);
        uriMatcher.addURI(buildAuthority(context), "devices/device_get_sync_state", 5);
        uriMatcher.addURI(buildAuthority(context), "devices/device_get_details", 6);

        return uriMatcher;
    }

    private static String buildAuthority(Context context) {
        return context.getApplicationContext().getPackageName() + ".deviceprovider";
    }

    /**
     * Each getter builds its URI on the first call and returns the cached instance afterwards; the
     * Context is read only that first time.
     */
    public static Uri getDevicesGetDetails(Context context) {
        if (detailsUri == null) {
            detailsUri = Uri.parse("content://" + buildAuthority(context) + "/devices/device_get_details");
        }

        return detailsUri;
    }

    public static Uri getDevicesGetGcmToken(Context context) {
        if (gcmTokenUri == null) {
            gcmTokenUri = Uri.parse("content://" + buildAuthority(context) + "/devices/device_gcm_token");
        }

        return gcmTokenUri;
    }

    public static Uri getDevicesGetId(Context context) {
        if (deviceIdUri == null) {
            deviceIdUri = Uri.parse("content://" + buildAuthority(context) + "/devices/device_id");
        }

        return deviceIdUri;
    }

    public static Uri getDevicesGetName(Context context) {
        if (deviceNameUri == null) {
            deviceNameUri = Uri.parse("content://" + buildAuthority(context) + "/devices/device_name");
        }

        return deviceNameUri;
    }

    public static Uri getDevicesGetSyncState(Context context) {
        if (syncStateUri == null) {
            syncStateUri = Uri.parse("content://" + buildAuthority(context) + "/devices/device_get_sync_state");
        }

        return syncStateUri;
    }

    public static Uri getDevicesUpdateLocal(Context context) {
        if (updateLocalUri == null) {
            updateLocalUri = Uri.parse("content://" + buildAuthority(context) + "/devices/device_update_local");
        }

        return updateLocalUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // No rows are deleted through this provider; any URI returns 0.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Nothing is inserted; any URI returns null.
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
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        Cursor cursor;

        // The caller's projection, selection, arguments and sort order are all ignored, and each
        // case picks its own column.
        switch (uriMatcher.match(uri)) {
            case 1:
                queryBuilder.setTables("d");
                // "LIMIT 1" rides inside the ORDER BY argument, so the generated SQL ends with
                // "ORDER BY _id ASC LIMIT 1". The cursor then holds at most the row with the
                // lowest _id, and no rows when the table is empty. The other read cases use the
                // same trick.
                cursor = queryBuilder.query(db, new String[]{"a"}, null, null, null, null, "_id ASC LIMIT 1");
                break;

            case 2:
                queryBuilder.setTables("d");
                cursor = queryBuilder.query(db, new String[]{"f"}, null, null, null, null, "_id ASC LIMIT 1");
                break;

            case 3:
                queryBuilder.setTables("d");
                cursor = queryBuilder.query(db, new String[]{"g"}, null, null, null, null, "_id ASC LIMIT 1");
                break;

            // The update-local URI gives a null cursor, so no notification URI is registered for
            // it.
            case 4:
                cursor = null;
                break;

            case 5:
                queryBuilder.setTables("d");
                cursor = queryBuilder.query(db, new String[]{"h"}, null, null, null, null, "_id ASC LIMIT 1");
                break;

            case 6:
                queryBuilder.setTables("d");
                cursor = queryBuilder.query(db, TableHelperDevices.AVAILABLE_COLUMNS, null, null, null, null, "_id ASC LIMIT 1");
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
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        int updatedCount = 0;

        // The read-only URIs update nothing, return 0 and send no notification.
        switch (uriMatcher.match(uri)) {
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
                break;

            case 4:
                // A null values object is replaced so the default below can still be written. A
                // null input therefore becomes {h: 0}, and the update sets only that column.
                if (values == null) {
                    values = new ContentValues();
                }

                // reset the sync state unless the caller sets it
                if (!values.containsKey("h")) {
                    values.put("h", 0);
                }
                // The caller's selection is passed through, so a null selection updates every row
                // of "d", not only the lowest _id that query reads.
                updatedCount = db.update("d", values, selection, selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("GeneralError URI: " + uri);
        }

        // Observers are notified only when at least one row changed.
        if (updatedCount > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return updatedCount;
    }
}
