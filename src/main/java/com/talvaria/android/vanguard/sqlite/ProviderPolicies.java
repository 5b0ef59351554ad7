/*
 * Exposes the policy tables "o", "ob" and "oa" of the SQLCipher database through a content
 * provider, with one fixed URI path for each operation under an authority built from the app's
 * package name. onCreate builds the UriMatcher and takes the shared DatabaseHelperVanguard
 * instance. Each CRUD method then maps the incoming URI to an integer code and switches on it, so
 * the codes declared locally in every method must equal those registered in buildUriMatcher. Reads
 * and updates on "o" are limited to rows whose "p" equals the active user id from UserUtils, and a
 * policy delete also removes the matching rows in "ob" and "oa". Known paths that name a different
 * operation are no-ops, and unknown paths throw IllegalArgumentException.
 */
package com.talvaria.android.vanguard.sqlite;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.talvaria.android.vanguard.users.UserUtils;
import com.talvaria.android.wunelliutilities.ExternalLogger;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteQueryBuilder;

public class ProviderPolicies extends ContentProvider {

    /**
     * Set in onCreate and used by every CRUD method to open the readable or writable database.
     */
    private DatabaseHelperVanguard databaseHelper;

    private UriMatcher uriMatcher;  // used to decide which operation a call to the provider is for

    /**
     * Each static getter below fills its field on the first call and returns the same Uri after
     * that, so the authority comes from the package name of the Context passed on that first call.
     */
    private static Uri getPoliciesForUser;
    private static Uri getGetVehiclesForPolicy;
    private static Uri getGetNamedDriversForPolicy;
    private static Uri getPolicyUpdate;
    private static Uri getPolicyInsert;
    private static Uri getPoliciesForUserDelete;
    private static Uri getVehicleInsert;
    private static Uri getVehicleDelete;
    private static Uri getNamedDriverInsert;
    private static Uri getNamedDriverDelete;

    /**
     * The matcher and every URI getter share this authority. For example, package "a.b" gives
     * "a.b.policyprovider", so both sides must build it the same way for the getters' URIs to
     * match.
     */
    private static String buildAuthority(Context c)
    {
        return c.getApplicationContext().getPackageName() + ".policyprovider";
    }

    /**
     * Registers each path with a distinct integer code. The same numbers are declared again as
     * local constants in delete, insert, query and update, because switch case labels need
     * compile-time constants, so changing a code here means changing it in all four methods. Paths
     * are matched exactly with no wildcard segment, so a URI with an appended id matches nothing.
     */
    private UriMatcher buildUriMatcher(Context c)
    {
        final int uriPolicies = 1;
        final int uriVehicles = 2;
        final int uriDrivers = 3;
        final int uriPolicyInsert = 5;
        final int uriPolicyUpdate = 4;
        final int uriPolicyDelete = 6;
        final int uriVehicleInsert = 7;
        final int uriVehicleDelete = 8;
        final int uriDriverInsert = 9;
        final int uriDriverDelete = 16;

        // The field is assigned here as well as returned, so onCreate stores the same matcher
        // object.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(buildAuthority(c), "policy/get", uriPolicies);
        uriMatcher.addURI(buildAuthority(c), "policy/vehicles", uriVehicles);
        uriMatcher.addURI(buildAuthority(c), "policy/drivers", uriDrivers);
        uriMatcher.addURI(buildAuthority(c), "policy/insert", uriPolicyInsert);
        uriMatcher.addURI(buildAuthority(c), "policy/update", uriPolicyUpdate);
        uriMatcher.addURI(buildAuthority(c), "policy/delete", uriPolicyDelete);
        uriMatcher.addURI(buildAuthority(c), "policy/insert_vehicle", uriVehicleInsert);
        uriMatcher.addURI(buildAuthority(c), "policy/delete_vehicle", uriVehicleDelete);
        uriMatcher.addURI(buildAuthority(c), "policy/insert_driver", uriDriverInsert);
        uriMatcher.addURI(buildAuthority(c), "policy/delete_driver", uriDriverDelete);

        return uriMatcher;
    }

