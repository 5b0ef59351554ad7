/*
 * Serves the metrics table "ba" through a content provider. Its URI paths cover single and bulk
 * inserts, updates, deletes, plain queries, and two journey-scoped paths under avg/# and pulses/#.
 * onCreate stores the UriMatcher and the shared DatabaseHelperVanguard that every method uses.
 * Each method acts only on its own codes, returns 0 or null for the other registered codes, and
 * throws IllegalArgumentException for unregistered URIs. The journey-scoped paths take a numeric
 * last segment and fold it into the SQL as a filter on column c. Changes are announced through the
 * ContentResolver so cursors registered on a URI can reload.
 */
package com.talvaria.android.vanguard.sqlite;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.talvaria.android.vanguard.metrics.LNTMetricType;
import com.talvaria.android.vanguard.users.UserUtils;
import com.talvaria.android.wunelliutilities.StringUtils;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteQueryBuilder;

/*
 * TODO: query returns a null cursor for some matched URIs.
 * TODO: Check that callers are dealing with this
 * */
public class ProviderMetrics extends ContentProvider {
    /**
     * Each URI is cached for the process on first request; later calls ignore the Context passed
     * in.
     */
    private static Uri avgSpeedUri;
    private static Uri bulkInsertUri;
    private static Uri deleteUri;
    private static Uri insertUri;
    private static Uri pulsesUri;
    private static Uri querySingleUri;
    private static Uri queryAllUri;
    private static Uri updateUri;
    private UriMatcher uriMatcher;
    private DatabaseHelperVanguard databaseHelper;

    private static String buildAuthority(Context context) {
        return context.getApplicationContext().getPackageName() + ".metricprovider"; }
    /**
     * Also assigns the uriMatcher field as a side effect before returning it. The "#" wildcard in
     * avg/# and pulses/# matches only a numeric segment, which the methods later use as the
     * journey id.
     */
    private UriMatcher buildUriMatcher(Context context){
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(buildAuthority(context), "metrics/new", 1);
        uriMatcher.addURI(buildAuthority(context), "metrics/update", 2);
        uriMatcher.addURI(buildAuthority(context), "metrics/", 3);
        uriMatcher.addURI(buildAuthority(context), "metrics/", 4);
        uriMatcher.addURI(buildAuthority(context), "metrics/bulk", 6);
        uriMatcher.addURI(buildAuthority(context), "metrics/delete", 5);
        uriMatcher.addURI(buildAuthority(context), "metrics/avg/#", 7);
        uriMatcher.addURI(buildAuthority(context), "metrics/pulses/#", 8);

        return uriMatcher;
    }

    /**
     * The returned base URI has no id segment, so it matches avg/# only after a numeric journey id
     * is appended to it.
     */
    public static Uri getGetAvgSpeed(Context context)
    {
        if(avgSpeedUri == null) {
            avgSpeedUri = Uri.parse("content://" + buildAuthority(context) + "/metrics/avg");
        }
        return avgSpeedUri;
    }
    /**
     * Like the average URI, this base matches pulses/# only once a numeric journey id is appended.
     */
    public static Uri getGetPulsesForJourney(Context context)
    {
        if(pulsesUri == null)
        {
            pulsesUri = Uri.parse("content://" + buildAuthority(context) + "/metrics/pulses");
        }
        return pulsesUri;
    }
    public static Uri getMetricsDelete(Context context)
    {
        if(deleteUri == null)
        {
            deleteUri = Uri.parse("content://" + buildAuthority(context) + "/metrics/delete");
        }
        return deleteUri;
    }
    public static Uri getMetricsInsert(Context context)
    {
        if(insertUri == null)
        {
            insertUri = Uri.parse("content://" + buildAuthority(context) + "/metrics/new");
        }
        return insertUri;
    }
    public static Uri getMetricsInsertBulk(Context context)
    {
        if(bulkInsertUri == null)
        {
            bulkInsertUri = Uri.parse("content://" + buildAuthority(context) + "/metrics/bulk");
        }
        return bulkInsertUri;
    }
    /**
     * Both query getters build the same "/metrics/" URI string.
     */
    public static Uri getMetricsQueryAll(Context context)
    {
        if(queryAllUri == null)
        {
            queryAllUri = Uri.parse("content://" + buildAuthority(context) + "/metrics/");
        }
        return queryAllUri;
    }
    public static Uri getMetricsQuerySingle(Context context)
    {
        if(querySingleUri == null)
        {
            querySingleUri = Uri.parse("content://" + buildAuthority(context) + "/metrics/");
        }
        return querySingleUri;
    }
    public static Uri getMetricsUpdate(Context context)
    {
        if(updateUri == null)
        {
            updateUri = Uri.parse("content://" + buildAuthority(context) + "/metrics/update");
        }
        return updateUri;
    }


