/*
 * Serves table l of the shared DatabaseHelperVanguard database through a content provider at the
 * package name plus .journeyprovider, with static getters that build the URIs its UriMatcher
 * recognises. Inserts stamp column s with the active user id from UserUtils. Reads include two
 * aggregate queries that bucket column a by day, and by-id operations address rows through column
 * a. Each CRUD method switches on the matched code, ignores the codes it does not handle and
 * throws IllegalArgumentException for unmatched URIs. onCreate must run first, since it builds the
 * matcher and fetches the database helper that every other method uses.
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

public class ProviderJourneys extends ContentProvider {

    private DatabaseHelperVanguard databaseHelper;

    private UriMatcher uriMatcher;

    private static final int JOURNEY_BASE = 1;
    private static final int JOURNEY_NEW = 2;
    private static final int JOURNEY_GET_BY_ID = 3;
    private static final int JOURNEY_DISTANCE_BY_DAY = 7;
    private static final int JOURNEY_DAILY_DISTANCE = 8;
    /**
     * The codes are not consecutive; the switches use only these names, so the values just need to
     * stay distinct.
     */
    private static final int JOURNEY_SYNCD = 9;


    /**
     * Each of these is built by its getter on the first call and reused by every later call.
     */
    private static Uri journeyBaseUri;
    private static Uri newUri;
    private static Uri getByIdUri;
    private static Uri distanceByDayUri;
    private static Uri avgDailyDistanceUri;
    private static Uri syncdUri;

    private static String buildAuthority(Context context) {
        return context.getApplicationContext().getPackageName() + ".journeyprovider";
    }

    /**
     * Every pattern is an exact path except journey/get/#, whose # accepts only a numeric final
     * segment; journey/get/15 matches JOURNEY_GET_BY_ID but journey/get does not.
     */
    private UriMatcher buildUriMatcher(Context context) {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(buildAuthority(context), "journey", JOURNEY_BASE);
        uriMatcher.addURI(buildAuthority(context), "journey/new", JOURNEY_NEW);
        uriMatcher.addURI(buildAuthority(context), "journey/syncd", JOURNEY_SYNCD);
        uriMatcher.addURI(buildAuthority(context), "journey/get/#", JOURNEY_GET_BY_ID);
        uriMatcher.addURI(buildAuthority(context), "journey/distancebyday", JOURNEY_DISTANCE_BY_DAY);
        uriMatcher.addURI(buildAuthority(context), "journey/dailydistance", JOURNEY_DAILY_DISTANCE);
        return uriMatcher;
    }

    /**
     * Cached like every getter here: the first context passed builds the URI, and later calls
     * ignore their argument.
     */
    public static Uri getJourneyAvgDailyDistance(Context context) {
        if(avgDailyDistanceUri == null) {
            avgDailyDistanceUri = Uri.parse("content://" + buildAuthority(context) + "/journey/dailydistance");
        }
        return avgDailyDistanceUri;
    }

    public static Uri getJourneyAvgDistanceByDay(Context context) {
        if(distanceByDayUri == null) {
            distanceByDayUri = Uri.parse("content://" + buildAuthority(context) + "/journey/distancebyday");
        }
        return distanceByDayUri;
    }

    public static Uri getJourneyBase(Context context) {
        if(journeyBaseUri == null) {
            journeyBaseUri = Uri.parse("content://" + buildAuthority(context) + "/journey");
        }
        return journeyBaseUri;
    }

    /**
     * Returns journey/get without an id; a numeric segment must be added before it matches.
     */
    public static Uri getJourneyGetById(Context context) {
        if(getByIdUri == null) {
            getByIdUri = Uri.parse("content://" + buildAuthority(context) + "/journey/get");
        }
        return getByIdUri;
    }

    public static Uri getJourneyInsertNew(Context context) {
        if(newUri == null) {
            newUri = Uri.parse("content://" + buildAuthority(context) + "/journey/new");
        }
        return newUri;
    }

    /**
     * Inserts through this URI stamp the user id but send no notification and return null.
     */
    public static Uri getJourneyInsertSyncd(Context context) {
        if(syncdUri == null) {
            syncdUri = Uri.parse("content://" + buildAuthority(context) + "/journey/syncd");
        }
        return syncdUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        int numRowsToDelete = 0;

        // Only JOURNEY_GET_BY_ID deletes, removing rows whose column a equals the URI's last
        // segment. JOURNEY_SYNCD has no case here, so a delete through it throws.
        switch (uriMatcher.match(uri)) {
            case JOURNEY_BASE:
                break;
            case JOURNEY_NEW:
                break;
            case JOURNEY_GET_BY_ID:
                numRowsToDelete = db.delete("l", "a = " + uri.getLastPathSegment(), null);
                break;
            case JOURNEY_DISTANCE_BY_DAY:
                break;
            case JOURNEY_DAILY_DISTANCE:
                break;
            default:
                throw new IllegalArgumentException("GeneralError URI: " + uri);
        }

        // Runs for every matched code, including the ones that deleted nothing.
        getContext().getContentResolver().notifyChange(uri, null);
        return numRowsToDelete;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        long rowsInserted = -1;
        String tableName = "l";
        Uri returnUri = null;
        boolean send = false;

        // Only journey/new and journey/syncd insert; any other URI, even a recognised one, falls
        // to default and throws.
        switch (uriMatcher.match(uri)) {
            case JOURNEY_NEW:
                // Writes into the caller's ContentValues and overwrites any s value it supplied.
                values.put("s", UserUtils.getActiveUserId(getContext()));
                rowsInserted = db.insert(tableName, null, values);
                returnUri = Uri.parse("content://" + uri.getAuthority() + "/journey/" + rowsInserted);
                send = true;
                break;
            case JOURNEY_SYNCD:
                values.put("s", UserUtils.getActiveUserId(getContext()));
                // Performs the same insert as journey/new, but send stays false and returnUri
                // stays null, so no observer is told and the caller gets null.
                rowsInserted = db.insert(tableName, null, values);
                break;
            default:
                throw new IllegalArgumentException("GeneralError URI: " + uri);
        }

        // Only the journey/new branch sets send, and that branch always builds returnUri.
        if(send) {
            if (returnUri != null) {
                getContext().getContentResolver().notifyChange(returnUri, null);
            }
        }
        return returnUri;
    }

    @Override
    public boolean onCreate() {

        // Both fields are needed by every other method.
        uriMatcher = buildUriMatcher(getContext());
        databaseHelper = DatabaseHelperVanguard.getInstance(getContext());

        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // Every branch reads table l; only JOURNEY_BASE honours the caller's projection,
        // selection, args and sortOrder.
        queryBuilder.setTables("l");

        switch (uriMatcher.match(uri)) {
            case JOURNEY_BASE:
                cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case JOURNEY_NEW:
                break;
            case JOURNEY_GET_BY_ID:
                // The id comes from the URI's last segment, which the # pattern has limited to
                // digits; any caller selection and args are ignored here.
                String where = "a = " + uri.getLastPathSegment();

                if (projection == null) {
                    // A null projection falls back to the table's full column set.
                    projection = TableHelperJourneys.AVAILABLE_COLUMNS;
                }

                cursor = queryBuilder.query(db, projection, where, null, null, null, null);
                break;
            // Returns one row per day bucket holding AVG(i) and MIN(a). When a is an integer, the
            // division is integer division, so a = 90000000 and a = 100000000 both fall in bucket
            // 1. No ordering is requested.
            case JOURNEY_DISTANCE_BY_DAY:
                // groups journeys by day (epoch milliseconds / one day)
                cursor = queryBuilder.query(db, new String[] {"AVG(i)", "MIN(a)"}, null, null, "a / 86400000", null, null);
                break;
            case JOURNEY_DAILY_DISTANCE:
                // Returns a single row: the total of i divided by the number of distinct day
                // buckets. With i = 10 on day 0 and i = 20 and 30 on day 1, this gives 60 / 2 =
                // 30. Integer operands truncate, and an empty table yields NULL because SUM over
                // no rows is NULL.
                cursor = queryBuilder.query(db, new String[] {"SUM(i)/COUNT(DISTINCT(a / 86400000))"}, null, null, null, null, null);
                break;
            default:
                throw new IllegalArgumentException("GeneralError URI: " + uri);
        }
        if(cursor != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        int numberOfRowsUpdated = 0;

        boolean send = false;

        // JOURNEY_BASE updates by the caller's selection and args; JOURNEY_GET_BY_ID updates by
        // column a matching the URI's last segment.
        switch (uriMatcher.match(uri)) {
            case JOURNEY_BASE:
                numberOfRowsUpdated = db.update("l", values, selection, selectionArgs);
                break;
            case JOURNEY_NEW:
                break;
            case JOURNEY_GET_BY_ID:
                numberOfRowsUpdated = db.update("l", values, "a = " + uri.getLastPathSegment(), null);
            case JOURNEY_DAILY_DISTANCE:
                break;
            case JOURNEY_DISTANCE_BY_DAY:
                break;
            default:
                throw new IllegalArgumentException("GeneralError URI: " + uri);
        }

        // Notification depends on the keys written, not on the row count. Values of exactly aa, or
        // exactly z and aa, notify no one. Any other set notifies the URI even when zero rows
        // changed.
        if(values.size() == 2 && values.containsKey("z") && values.containsKey("aa")) {
            send = true;
        } else if (values.size() == 1 && values.containsKey("aa")) {
            send = true;
        }

        if (!send) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return numberOfRowsUpdated;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