    /**
     * Passing this Uri to delete with a null selection removes every policy of the active user,
     * together with its "ob" and "oa" rows.
     */
    public static Uri getDeletePoliciesForUser(Context c)
    {
        if (ProviderPolicies.getPoliciesForUserDelete == null)
        {
            ProviderPolicies.getPoliciesForUserDelete = Uri.parse("content://" +
                    buildAuthority(c) +
                    "/policy/delete"
            );
        }
        return ProviderPolicies.getPoliciesForUserDelete;
    }

    /**
     * Read path for "oa". query applies no active-user filter to it, so the caller's selection
     * alone chooses the rows.
     */
    public static Uri getGetNamedDriversForPolicy(Context c)
    {
        if (ProviderPolicies.getGetNamedDriversForPolicy == null)
        {
            ProviderPolicies.getGetNamedDriversForPolicy = Uri.parse("content://" +
                    buildAuthority(c) +
                    "/policy/drivers"
            );
        }
        return ProviderPolicies.getGetNamedDriversForPolicy;
    }

    /**
     * Read path for "o". query always ANDs the active user's id onto any selection sent with this
     * Uri.
     */
    public static Uri getGetPoliciesForUser(Context c)
    {
        if (getPoliciesForUser == null)
        {
            getPoliciesForUser = Uri.parse("content://" +
                    buildAuthority(c) +
                    "/policy/get"
            );
        }
        return getPoliciesForUser;
    }

    /**
     * Read path for "ob", queried with the caller's selection alone.
     */
    public static Uri getGetVehiclesForPolicy(Context c)
    {
        if (ProviderPolicies.getGetVehiclesForPolicy == null)
        {
            ProviderPolicies.getGetVehiclesForPolicy = Uri.parse("content://" +
                    buildAuthority(c) +
                    "/policy/vehicles"
            );
        }
        return ProviderPolicies.getGetVehiclesForPolicy;
    }

    /**
     * Delete path for "oa". delete passes the caller's selection and arguments through unchanged.
     */
    public static Uri getNamedDriverDelete(Context c)
    {
        if (ProviderPolicies.getNamedDriverDelete == null)
        {
            ProviderPolicies.getNamedDriverDelete = Uri.parse("content://" +
                    ProviderPolicies.buildAuthority(c) +
                    "/policy/delete_driver"
            );
        }
        return ProviderPolicies.getNamedDriverDelete;
    }

    /**
     * Insert path for "oa". The values are written exactly as given.
     */
    public static Uri getNamedDriverInsert(Context c)
    {
        if (ProviderPolicies.getNamedDriverInsert == null)
        {
            ProviderPolicies.getNamedDriverInsert = Uri.parse("content://" +
                    ProviderPolicies.buildAuthority(c) +
                    "/policy/insert_driver"
            );
        }
        return ProviderPolicies.getNamedDriverInsert;
    }

    /**
     * Insert path for "o". insert does not add "p", so a new row shows up in user-scoped reads and
     * updates only if the values already carry the active user's id in "p".
     */
    public static Uri getPolicyInsert(Context c)
    {
        if (ProviderPolicies.getPolicyInsert == null)
        {
            ProviderPolicies.getPolicyInsert = Uri.parse("content://" +
                    ProviderPolicies.buildAuthority(c) +
                    "/policy/insert"
            );
        }
        return ProviderPolicies.getPolicyInsert;
    }

    /**
     * Update path for "o". update scopes the caller's selection to the active user.
     */
    public static Uri getPolicyUpdate(Context c)
    {
        if (ProviderPolicies.getPolicyUpdate == null)
        {
            ProviderPolicies.getPolicyUpdate = Uri.parse("content://" +
                    ProviderPolicies.buildAuthority(c) +
                    "/policy/update"
            );
        }
        return ProviderPolicies.getPolicyUpdate;
    }

