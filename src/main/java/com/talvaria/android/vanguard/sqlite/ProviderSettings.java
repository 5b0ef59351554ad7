/*
 * Gives access to table "r" through two paths: "settings/details" reads it and "settings/update"
 * writes it, while delete and insert always do nothing. update first tries an update with
 * CONFLICT_REPLACE. When no row matches, it inserts a row keyed by the first selection argument,
 * which makes the write an upsert. After a write succeeds, both the update Uri and the details Uri
 * are notified, so cursors that query returned for the details Uri are told of the change.
 */
package com.talvaria.android.vanguard.sqlite;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDiskIOException;
import android.net.Uri;

import com.talvaria.android.wunelliutilities.ExternalLogger;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteQueryBuilder;

public class ProviderSettings extends ContentProvider {
    /**
     * Used as the tag when update logs a disk I/O failure.
     */
    private final String logTag = ProviderSettings.class.getSimpleName();

    private DatabaseHelperVanguard databaseHelper;

    private UriMatcher uriMatcher;         // used to decide which operation a call to the provider is for

    /**
     * Each getter fills its field on the first call and returns the cached Uri after that.
     */
    private static Uri settingsDetailsUri;
    private static Uri settingsUpdateUri;

    private static String buildAuthority(Context c)
    {
        return c.getApplicationContext().getPackageName() + ".settingsprovider";
    }

    /**
     * The codes 1 and 18 are declared again inside query and update and must stay equal to these.
     */
    private UriMatcher buildUriMatcher(Context c)
    {
        final int uriSettingsDetails = 1;
        final int uriSettingsUpdate = 18;

        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        uriMatcher.addURI(buildAuthority(c), "settings/details", uriSettingsDetails);
        uriMatcher.addURI(buildAuthority(c), "settings/update", uriSettingsUpdate);

        return uriMatcher;
    }

    public static Uri getSettingsDetails(Context c)
    {
        if (ProviderSettings.settingsDetailsUri == null)
        {
            ProviderSettings.settingsDetailsUri = Uri.parse(
                    "content://" +
                            buildAuthority(c) +
                            "/settings/details"
            );
        }
        return settingsDetailsUri;
    }

    public static Uri getSettingsUpdate(Context c)
    {
        if (ProviderSettings.settingsUpdateUri == null)
        {
            ProviderSettings.settingsUpdateUri = Uri.parse(
                    "content://" +
                            buildAuthority(c) +
                            "/settings/update"
            );
        }
        return ProviderSettings.settingsUpdateUri;
    }

    /**
     * Rows are never removed through this provider, and 0 is returned for every URI, including
     * unknown ones.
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
     * New rows are not written here. They come from update's fallback insert.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        // call support method to build UriMatcher
        uriMatcher = buildUriMatcher(getContext());

        // get an instance of the database helper object
        databaseHelper = DatabaseHelperVanguard.getInstance(getContext());

        return false;
    }

    /**
     * Only the details path reads. It passes projection, selection and selectionArgs through, so a
     * null projection returns every column of "r". The update path returns null, and the read goes
     * through the writable database.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase sqLiteDatabase;
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();

        final int uriSettingsDetails = 1;
        final int uriSettingsUpdate = 18;

        // get a reference to the database via the databasehelper instance
        sqLiteDatabase = databaseHelper.getWritableDatabase();

        int match = uriMatcher.match(uri);

        Cursor cursor = null;
        sqLiteQueryBuilder.setTables("r");
        switch (match)
        {
            case uriSettingsDetails:
                cursor = sqLiteQueryBuilder.query(sqLiteDatabase,
                        projection,
                        selection, selectionArgs,
                        null, null, null
                );
                break;
            case uriSettingsUpdate:
                break;
            default:
                throw new IllegalArgumentException("GeneralError URI: " + uri);
        }

        if (cursor != null)
            cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase sqLiteDatabase;

        final int uriSettingsDetails = 1;
        final int uriSettingsUpdate = 18;

        int returnValue = 0;

        int match = uriMatcher.match(uri);

        try
        {
            sqLiteDatabase = databaseHelper.getWritableDatabase();
            switch (match)
            {
                case uriSettingsUpdate:
                    // CONFLICT_REPLACE makes the update replace a row that would clash on a unique
                    // constraint instead of failing.
                    returnValue = sqLiteDatabase.updateWithOnConflict(
                            "r",
                            values,
                            selection,
                            selectionArgs,
                            SQLiteDatabase.CONFLICT_REPLACE);
                    if (returnValue == 0) {
                        // this would occur when attempting to update a nonexisting record, so insert it instead
                        // the first selection argument is used as the record id
                        ContentValues contentValues = new ContentValues(values);
                        // Whenever no row matched, selectionArgs must hold at least one element or
                        // this line throws. The caller's values are copied, so the ContentValues
                        // that was passed in is not changed.
                        contentValues.put("a", selectionArgs[0]);
                        // insertWithOnConflict returns the new row id, or -1 on failure, so after
                        // the fallback returnValue is a row id rather than a row count. For
                        // example, if no row matches and the insert gets row id 7, then 7 is
                        // returned and the notifications fire. A -1 result is returned with no
                        // notification.
                        returnValue = (int) sqLiteDatabase.insertWithOnConflict(
                                "r",
                                null,
                                contentValues,
                                SQLiteDatabase.CONFLICT_REPLACE
                        );
                    }
                    break;

                case uriSettingsDetails:
                    break;
                default:
                    throw new IllegalArgumentException("GeneralError URI: " + uri);
            }
        }
        catch (SQLiteDiskIOException sqLiteDiskIOException)
        {
            // A disk I/O failure is logged and not rethrown, so update returns whatever
            // returnValue held at that point, normally 0.
            ExternalLogger.ex(getContext(), logTag, sqLiteDiskIOException);
        }
        finally
        {
            // Also notifying the details Uri reaches cursors from query, which register on that
            // Uri.
            if (returnValue > 0) {
                getContext().getContentResolver().notifyChange(uri, null);
                getContext().getContentResolver().notifyChange(getSettingsDetails(getContext()), null);
            }
        }
        return returnValue;
    }
}