    /**
     * Only code 6 writes; the other registered codes return 0 without touching the table.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int count = 0;
        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        switch(uriMatcher.match(uri)) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
                break;
            case 6:
                // All inserts run inside one transaction that is committed once. A row whose
                // insert returns -1 is skipped and not counted, e.g. 5 values with one failed
                // insert returns 4.
                db.beginTransaction();
                for(int i = 0; i < values.length; i++) {
                    if(db.insert("ba", null, values[i]) != -1) { count++; }
                }
                db.setTransactionSuccessful();
                db.endTransaction();
                if(count > 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                break;
            default:
                throw new IllegalArgumentException("GeneralError URI: " + uri);
        }

        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int deletedRows = 0;
        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        switch(uriMatcher.match(uri)) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
                break;
            case 5:
                // With no selection, the delete is limited to the active user's rows by matching
                // column b against UserUtils.getActiveUserId. For example, user 7 gives "b = 7".
                if(selection == null) {
                    String userID = UserUtils.getActiveUserId(getContext()) + "";
                    selection = "b = " + userID;
                }
                deletedRows = db.delete("ba", selection, selectionArgs);
                break;
            case 8:
                // Any caller selection is kept and ANDed with the journey filter, e.g. "d = ?" on
                // .../pulses/12 becomes "d = ? AND c = 12".
                selection = (selection == null) ? "" : selection + " AND ";
                selection += "c = " + uri.getLastPathSegment();
                deletedRows += db.delete("ba", selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("GeneralError URI: " + uri);
        }
        /*
         * Get a handle to the ContentResolver for your application's Context.
         * Notify the Cursor registered on the URI that its listened data has changed.
         * Observers using this Cursor will be notified of the change in data and can update.
         */
        getContext().getContentResolver().notifyChange(uri, null);

        // Returns the number of rows deleted.
        return deletedRows;
    }

    @Override
    public String getType(Uri uri) { return null; }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        long result = -1;
        Uri newUri = null;

        switch(uriMatcher.match(uri)) {
            case 1:
                result = db.insert("ba", null, values);
                // The new URI is the authority followed directly by the row id, without a metrics
                // segment.
                newUri = Uri.parse("content://" + buildAuthority(getContext()) + "/" + result);
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                break;
            default:
                throw new IllegalArgumentException("GeneralError URI: " + uri);
        }

        // The notification goes to the request URI rather than the new row's URI, and only after a
        // successful insert under code 1.
        if(result != -1 && newUri != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return newUri;
    }

    // The callback method that's called by the system when the content provider is created on demand.
    @Override
    public boolean onCreate() {
        uriMatcher = buildUriMatcher(getContext());
        databaseHelper = DatabaseHelperVanguard.getInstance(getContext());
        return false;
    }

    // The query() callback method handles requests from the app asking for data in the provider's data
    // set whose URI matches the filter pattern. Unknown URIs throw an exception.
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        Cursor cursor = null;
        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        switch(uriMatcher.match(uri)) {
            case 1:
            case 2:
            case 5:
            case 6:
                break;
            case 3:
                queryBuilder.setTables("ba");
                cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case 4:
                queryBuilder.setTables("ba");
                // Uses the fixed TableHelperMetrics.AVAILABLE_COLUMNS and ignores the caller's
                // projection.
                cursor = queryBuilder.query(db, TableHelperMetrics.AVAILABLE_COLUMNS, selection, selectionArgs, null, null, sortOrder);
                break;
            case 7:
                // Builds a selection over one journey's rows lying strictly between its first and
                // last PULSE rows by _id. If journey 12 has PULSE rows at _id 10 and 50, only its
                // rows 11 to 49 are averaged. The caller's projection, selection, arguments and
                // sort order are not used.
                String queryText = "";
                queryBuilder.setTables("ba");
                String journeyId = uri.getLastPathSegment();
                queryText += "c = " + journeyId;
                queryText += " and _id > (";
                queryText += "select min(_id) from ";
                queryText += "ba where ";
                queryText += "c = " + uri.getLastPathSegment();
                queryText += " and d = '";
                queryText += LNTMetricType.PULSE.getName() + "')";
                queryText += " and _id < (";
                queryText += "select max(_id) from ";
                queryText += "ba where ";
                queryText += "c = " + uri.getLastPathSegment();
                queryText += " and d = '";
                queryText += LNTMetricType.PULSE.getName() + "')";

                // The only result column is avg(e), so the cursor holds a single row, and its
                // value is null when no row falls between the bounds.
                String[] allColumns = {"avg(e)"};
                cursor = queryBuilder.query(db, allColumns, queryText, null, null, null, null);
                break;
            case 8:
                queryBuilder.setTables("ba");
                // The caller's selectionArgs are bound to any "?" placeholders in the selection.
                selection = (StringUtils.isNullOrWhiteSpace(selection)) ? "" : selection + " AND ";
                // The numeric last segment is appended as a filter on column c. A blank or
                // whitespace-only selection counts as none, so "  " on .../pulses/12 gives just "c
                // = 12".
                selection += "c = " + uri.getLastPathSegment();
                cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            default:
                throw new IllegalArgumentException("GeneralError URI: " + uri);
        }
        /*
         * Register the observer, so that you'll know when the data in the cursor has changed, and that
         * you can update the content.
        */
        if(cursor != null) {
            // The cursor registers on the exact request URI, so it hears notifyChange calls made
            // on that URI.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        int rowsAffected = 0;

        switch(uriMatcher.match(uri)) {
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                break;
            case 2:
                // Only code 2 updates; the notification below follows only when at least one row
                // changed.
                rowsAffected = db.update("ba", values, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("GeneralError URI: " + uri);
        }

        if(rowsAffected > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowsAffected;
    }
}
