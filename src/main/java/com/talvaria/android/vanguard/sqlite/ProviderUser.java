/*
 * Serves table u through a ContentProvider with three read routes, an insert route, two update
 * routes keyed by a numeric id in the last path segment, and a delete route. As in the sub-score
 * provider, onCreate builds the UriMatcher under the package-name-based authority and takes the
 * shared DatabaseHelperVanguard, which query, insert, update and delete all need. Static getters
 * build and cache the route URIs. The two update getters end with a slash so the caller can append
 * the user id. Reads register their cursor for notification, and writes that change rows notify
 * the URI they were called with.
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

public class ProviderUser extends ContentProvider {

    /**
     * Cached route URIs, built from the first Context passed to each getter and reused after that.
     */
    private static Uri uriDeleteForUser = null;
    private static Uri uriGetActiveUser = null;
    private static Uri uriGetAll = null;
    private static Uri uriGetUser = null;
    private static Uri uriGetUserScore = null;
    private static Uri uriInsertUser = null;
    private static Uri uriUpdateUser = null;
    private static Uri uriUpdateUserNot = null;

    private static String getAuthority(Context context) {
        return context.getApplicationContext().getPackageName() + ".userprovider";
    }

    /**
     * Match codes registered in buildUriMatcher and switched on in query, insert, update and
     * delete.
     */
    private static final int GET_ALL = 2;
    private static final int GET_USER = 3;
    private static final int GET_ACTIVE_USER = 4;
    private static final int INSERT_USER = 7;

    private static final int UPDATE_USER_TO_VALUE = 8;
    private static final int UPDATE_USERS_NOT_VALUE = 9;
    private static final int DELETE_USERS_FOR_USER = 16;

    private UriMatcher uriMatcher;
    private DatabaseHelperVanguard databaseHelper;

    private UriMatcher buildUriMatcher(Context context) {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        uriMatcher.addURI(getAuthority(context), "users/get_all", GET_ALL);
        uriMatcher.addURI(getAuthority(context), "users/get_user", GET_USER);
        uriMatcher.addURI(getAuthority(context), "users/get_active_user", GET_ACTIVE_USER);
        uriMatcher.addURI(getAuthority(context), "users/insert", INSERT_USER);

        // The # wildcard matches only a numeric segment. users/update/5 matches, but users/update/
        // or users/update/abc gives NO_MATCH and update rejects it.
        uriMatcher.addURI(getAuthority(context), "users/update/#",UPDATE_USER_TO_VALUE);
        uriMatcher.addURI(getAuthority(context), "users/update_users/#",UPDATE_USERS_NOT_VALUE);
        // The trailing slash adds no extra path segment, so this pattern matches the URI from
        // getUriDeleteForUser.
        uriMatcher.addURI(getAuthority(context), "users/delete_users/", DELETE_USERS_FOR_USER);
        return uriMatcher;
    }

    public static Uri getUriDeleteForUser(Context context) {
        if (uriDeleteForUser == null) uriDeleteForUser = Uri.parse("content://" + getAuthority(context) + "/users/delete_users/");
        return uriDeleteForUser;
    }

    public static Uri getUriGetActiveUser(Context context) {
        if (uriGetActiveUser == null) uriGetActiveUser = Uri.parse("content://" + getAuthority(context) + "/users/get_active_user");
        return uriGetActiveUser;
    }

    public static Uri getUriGetAll(Context context) {
        if (uriGetAll == null) uriGetAll = Uri.parse("content://" + getAuthority(context) + "/users/get_all");
        return uriGetAll;
    }

    public static Uri getUriGetUser(Context context) {
        if (uriGetUser == null) uriGetUser = Uri.parse("content://" + getAuthority(context) + "/users/get_user");
        return uriGetUser;
    }

    public static Uri getUriGetUserScore(Context context) {
        if (uriGetUserScore == null) uriGetUserScore = Uri.parse("content://" + getAuthority(context) + "/users/get_score");
        return uriGetUserScore;
    }

    public static Uri getUriInsertUser(Context context){
        if (uriInsertUser == null) uriInsertUser = Uri.parse("content://" + getAuthority(context) + "/users/insert");
        return uriInsertUser;
    }

    /**
     * Base URI for UPDATE_USER_TO_VALUE. A numeric id segment must be appended before use, so base
     * plus 5 becomes .../users/update/5 and changes only row 5.
     */
    public static Uri getUriUpdateUser(Context context) {
        if (uriUpdateUser == null) uriUpdateUser = Uri.parse("content://" + getAuthority(context) + "/users/update/");
        return uriUpdateUser;
    }

    /**
     * Base URI for UPDATE_USERS_NOT_VALUE. With id 5 appended, update changes every row except _id
     * 5.
     */
    public static Uri getUriUpdateUserNot(Context context) {
        if (uriUpdateUserNot == null) uriUpdateUserNot = Uri.parse("content://" + getAuthority(context) + "/users/update_users/");
        return uriUpdateUserNot;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase database = databaseHelper.getWritableDatabase();
        // Only the delete_users route deletes. A caller-supplied selection is used as given,
        // together with its arguments.
        if (uriMatcher.match(uri) == DELETE_USERS_FOR_USER) {
            // A null selection deletes only the active user's row, for example "_id = 5" when the
            // active id is 5.
            if(selection == null) selection = "_id = " + UserUtils.getActiveUserId(getContext());
            int result = database.delete("u", selection, selectionArgs);
            // Notification is sent only when rows were actually removed.
            if (result > 0) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
            return result;
        } else {
            throw new IllegalArgumentException("GeneralError URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase database = databaseHelper.getWritableDatabase();
        if (uriMatcher.match(uri) == INSERT_USER) {
            // The returned Uri is relative, for example users/12 for row 12, rather than a content
            // URI under this authority. No change notification is sent for inserts.
            long id = database.insert("u", null, values);
            return Uri.parse("users/" + id);
        } else {
            throw new IllegalArgumentException("GeneralError URI: " + uri);
        }
    }

    @Override
    public boolean onCreate() {
        uriMatcher = buildUriMatcher(getContext());
        databaseHelper = DatabaseHelperVanguard.getInstance(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] columns, String selection, String[] args, String sort) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        SQLiteDatabase database = databaseHelper.getWritableDatabase();
        Cursor cursor;
        // The caller's columns are not used; every route projects
        // TableHelperUser.AVAILABLE_COLUMNS.
        switch (uriMatcher.match(uri)) {
            case (GET_ALL):
                queryBuilder.setTables("u");
                // GET_ALL ignores the caller's selection, arguments and sort, and returns every
                // row.
                cursor = queryBuilder.query(database, TableHelperUser.AVAILABLE_COLUMNS, null, null, null, null, null);
                break;
            case (GET_ACTIVE_USER):
                queryBuilder.setTables("u");
                // Only the row flagged as the active user
                String customSelection = String.format("%1$s = 1", "i");
                cursor = queryBuilder.query(database, TableHelperUser.AVAILABLE_COLUMNS, customSelection, null, null, null, null);
                break;
            case (GET_USER):
                queryBuilder.setTables("u");
                // GET_USER passes the caller's selection and arguments through; sort is ignored.
                cursor = queryBuilder.query(database, TableHelperUser.AVAILABLE_COLUMNS, selection, args, null, null, null);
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
        SQLiteDatabase database = databaseHelper.getWritableDatabase();
        int result;

        switch(uriMatcher.match(uri)) {
            case UPDATE_USER_TO_VALUE:
                // The id comes from the URI, and the caller's selection and selectionArgs are
                // replaced. Because # admits only digits the clause stays numeric, for example _id
                // = 5.
                selection = "_id = " + uri.getLastPathSegment();
                result = database.update("u", values, selection, null);
                break;
            case UPDATE_USERS_NOT_VALUE:
                // Inverse of the route above: with id 5, every row whose _id is not 5 is updated.
                selection = "_id <> " + uri.getLastPathSegment();
                result = database.update("u", values, selection, null);
                break;
            default:
                throw new IllegalArgumentException("GeneralError URI: " + uri);
        }

        // Both update routes share this step, and observers hear of the change only when at least
        // one row was changed.
        if (result > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return result;

    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
