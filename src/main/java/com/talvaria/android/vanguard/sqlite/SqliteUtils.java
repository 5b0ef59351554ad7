package com.talvaria.android.vanguard.sqlite;

import android.content.Context;
import android.database.Cursor;

import com.talvaria.android.wunelliutilities.ExternalLogger;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Unlike SchemaUtils.hasColumn, this returns false on errors instead of throwing.
 */
class SqliteUtils {
    private static final String TAG = "SqliteUtils";

    /**
     * Checks whether a column exists in a table.
     * @param context app context
     * @param database database
     * @param tableName table name
     * @param columnName column name
     * @return true if exist
     */
    public static boolean columnExists(Context context, SQLiteDatabase database, String tableName, String columnName) {
        Cursor cursor = null;
        try {
            // LIMIT 0 returns no rows but still gives the result's column names, which is all
            // getColumnIndex needs. The table name is concatenated into the SQL, not bound.
            cursor = database.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
            if (cursor.getColumnIndex(columnName) != -1) {
                return true;
            }
        } catch (Exception e) {
            ExternalLogger.e(context, TAG, "When checking whether a column exists in the table, an error occurred: " + e.getMessage() );
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Reached for a missing column and for any query error, such as a missing table. The two
        // cases cannot be told apart.
        return false;
    }
}
