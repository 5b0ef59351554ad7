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

public class ProviderLeagues extends ContentProvider {

    /**
     * Fetched in onCreate and used by every CRUD method, so onCreate must run first.
     */
    private DatabaseHelperVanguard databaseHelper;

    /**
     * Built once in onCreate; all twelve patterns are literal paths with no wildcards.
     */
    private UriMatcher uriMatcher;

    private static final int LEAGUES_NEW = 1;
    private static final int LEAGUES_USER_NEW = 2;
    private static final int LEAGUES_FRIENDS_NEW = 3;
    private static final int LEAGUES_REQUESTS_NEW = 4;
    private static final int LEAGUES_GET_BY_ID = 5;
    private static final int LEAGUES_GET_ALL = 6;
    private static final int LEAGUES_FRIENDS_GET_ALL = 7;
    private static final int LEAGUES_CURRENT_GET_ALL = 8;
    private static final int LEAGUES_REQUESTS_GET_ALL = 9;
    /**
     * The codes jump from 9 to 16; only distinctness matters because every switch uses the names.
     */
    private static final int LEAGUES_DELETE_ALL = 16;
    private static final int LEAGUES_REQUEST_DELETE_BY_ID = 17;
    private static final int LEAGUES_FRIEND_DELETE_BY_ID = 18;

    /**
     * Each is built on the first call to its getter and then reused, whatever context later calls
     * pass.
     */
    private static Uri newUri;
    private static Uri newUserUri;
    private static Uri newFriendUri;
    private static Uri newRequestUri;
    private static Uri getByIdUri;
    private static Uri getAllUri;
    private static Uri friendsUri;
    private static Uri currentUri;
    private static Uri requestsUri;
    private static Uri deleteUri;
    private static Uri deleteRequestUri;
    private static Uri deleteFriendUri;

    /**
     * Built from the application context's package name, so any context of the app gives the same
     * authority.
     */
    private static String buildAuthority(Context context) {
        return context.getApplicationContext().getPackageName() + ".leaguesprovider";
    }

    /**
     * No pattern has a # or * wildcard, so a URI matches only when its path is exactly one of
     * these; leagues/id/3 gives NO_MATCH and throws in every CRUD method.
     */
    private UriMatcher buildUriMatcher(Context context) {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(buildAuthority(context), "leagues/new", LEAGUES_NEW);
        uriMatcher.addURI(buildAuthority(context), "leagues/new_user", LEAGUES_USER_NEW);
        uriMatcher.addURI(buildAuthority(context), "leagues/new_friend", LEAGUES_FRIENDS_NEW);
        uriMatcher.addURI(buildAuthority(context), "leagues/new_request", LEAGUES_REQUESTS_NEW);
        uriMatcher.addURI(buildAuthority(context), "leagues/id", LEAGUES_GET_BY_ID);
        uriMatcher.addURI(buildAuthority(context), "leagues/all", LEAGUES_GET_ALL);
        uriMatcher.addURI(buildAuthority(context), "leagues/friends", LEAGUES_FRIENDS_GET_ALL);
        uriMatcher.addURI(buildAuthority(context), "leagues/current", LEAGUES_CURRENT_GET_ALL);
        uriMatcher.addURI(buildAuthority(context), "leagues/requests", LEAGUES_REQUESTS_GET_ALL);
        uriMatcher.addURI(buildAuthority(context), "leagues/delete", LEAGUES_DELETE_ALL);
        // This delete path sits under leagues/requests but is a separate exact pattern, so it does
        // not collide with the leagues/requests read.
        uriMatcher.addURI(buildAuthority(context), "leagues/requests/delete_request", LEAGUES_REQUEST_DELETE_BY_ID);
        uriMatcher.addURI(buildAuthority(context), "leagues/delete_friend", LEAGUES_FRIEND_DELETE_BY_ID);
        return uriMatcher;
    }

    public static Uri getFriendDelete(Context context) {
        if(deleteFriendUri == null) {
            deleteFriendUri = Uri.parse("content://" + buildAuthority(context) + "/leagues/delete_friend");
        }
        return deleteFriendUri;
    }

    public static Uri getLeaguesDelete(Context context) {
        if(deleteUri == null) {
            deleteUri = Uri.parse("content://" + buildAuthority(context) + "/leagues/delete");
        }
        return deleteUri;
    }

    public static Uri getLeaguesFriendsNew(Context context) {
        if(newFriendUri == null) {
            newFriendUri = Uri.parse("content://" + buildAuthority(context) + "/leagues/new_friend");
        }
        return newFriendUri;
    }

    public static Uri getLeaguesGetAll(Context context) {
        if(getAllUri == null) {
            getAllUri = Uri.parse("content://" + buildAuthority(context) + "/leagues/all");
        }
        return getAllUri;
    }

