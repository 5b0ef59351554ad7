/*
 * Stand-in for net.sqlcipher.database.SQLiteDatabase of android-database-sqlcipher, whose JNI library
 * loads only on Android. It hands every call on to the platform's android.database.sqlite.SQLiteDatabase
 * and does not encrypt: the passphrase given to SQLiteOpenHelper is ignored.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import net.sqlcipher.SQLException;

public class SQLiteDatabase {

    public static final int CONFLICT_REPLACE = android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE;

    /**
     * Only the type of the open helper's factory argument, which is always null.
     */
    public interface CursorFactory {
    }

    final android.database.sqlite.SQLiteDatabase database;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Nothing to load: the platform's SQLite is part of every Android process.
     */
    public static void loadLibs(Context context) {
    }

    /**
     * Failures throw the platform's android.database.SQLException here, not the
     * net.sqlcipher.SQLException that SQLCipher throws; only the two OnConflict calls wrap them.
     */
    public void execSQL(String sql) {
        database.execSQL(sql);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        database.execSQL(sql, bindArgs);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return database.rawQuery(sql, selectionArgs);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return database.insert(table, nullColumnHack, values);
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues initialValues, int conflictAlgorithm) {
        try {
            return database.insertWithOnConflict(table, nullColumnHack, initialValues, conflictAlgorithm);
        } catch (android.database.SQLException ex) {
            throw new SQLException(ex.getMessage(), ex);
        }
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return database.update(table, values, whereClause, whereArgs);
    }

    public int updateWithOnConflict(String table, ContentValues values, String whereClause, String[] whereArgs, int conflictAlgorithm) {
        try {
            return database.updateWithOnConflict(table, values, whereClause, whereArgs, conflictAlgorithm);
        } catch (android.database.SQLException ex) {
            throw new SQLException(ex.getMessage(), ex);
        }
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return database.delete(table, whereClause, whereArgs);
    }

    public void beginTransaction() {
        database.beginTransaction();
    }

    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    public void endTransaction() {
        database.endTransaction();
    }
}
