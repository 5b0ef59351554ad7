/*
 * Serves reminder rows stored in table "q" through a content provider whose authority is the app
 * package name plus ".remindersprovider". Rows are created through the "reminders/new" path and
 * then addressed by numeric id under "reminders/#", the same form as the Uri that insert returns.
 * query, update and delete turn that id into an "_id = <id>" filter. "reminders/all" is only used
 * for reads and passes the caller's selection and sort order through. Each method switches on
 * local codes that must match those registered in buildUriMatcher, treats the other known paths as
 * no-ops, and throws IllegalArgumentException for unknown URIs.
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

public class ProviderReminders extends ContentProvider {

    private UriMatcher uriMatcher;
    private DatabaseHelperVanguard databaseHelper;

    /**
     * Each getter fills its field on the first call and reuses it after that, taking the authority
     * from the Context passed on that first call.
     */
    private static Uri allRemindersUri;
    private static Uri reminderUri;
    private static Uri newReminderUri;


    private static String buildAuthority(Context c)
    {
        return c.getApplicationContext().getPackageName() + ".remindersprovider";
    }
    /**
     * The "#" wildcard matches only a numeric segment, so "new" and "all" never fall into the
     * single-reminder code, and the id read later by getLastPathSegment is digits. For example,
     * ".../reminders/42" maps to 2 and ".../reminders/new" maps to 1.
     */
    private UriMatcher buildUriMatcher(Context c) {
        final int newReminder = 1;
        final int singleReminder = 2;
        final int all = 3;

        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(buildAuthority(c), "reminders/new", newReminder);
        uriMatcher.addURI(buildAuthority(c), "reminders/#", singleReminder);
        uriMatcher.addURI(buildAuthority(c), "reminders/all", all);
        return uriMatcher;
    }

    public static Uri getGetAllReminders(Context c)
    {
        if (ProviderReminders.allRemindersUri == null)
        {
            ProviderReminders.allRemindersUri = Uri.parse("content://" +
                    buildAuthority(c) +
                    "/reminders/all"
            );
        }
        return ProviderReminders.allRemindersUri;
    }

    /**
     * The bare "/reminders" Uri matches no pattern. An id segment must be appended, as in
     * "/reminders/42", before it is passed to query, update or delete, or they throw
     * IllegalArgumentException.
     */
    public static Uri getGetReminder(Context c)
    {
        if (ProviderReminders.reminderUri == null)
        {
            ProviderReminders.reminderUri = Uri.parse("content://" +
                    buildAuthority(c) +
                    "/reminders"
            );
        }
        return ProviderReminders.reminderUri;
    }

    public static Uri getNewReminder(Context c)
    {
        if (ProviderReminders.newReminderUri == null)
        {
            ProviderReminders.newReminderUri = Uri.parse("content://" +
                    buildAuthority(c) +
                    "/reminders/new"
            );
        }
        return ProviderReminders.newReminderUri;
    }

    /**
     * Only a single-reminder Uri removes a row. notifyChange fires for every matched path, even
     * when nothing was deleted.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        final int newReminder = 1;
        final int singleReminder = 2;
        final int all = 3;

        SQLiteDatabase sqLiteDatabase = databaseHelper.getWritableDatabase();
        int rowsDeleted = 0;
        int match = uriMatcher.match(uri);

        switch (match)
        {
            case newReminder:
                break;

            case singleReminder:
                // The caller's selection and selectionArgs are replaced by the id from the path.
                // For example, ".../reminders/42" gives "_id = 42" with no bind arguments.
                selection = "_id" + " = " + uri.getLastPathSegment();
                rowsDeleted = sqLiteDatabase.delete("q", selection, null);
                break;

            case all:
                break;

            default:
                throw new IllegalArgumentException("GeneralError URI: " + uri);

        }

        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final int newReminder = 1;
        final int singleReminder = 2;
        final int all = 3;
        Uri insertedItem = null;
        long insertedId = -1;

        SQLiteDatabase sqLiteDatabase = databaseHelper.getWritableDatabase();

        int match = uriMatcher.match(uri);

        switch (match)
        {
            // This is the only path that creates a row. The returned Uri has the "reminders/#"
            // form, so it can be passed straight back to query, update or delete. On failure
            // insertedId stays -1 and null is returned with no notification.
            case newReminder:
                insertedId = sqLiteDatabase.insert("q", null, values);
                if (insertedId != -1) {
                    insertedItem = Uri.parse("content://" + uri.getAuthority() + "/reminders/" + insertedId);
                }
                break;

            case singleReminder:
                break;

            case all:
                break;

            default:
                throw new IllegalArgumentException("GeneralError URI: " + uri);
        }

        if (insertedId != -1 && insertedItem != null) {
            getContext().getContentResolver().notifyChange(insertedItem, null);
        }
        return insertedItem;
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
     * "all" honours the caller's selection, selectionArgs and sort order. A single-reminder
     * query ignores both and filters only by the id in the path. A null projection falls back to
     * the quote table's column list.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final int newReminder = 1;
        final int singleReminder = 2;
        final int all = 3;

        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        // The table is set before the switch because every read path uses "q".
        sqLiteQueryBuilder.setTables("q");
        SQLiteDatabase sqLiteDatabase = databaseHelper.getReadableDatabase();
        Cursor cursor = null;
        int match = uriMatcher.match(uri);
        switch (match)
        {
            case newReminder:
                break;
            case all:
                cursor = sqLiteQueryBuilder.query(sqLiteDatabase,
                        projection == null ? TableHelperQuote.AVAILABLE_COLUMNS : projection,
                        selection, selectionArgs, null, null, sortOrder);
                break;
            case singleReminder:
                cursor = sqLiteQueryBuilder.query(sqLiteDatabase, projection == null ? TableHelperQuote.AVAILABLE_COLUMNS : projection,
                        "_id" + " = " + uri.getLastPathSegment(),
                        null, null, null, null);
                break;
            default:
                throw new IllegalArgumentException("GeneralError URI: " + uri);
        }

        if (cursor != null)
            cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        final int newReminder = 1;
        final int singleReminder = 2;
        final int all = 3;

        SQLiteDatabase sqLiteDatabase = databaseHelper.getWritableDatabase();
        int rowsUpdated = 0;

        int match = uriMatcher.match(uri);

        switch (match)
        {
            case newReminder:
                break;
            case singleReminder:
                // The caller's selection is discarded, but its selectionArgs are still passed on.
                // The generated filter has no placeholders, so any non-null arguments have nothing
                // to bind to.
                selection = "_id" + " = " + uri.getLastPathSegment();
                rowsUpdated = sqLiteDatabase.update("q", values, selection, selectionArgs);
                break;
            case all:
                break;
            default:
                throw new IllegalArgumentException("GeneralError URI: " + uri);
        }
        // Unlike delete, update notifies only when a row changed.
        if (rowsUpdated > 0)
        {

            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowsUpdated;
    }
}