    /**
     * The only URI that update acts on.
     */
    public static Uri getLeaguesGetById(Context context) {
        if(getByIdUri == null) {
            getByIdUri = Uri.parse("content://" + buildAuthority(context) + "/leagues/id");
        }
        return getByIdUri;
    }

    public static Uri getLeaguesGetCurrentUser(Context context) {
        if(currentUri == null) {
            currentUri = Uri.parse("content://" + buildAuthority(context) + "/leagues/current");
        }
        return currentUri;
    }

    public static Uri getLeaguesGetFriends(Context context) {
        if(friendsUri == null) {
            friendsUri = Uri.parse("content://" + buildAuthority(context) + "/leagues/friends");
        }
        return friendsUri;
    }

    public static Uri getLeaguesGetRequests(Context context) {
        if(requestsUri == null) {
            requestsUri = Uri.parse("content://" + buildAuthority(context) + "/leagues/requests");
        }
        return requestsUri;
    }

    public static Uri getLeaguesNew(Context context) {
        if(newUri == null) {
            newUri = Uri.parse("content://" + buildAuthority(context) + "/leagues/new");
        }
        return newUri;
    }

    public static Uri getLeaguesRequestsNew(Context context) {
        if(newRequestUri == null) {
            newRequestUri = Uri.parse("content://" + buildAuthority(context) + "/leagues/new_request");
        }
        return newRequestUri;
    }

    public static Uri getLeaguesUserNew(Context context) {
        if(newUserUri == null) {
            newUserUri = Uri.parse("content://" + buildAuthority(context) + "/leagues/new_user");
        }
        return newUserUri;
    }