    /**
     * Delete path for "ob", using the caller's selection unchanged.
     */
    public static Uri getVehicleDelete(Context c)
    {
        if (ProviderPolicies.getVehicleDelete == null)
        {
            ProviderPolicies.getVehicleDelete = Uri.parse("content://" +
                    ProviderPolicies.buildAuthority(c) +
                    "/policy/delete_vehicle"
            );
        }
        return ProviderPolicies.getVehicleDelete;
    }

    /**
     * Insert path for "ob", with values written as given.
     */
    public static Uri getVehicleInsert(Context c)
    {
        if (ProviderPolicies.getVehicleInsert == null)
        {
            ProviderPolicies.getVehicleInsert = Uri.parse("content://" +
                    ProviderPolicies.buildAuthority(c) +
                    "/policy/insert_vehicle"
            );
        }
        return ProviderPolicies.getVehicleInsert;
    }

    /**
     * Returns the count from the matched branch. Read, insert and update paths delete nothing and
     * return 0 but still reach notifyChange, and only unknown URIs throw.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        final int uriPolicies = 1;
        final int uriVehicles = 2;
        final int uriDrivers = 3;
        final int uriPolicyUpdate = 4;
        final int uriPolicyInsert = 5;
        final int uriPolicyDelete = 6;
        final int uriVehicleInsert = 7;
        final int uriVehicleDelete = 8;
        final int uriDriverInsert = 9;
        final int uriDriverDelete = 16;
        SQLiteDatabase sqLiteDatabase = databaseHelper.getWritableDatabase();
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        int cntDeleted = 0;
        int match = uriMatcher.match(uri);
        switch (match)
        {
            // The caller's selectionArgs are bound to the placeholders in its selection. A null
            // selection deletes every row in "oa".
            case uriDriverDelete:
                cntDeleted = sqLiteDatabase.delete(
                        "oa",
                        selection,
                        selectionArgs
                );
                break;
            // These known paths leave cntDeleted at 0 and touch no table.
            case uriPolicies:
            case uriVehicles:
            case uriDrivers:
            case uriPolicyUpdate:
            case uriPolicyInsert:
            case uriVehicleInsert:
            case uriDriverInsert:
                break;
            case uriPolicyDelete:
                // A caller's non-null selection is used as given, without the active-user filter
                // that query and update add. Caller selectionArgs are passed to the query below in
                // both cases.
                if (selection == null)
                {
                    // delete all policies for active user
                    selection = "p = " + UserUtils.getActiveUserId(getContext());
                }
                // The matched "o" rows are read first so that each one's "b" value can key the
                // deletes in the child tables.
                sqLiteQueryBuilder.setTables("o");
                Cursor c = null;
                try
                {
                    // attempt to delete all related records in child tables
                    c = sqLiteQueryBuilder.query(
                            sqLiteDatabase,
                            TableHelperPolicy.AVAILABLE_COLUMNS,
                            selection,
                            selectionArgs, null, null, null
                    );
                    // Matched rows are handled one at a time. Each row's "b" value is used to
                    // delete "ob" and "oa" rows by "d", and then "o" rows by "b". For example, two
                    // matched rows with "b" values X and Y give three deletes for X, then three
                    // for Y.
                    if (c != null && c.moveToFirst()) {
                        int idxPolicyCompany = 0;
                        while (!c.isAfterLast()) {
                            idxPolicyCompany = c.getColumnIndex("b");
                            String nameCompany = c.getString(idxPolicyCompany);
                            sqLiteDatabase.delete(
                                    "ob",
                                    "d = ?",
                                    new String[]{nameCompany}
                            );
                            sqLiteDatabase.delete(
                                    "oa",
                                    "d = ?",
                                    new String[]{nameCompany}
                            );
                            // cntDeleted is reassigned on each pass, so after the loop it holds
                            // the "o" row count for the last matched "b" value. With no matched
                            // rows it stays 0.
                            cntDeleted = sqLiteDatabase.delete(
                                    "o",
                                    "b = ?",
                                    new String[]{nameCompany}
                            );
                            c.moveToNext();
                        }
                    }
                }
                catch (Exception e)
                {
                    // The failure is logged through ExternalLogger and rethrown, so the caller
                    // still sees the exception and the notifyChange below is skipped.
                    ExternalLogger.ex(getContext(), "delete", e);
                    throw e;
                }
                finally
                {
                    // Runs on every path, including the rethrow, so the cursor is never left open.
                    if (c != null)
                        c.close();
                }
                break;
            case uriVehicleDelete:
                // A null selection here removes every row in "ob".
                cntDeleted = sqLiteDatabase.delete(
                        "ob",
                        selection,
                        selectionArgs
                );
                break;
            default:
                throw new IllegalArgumentException("GeneralError URI: " + uri);
        }
        // Fires for every matched path, even when cntDeleted is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return cntDeleted;
    }

    /**
     * No MIME type is reported for any URI.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final int uriPolicies = 1;
        final int uriVehicles = 2;
        final int uriDrivers = 3;
        final int uriPolicyUpdate = 4;
        final int uriPolicyInsert = 5;
        final int uriPolicyDelete = 6;
        final int uriVehicleInsert = 7;
        final int uriVehicleDelete = 8;
        final int uriDriverInsert = 9;
        final int uriDriverDelete = 16;
        Uri insertedItem = null;
        long insertedId = -1;

        SQLiteDatabase sqLiteDatabase = databaseHelper.getWritableDatabase();
        int match = uriMatcher.match(uri);
        switch (match)
        {
            case uriPolicies:
            case uriVehicles:
            case uriDrivers:
            case uriPolicyUpdate:
            case uriPolicyDelete:
            case uriVehicleDelete:
            case uriDriverDelete:
                break;
            case uriPolicyInsert:
                insertedId = sqLiteDatabase.insert(
                        "o",
                        null,
                        values
                );
                // The Uri is built from insertedId whatever its value, so a failed insert (-1)
                // still returns a Uri ending in "/policy/-1". The check below only holds back the
                // notification in that case.
                insertedItem = Uri.parse("content://" + uri.getAuthority() + "/policy/" + insertedId);
                break;
            case uriVehicleInsert:
                insertedId = sqLiteDatabase.insert(
                        "ob",
                        null,
                        values
                );
                insertedItem = Uri.parse("content://" + uri.getAuthority() + "/policy/" + insertedId);
                break;
            case uriDriverInsert:
                insertedId = sqLiteDatabase.insert(
                        "oa",
                        null,
                        values
                );
                insertedItem = Uri.parse("content://" + uri.getAuthority() + "/policy/" + insertedId);
                break;
            default:
                throw new IllegalArgumentException("GeneralError URI: " + uri);
        }

        // Observers are notified on the new row's Uri, and only when the insert produced a row id.
        if (insertedId != -1 && insertedItem != null) {
            getContext().getContentResolver().notifyChange(insertedItem, null);
        }
        return insertedItem;
    }

    /**
     * Sets up the matcher and database helper that every CRUD method depends on.
     */
    @Override
    public boolean onCreate() {
        // call support method to build UriMatcher
        uriMatcher = buildUriMatcher(getContext());

        // get an instance of the database helper object
        databaseHelper = DatabaseHelperVanguard.getInstance(getContext());

        return false;
    }

