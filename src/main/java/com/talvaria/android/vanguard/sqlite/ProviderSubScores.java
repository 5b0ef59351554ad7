/*
 * Serves table aa through a ContentProvider with four fixed routes: two reads, one insert and one
 * update. onCreate builds the UriMatcher under the package-name-based authority and takes the
 * shared DatabaseHelperVanguard instance, and insert, query and update all depend on both. Callers
 * get route URIs from the static getters, which build each Uri once and cache it in a static
 * field, then pass them to a ContentResolver. The provider matches the URI to choose the
 * operation, and insert, query and update throw IllegalArgumentException for any URI outside their
 * routes. Query cursors are registered for change notification on their URI, and updates that
 * change rows notify that URI.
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

public class ProviderSubScores extends ContentProvider {

    /**
     * Route URIs are built on first request and then reused, so the authority comes from whichever
     * Context is passed first.
     */
    private static Uri uriGetSubScore = null;
    private static Uri uriGetSubScores = null;
    private static Uri uriInsertSubScore = null;
    private static Uri uriUpdateSubScore = null;
    
    /**
     * The authority is the application package name plus a fixed suffix: package p gives
     * p.subscoreprovider. It must equal the provider's declared authority, or resolver calls never
     * reach this class.
     */
    private static String getAuthority(Context context) {
        return context.getApplicationContext().getPackageName() + ".subscoreprovider";
    }

    /**
     * Match codes returned by uriMatcher; each one selects a single branch in insert, query or
     * update.
     */
    private static final int GET_SUBSCORE = 1;
    private static final int GET_SUBSCORES = 2;
    private static final int INSERT_SUBSCORE = 3;
    private static final int UPDATE_SUBSCORE = 4;
    
    
    private UriMatcher uriMatcher;
    private DatabaseHelperVanguard databaseHelper;


    /**
     * Registers four exact paths under the authority. Any other URI matches as NO_MATCH (-1) and
     * lands in a reject branch. The method assigns the field as well as returning it.
     */
    private UriMatcher buildUriMatcher(Context context) {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        uriMatcher.addURI(getAuthority(context), "subscores/get_subscore", GET_SUBSCORE);
        uriMatcher.addURI(getAuthority(context), "subscores/get_subscores", GET_SUBSCORES);
        uriMatcher.addURI(getAuthority(context), "subscores/insert", INSERT_SUBSCORE);
        uriMatcher.addURI(getAuthority(context), "subscores/update", UPDATE_SUBSCORE);

        return uriMatcher;
    }

    /**
     * Each getter yields a content URI whose path equals one registered in buildUriMatcher, so the
     * provider matches it to the intended code.
     */
    public static Uri getUriGetSubScore(Context context) {
        if (uriGetSubScore == null) uriGetSubScore = Uri.parse("content://" + getAuthority(context) + "/subscores/get_subscore");
        return uriGetSubScore;
    }

    public static Uri getUriGetSubScores(Context context) {
        if (uriGetSubScores == null) uriGetSubScores = Uri.parse("content://" + getAuthority(context) + "/subscores/get_subscores");
        return uriGetSubScores;
    }

    public static Uri getUriInsertSubScore(Context context) {
        if (uriInsertSubScore == null) uriInsertSubScore = Uri.parse("content://" + getAuthority(context) + "/subscores/insert");
        return uriInsertSubScore;
    }

    public static Uri getUriUpdateSubScore(Context context) {
        if (uriUpdateSubScore == null) uriUpdateSubScore = Uri.parse("content://" + getAuthority(context) + "/subscores/update");
        return uriUpdateSubScore;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The database is opened before the URI is checked, so a rejected URI still opens it.
        SQLiteDatabase database = databaseHelper.getWritableDatabase();

        if (uriMatcher.match(uri) == INSERT_SUBSCORE) {
            // The row id from insert is not used, and unlike update no change notification is
            // sent.
            database.insert("aa", null, values);
            return  null;
        } else {
            throw new IllegalArgumentException("GeneralError URI: " + uri);
        }
    }

    @Override
    public boolean onCreate() {
        // Matcher and helper are set here because the provider's Context is available only once
        // the system creates the provider; query, insert and update read both fields.
        uriMatcher = buildUriMatcher(getContext());
        databaseHelper = DatabaseHelperVanguard.getInstance(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] columns, String selection, String[] selectionArgs, String orderBy) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        SQLiteDatabase database = databaseHelper.getWritableDatabase();
        Cursor cursor;

        switch (uriMatcher.match(uri)) {
            // The caller's columns argument is not used; both routes always project
            // TableHelperSubScores.AVAILABLE_COLUMNS.
            case (GET_SUBSCORE):
                queryBuilder.setTables("aa");
                // Single-record route: the caller's selection and arguments pick the row, and
                // orderBy is ignored.
                cursor = queryBuilder.query(database, TableHelperSubScores.AVAILABLE_COLUMNS, selection, selectionArgs, null, null, null);
                break;
            case (GET_SUBSCORES):
                queryBuilder.setTables("aa");
                // List route: same query as above, but the caller's orderBy is passed through.
                cursor = queryBuilder.query(database, TableHelperSubScores.AVAILABLE_COLUMNS, selection, selectionArgs, null, null, orderBy);
                break;
            default:
                throw new IllegalArgumentException("GeneralError URI: " + uri);
        }
        if (cursor != null) {
            // Registering the URI lets observers of this cursor be told when notifyChange is
            // called for the same URI, as update does.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase database = databaseHelper.getWritableDatabase();
        int result;

        if (uriMatcher.match(uri) == UPDATE_SUBSCORE) {
            result = database.update("aa", values, selection, selectionArgs);
            // Observers are notified only when at least one row changed; a selection matching
            // nothing returns 0 with no notification.
            if (result > 0) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
            return result;
        } else {
            throw new IllegalArgumentException("GeneralError URI: " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Delete has no route here and returns 0 without touching the database.
        return 0;
    }
}