    /**
     * Its path must stay identical to the leagues/requests/delete_request pattern for delete to
     * reach table mc.
     */
    public static Uri getRequestDelete(Context context) {
        if(deleteRequestUri == null) {
            deleteRequestUri = Uri.parse("content://" + buildAuthority(context) + "/leagues/requests/delete_request");
        }
        return deleteRequestUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        int numRowsToDelete = 0;

        // Only the last three codes remove rows; the other matched codes return 0.
        switch (uriMatcher.match(uri)) {
            case LEAGUES_NEW:
                break;
            case LEAGUES_USER_NEW:
                break;
            case LEAGUES_FRIENDS_NEW:
                break;
            case LEAGUES_REQUESTS_NEW:
                break;
            case LEAGUES_GET_BY_ID:
                break;
            case LEAGUES_GET_ALL:
                break;
            case LEAGUES_FRIENDS_GET_ALL:
                break;
            case LEAGUES_CURRENT_GET_ALL:
                break;
            case LEAGUES_REQUESTS_GET_ALL:
                break;
            case LEAGUES_DELETE_ALL:
                // Removes the active user's rows from all four tables and returns the summed
                // count, for example 2 + 1 + 0 + 3 = 6. Tables m, ma and mb match column g, while
                // mc matches column a. The active user id is fetched once per table.
                numRowsToDelete = db.delete("m", "g = " + UserUtils.getActiveUserId(getContext()), null) +
                        db.delete("ma", "g = " + UserUtils.getActiveUserId(getContext()), null) +
                        db.delete("mb", "g = " + UserUtils.getActiveUserId(getContext()), null) +
                        db.delete("mc", "a = " + UserUtils.getActiveUserId(getContext()), null);
                break;
            case LEAGUES_REQUEST_DELETE_BY_ID:
                // Removes the request rows chosen by the caller's selection and args; a null
                // selection deletes every row in mc.
                numRowsToDelete = db.delete("mc", selection, selectionArgs);
                break;
            case LEAGUES_FRIEND_DELETE_BY_ID:
                // Removes the friend rows chosen by the caller's selection and args; a null
                // selection deletes every row in ma.
                numRowsToDelete = db.delete("ma", selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("GeneralError URI: " + uri);
        }

        // Notifies on the parent leagues URI even when no rows were removed.
        getContext().getContentResolver().notifyChange(Uri.parse("content://" + uri.getAuthority() + "/leagues"), null);
        return numRowsToDelete;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        long rowsInserted = -1;
        Uri rowInsertedUri = null;

        // Each new_* path inserts the caller's values unchanged into its own table, and no user id
        // is added.
        switch (uriMatcher.match(uri)) {
            case LEAGUES_NEW:
                rowsInserted = db.insert("m", null, values);
                rowInsertedUri = Uri.parse("content://" + uri.getAuthority() + "/leagues/" + rowsInserted);
                break;
            case LEAGUES_USER_NEW:
                rowsInserted = db.insert("mb", null, values);
                rowInsertedUri = Uri.parse("content://" + uri.getAuthority() + "/leagues/" + rowsInserted);
                break;
            case LEAGUES_FRIENDS_NEW:
                rowsInserted = db.insert("ma", null, values);
                rowInsertedUri = Uri.parse("content://" + uri.getAuthority() + "/leagues/" + rowsInserted);
                break;
            case LEAGUES_REQUESTS_NEW:
                rowsInserted = db.insert("mc", null, values);
                rowInsertedUri = Uri.parse("content://" + uri.getAuthority() + "/leagues/" + rowsInserted);
                break;
            case LEAGUES_GET_BY_ID:
                break;
            case LEAGUES_GET_ALL:
                break;
            case LEAGUES_FRIENDS_GET_ALL:
                break;
            case LEAGUES_CURRENT_GET_ALL:
                break;
            case LEAGUES_REQUESTS_GET_ALL:
                break;
            case LEAGUES_DELETE_ALL:
                break;
            case LEAGUES_REQUEST_DELETE_BY_ID:
                break;
            case LEAGUES_FRIEND_DELETE_BY_ID:
                break;
            default:
                throw new IllegalArgumentException("GeneralError URI: " + uri);
        }

        // A notification is sent only after a successful insert, and it goes to the parent leagues
        // URI rather than to the row URI.
        if(rowsInserted != -1) {
            if(rowInsertedUri != null) {
                getContext().getContentResolver().notifyChange(Uri.parse("content://" + uri.getAuthority() + "/leagues"), null);
            }
        }
        // A failed insert (-1) yields null even though a row URI ending in -1 was built.
        return rowsInserted != -1 ? rowInsertedUri : null;
    }

    @Override
    public boolean onCreate() {

        // Both fields are dereferenced by every other method.
        uriMatcher = buildUriMatcher(getContext());
        databaseHelper = DatabaseHelperVanguard.getInstance(getContext());

        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // No table is set up front; each read branch picks its own, and branches that set none
        // return a null cursor.
        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        switch (uriMatcher.match(uri)) {
            case LEAGUES_NEW:
                break;
            case LEAGUES_USER_NEW:
                break;
            case LEAGUES_FRIENDS_NEW:
                break;
            case LEAGUES_REQUESTS_NEW:
                break;
            case LEAGUES_GET_BY_ID:
                break;
            // Each read branch maps one path to one table with that table's fixed column set. The
            // caller's projection and sortOrder are ignored, while selection and args pass
            // through.
            case LEAGUES_GET_ALL:
                queryBuilder.setTables("m");
                cursor = queryBuilder.query(db, TableHelperLeagues.AVAILABLE_COLUMNS, selection, selectionArgs, null, null, null);
                break;
            case LEAGUES_FRIENDS_GET_ALL:
                queryBuilder.setTables("ma");
                cursor = queryBuilder.query(db, TableHelperLeagueFriends.AVAILABLE_COLUMNS, selection, selectionArgs, null, null, null);
                break;
            case LEAGUES_CURRENT_GET_ALL:
                queryBuilder.setTables("mb");
                cursor = queryBuilder.query(db, TableHelperLeagueUser.AVAILABLE_COLUMNS, selection, selectionArgs, null, null, null);
                break;
            case LEAGUES_REQUESTS_GET_ALL:
                queryBuilder.setTables("mc");
                cursor = queryBuilder.query(db, TableHelperLeagueRequests.AVAILABLE_COLUMNS, selection, selectionArgs, null, null, null);
                break;
            case LEAGUES_DELETE_ALL:
                break;
            case LEAGUES_REQUEST_DELETE_BY_ID:
                break;
            case LEAGUES_FRIEND_DELETE_BY_ID:
                break;
            default:
                throw new IllegalArgumentException("GeneralError URI: " + uri);
        }
        if(cursor != null) {
            // The cursor watches the exact request URI, such as .../leagues/friends, while inserts
            // and deletes notify .../leagues.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        int numberOfRowsUpdated = 0;

        // Only leagues/id updates; every other matched code leaves the count at 0, so no
        // notification follows.
        switch (uriMatcher.match(uri)) {
            case LEAGUES_NEW:
                break;
            case LEAGUES_USER_NEW:
                break;
            case LEAGUES_FRIENDS_NEW:
                break;
            case LEAGUES_REQUESTS_NEW:
                break;
            case LEAGUES_GET_BY_ID:
                // This is the only update path. It targets table m by the caller's selection, as
                // the path "leagues/id" carries no id.
                numberOfRowsUpdated = db.update("m", values, selection, selectionArgs);
                break;
            case LEAGUES_GET_ALL:
                break;
            case LEAGUES_FRIENDS_GET_ALL:
                break;
            case LEAGUES_CURRENT_GET_ALL:
                break;
            case LEAGUES_REQUESTS_GET_ALL:
                break;
            case LEAGUES_DELETE_ALL:
                break;
            case LEAGUES_REQUEST_DELETE_BY_ID:
                break;
            case LEAGUES_FRIEND_DELETE_BY_ID:
                break;
            default:
                throw new IllegalArgumentException("GeneralError URI: " + uri);
        }

        // Notifies the request URI, not the parent leagues URI that inserts and deletes use.
        if (numberOfRowsUpdated > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return numberOfRowsUpdated;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