    /**
     * Only the three read paths return a cursor; other known paths return null. Projection and
     * sortOrder are ignored, and each table's fixed column list is always returned.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final int uriPolicies = 1;
        final int uriVehicles = 2;
        final int uriDrivers = 3;
        final int uriPolicyUpdate = 4;
        final int uriPolicyInsert = 5;
        final int uriPolicyDelete = 6;
        final int uriVehicleInsert = 7;
        final int uriVehicleDelete = 8;
        final int uriDriverInsert = 9;
        final int uriDriverDelete = 16;

        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        // Reads use the readable database. The switch picks the table and its fixed column list.
        SQLiteDatabase sqLiteDatabase = databaseHelper.getReadableDatabase();
        String selectionWithUser;
        Cursor cursor = null;
        int match = uriMatcher.match(uri);
        switch (match)
        {
            case uriPolicies:
                sqLiteQueryBuilder.setTables("o");
                // The active user filter is appended with AND, so policy reads never return rows
                // whose "p" differs from the active user id. For example, selection "x = 1" and
                // user 7 becomes "(x = 1) AND p = 7".
                selectionWithUser = selection != null ? "(" + selection + ") AND " + "p" + " = " + UserUtils.getActiveUserId(getContext()) : "p" + " = " + UserUtils.getActiveUserId(getContext());
                cursor = sqLiteQueryBuilder.query(sqLiteDatabase,
                        TableHelperPolicy.AVAILABLE_COLUMNS,
                        selectionWithUser,
                        selectionArgs,
                        null,
                        null,
                        null
                );
                break;
            // Vehicle and driver reads get no active-user filter, and the caller's selection alone
            // decides the rows.
            case uriVehicles:
                sqLiteQueryBuilder.setTables("ob");
                cursor = sqLiteQueryBuilder.query(sqLiteDatabase,
                        TableHelperPolicyVehicle.AVAILABLE_COLUMNS,
                        selection, selectionArgs, null, null, null
                        );
                break;
            case uriDrivers:
                sqLiteQueryBuilder.setTables("oa");
                cursor = sqLiteQueryBuilder.query(sqLiteDatabase,
                        TableHelperPolicyNamedDriver.AVAILABLE_COLUMNS,
                        selection, selectionArgs, null, null, null
                );
                break;
            case uriPolicyUpdate:
            case uriPolicyInsert:
            case uriPolicyDelete:
            case uriVehicleInsert:
            case uriVehicleDelete:
            case uriDriverInsert:
            case uriDriverDelete:
                break;
            default:
                throw new IllegalArgumentException("GeneralError URI: " + uri);
        }

        // No-op paths return null without registering for notifications.
        if (cursor != null)
            cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    /**
     * Only policy/update changes rows, and only in "o" rows belonging to the active user.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final int uriPolicies = 1;
        final int uriVehicles = 2;
        final int uriDrivers = 3;
        final int uriPolicyUpdate = 4;
        final int uriPolicyInsert = 5;
        final int uriPolicyDelete = 6;
        final int uriVehicleInsert = 7;
        final int uriVehicleDelete = 8;
        final int uriDriverInsert = 9;
        final int uriDriverDelete = 16;
        SQLiteDatabase sqLiteDatabase = databaseHelper.getWritableDatabase();
        int rowsUpdated = 0;
        String selectionWithUser;

        int match = uriMatcher.match(uri);

        switch (match)
        {
            case uriPolicies:
            case uriVehicles:
            case uriDrivers:
            case uriPolicyInsert:
            case uriPolicyDelete:
            case uriVehicleInsert:
            case uriVehicleDelete:
            case uriDriverInsert:
            case uriDriverDelete:
                break;
            case uriPolicyUpdate:
                // Ensures update never receives null values.
                if (values == null)
                {
                    values = new ContentValues();
                }
                // The appended "p = <id>" has no placeholder, so selectionArgs still bind only to
                // the "?" marks in the caller's own selection.
                selectionWithUser = selection != null ? "(" + selection + ") AND " + "p" + " = " + UserUtils.getActiveUserId(getContext()) : "p" + " = " + UserUtils.getActiveUserId(getContext());
                rowsUpdated = sqLiteDatabase.update("o", values, selectionWithUser, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("GeneralError URI: " + uri);
        }
        // Observers are told only when at least one row changed.
        if (rowsUpdated > 0)
        {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowsUpdated;
    }
}
