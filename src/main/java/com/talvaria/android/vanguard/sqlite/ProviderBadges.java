/*
 * Serves rows of table "a" through a content provider in which every read and update is limited to
 * rows whose column k equals the active user id from UserUtils. Static getters build and cache the
 * base URIs from the package name. The id and journey-id getters return prefixes that need a
 * number appended before they match a pattern. insert adds rows through the "new" URI, query picks
 * a filter per match code and groups by column a, update changes one row by id, and delete never
 * removes anything.
 */
package com.talvaria.android.vanguard.sqlite;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.talvaria.android.vanguard.users.UserUtils;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteQueryBuilder;

public class ProviderBadges extends ContentProvider {

    /**
     * Codes: 1 new, 2 id/#, 3 journey_id/#, 4 achieved/#, 5 achieved, 6 the bare badges path. A #
     * segment matches digits only, so "badges/achieved" and "badges/achieved/3" land on different
     * codes.
     */
    private UriMatcher uriMatcher;
    private static Uri byIdUri;
    private static Uri achievedUri;
    private static Uri allUri;
    private static Uri byJourneyIdUri;
    private static Uri insertUri;

    private DatabaseHelperVanguard databaseHelper;

    private UriMatcher buildUriMatcher(Context context) {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        uriMatcher.addURI(buildAuthority(context), "badges/new", 1);
        uriMatcher.addURI(buildAuthority(context), "badges/id/#", 2);
        uriMatcher.addURI(buildAuthority(context), "badges/journey_id/#", 3);
        uriMatcher.addURI(buildAuthority(context), "badges/achieved/#", 4);
        uriMatcher.addURI(buildAuthority(context), "badges/achieved", 5);
        uriMatcher.addURI(buildAuthority(context), "badges", 6);

        return uriMatcher;
    }

    private static String buildAuthority(Context context) {
        return context.getApplicationContext().getPackageName() + ".badge_authority";
    }

    public static Uri getBadgeGetAchieved(Context context) {
        if (achievedUri == null) {
            achievedUri = Uri.parse("content://" + buildAuthority(context) + "/badges/achieved");
        }

        return achievedUri;
    }

    public static Uri getBadgeGetAll(Context context) {
        if (allUri == null) {
            allUri = Uri.parse("content://" + buildAuthority(context) + "/badges");
        }

        return allUri;
    }

    public static Uri getBadgeGetByJourneyId(Context context) {
        if (byJourneyIdUri == null) {
            byJourneyIdUri = Uri.parse("content://" + buildAuthority(context) + "/badges/journey_id");
        }

        return byJourneyIdUri;
    }

    /**
     * Like the journey-id prefix, this needs a numeric id appended before it matches code 2.
     */
    public static Uri getBadgesGetById(Context context) {
        if (byIdUri == null) {
            byIdUri = Uri.parse("content://" + buildAuthority(context) + "/badges/id");
        }

        return byIdUri;
    }

    public static Uri getBadgesNew(Context context) {
        if (insertUri == null) {
            insertUri = Uri.parse("content://" + buildAuthority(context) + "/badges/new");
        }

        return insertUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletion does nothing for every URI, including ones the matcher would reject, and always
        // reports 0 rows.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        Uri insertedUri;

        switch (uriMatcher.match(uri)) {
            case 1:
                long id = db.insert("a", null, values);
                insertedUri = Uri.parse("content://" + uri.getAuthority() + "/badges/" + id);
                if (id != -1 && insertedUri != null) {
                    getContext().getContentResolver().notifyChange(insertedUri, null);
                }

                return id != -1 ? insertedUri : null;

            // The read URIs insert nothing and return null. The bare badges path (code 6) has no
            // case here, so it reaches the default and throws.
            case 2:
            case 3:
            case 4:
            case 5:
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

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        Cursor cursor;

        // Every read case uses table "a", so it is set once before the switch.
        queryBuilder.setTables("a");

        switch (uriMatcher.match(uri)) {

            case 1:
                cursor = null;
                break;

            case 2:
                // The last path segment is the id, so .../badges/id/5 with active user 2 gives the
                // filter a = 5 AND k = 2, grouped by column a.
                cursor = queryBuilder.query(db, TableHelperBadges.AVAILABLE_COLUMNS, "a = " + uri.getLastPathSegment() + " AND k = " + UserUtils.getActiveUserId(getContext()), null, "a", null, null);
                break;

            case 3:
                cursor = queryBuilder.query(db, TableHelperBadges.AVAILABLE_COLUMNS, "f = " + uri.getLastPathSegment() + " AND k = " + UserUtils.getActiveUserId(getContext()), null, "a", null, null);
                break;

            case 4:
                // Projects only column a and keeps the row only when c >= d as well, so an empty
                // cursor means no row for this id and user passes that test.
                cursor = queryBuilder.query(db, new String[]{"a"}, "a = " + uri.getLastPathSegment() + " AND k = " + UserUtils.getActiveUserId(getContext()) + " AND c >= d", null, "a", null, null);
                break;

            case 5:
                // The caller's selection is wrapped in parentheses before the user filter is
                // added, so "x = 1 OR y = 2" becomes "(x = 1 OR y = 2) AND k = 4". The OR
                // therefore cannot reach other users' rows. Order is fixed to column a and
                // sortOrder is ignored.
                cursor = queryBuilder.query(db, new String[]{"a"}, selection == null ? "k = " + UserUtils.getActiveUserId(getContext()) : "(" + selection + ") AND k = " + UserUtils.getActiveUserId(getContext()), selectionArgs, "a", null, "a");
                break;

            case 6:
                // Uses the same user filter as code 5 but returns the full column list, sorting by
                // sortOrder when one is given and by column a otherwise.
                cursor = queryBuilder.query(db, TableHelperBadges.AVAILABLE_COLUMNS, selection == null ? "k = " + UserUtils.getActiveUserId(getContext()) : "(" + selection + ") AND k = " + UserUtils.getActiveUserId(getContext()), selectionArgs, "a", null, sortOrder == null ? "a" : sortOrder);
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

        // Codes 1, 3, 4 and 5 change nothing and return 0. The bare badges path throws.
        switch (uriMatcher.match(uri)) {
            case 1:
                break;

            case 2:
                // The caller's selection and arguments are ignored; only the id in the path and
                // the active user decide which row changes.
                updatedCount = db.update("a", values, "a = " + uri.getLastPathSegment() + " AND k = " + UserUtils.getActiveUserId(getContext()), null);
                break;

            case 3:
            case 4:
            case 5:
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
