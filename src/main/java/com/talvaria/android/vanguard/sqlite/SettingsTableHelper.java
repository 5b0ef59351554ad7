/*
 * Creates and migrates the settings table r in a SQLCipher database. In its current layout, r
 * holds one row per SdkSetting: column a holds the setting's column name as the key, and column b
 * holds its value as text. createSettingsTable builds that layout and seeds each setting's default
 * through saveSetting. upgradeTable runs version-gated steps in order. Older installs first grow a
 * single wide row by adding columns, and two known layouts at versions 21 and 22 are rebuilt
 * through recreateTableWithColumns. The wide row is then turned into key/value rows when the old
 * version is below 34 or the table still has more than 20 columns. Last, any setting with no row
 * gets its default.
 */
package com.talvaria.android.vanguard.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.talvaria.android.wunelliutilities.Empty;
import com.talvaria.android.wunelliutilities.ExternalLogger;

import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

class SettingsTableHelper {

    /**
     * Writes each SdkSetting's default inside one transaction. An SQLException is logged and not
     * rethrown. Because setTransactionSuccessful is then skipped, endTransaction rolls back every
     * default written so far, so the table ends up empty rather than partly seeded.
     */
    private static void insertDefaultSettings(Context context, SQLiteDatabase db){
        try {
            db.beginTransaction();
            for (SdkSetting setting : SdkSetting.values()) {
                saveSetting(context, db, setting, setting.getDefaultValue());
            }
            db.setTransactionSuccessful();
        } catch (SQLException ex) {
            ExternalLogger.ex(context, "Error initializing Preference Table", ex);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The key/value layout has three columns, so a count above 20 can only come from the old
     * layout with one row and one column per setting.
     */
    private static boolean hasTooManyColumns(Context context, SQLiteDatabase db){
        return getColumnCount(context, db) > 20;
    }

    public static void createSettingsTable(Context context, SQLiteDatabase db){
        // Key/value schema: a is the setting's column name and the primary key, b is its value as
        // non-null text, and c is a nullable integer.
        String createSettingsTableSQL = "create table r(a text not null primary key, b text not null, c integer default null,  UNIQUE(c, a) on conflict replace );";
        db.execSQL(createSettingsTableSQL);
        // Seeding runs straight after creation, so each new table already has a default row for
        // every setting that saveSetting can write. This includes the tables built during upgrade.
        insertDefaultSettings(context, db);
    }

    public static void upgradeTable(Context context,
                                    SQLiteDatabase db,
                                    int oldVersion,
                                    int newVersion) {

        if(oldVersion < 10) {
            // Upgrade the settings table to version 10.

            ExternalLogger.i(context, "TableHelperSettings.onUpgrade",
                    String.format(
                            "Upgrading settings table from %1$s to %2$s - old version is < 10 - recreating table to drop FTP columns.",
                            String.valueOf(oldVersion), String.valueOf(newVersion))
            );
            // The rename keeps the old rows under settings_temp while createSettingsTable builds a
            // new r in the key/value layout. The temp table is dropped only after the copy
            // statement below it.
            db.execSQL("ALTER TABLE r RENAME TO settings_temp;");
            createSettingsTable(context, db);
            db.execSQL("INSERT INTO r (a,b,c,d,e,f,g,h,i,j,k,l,m,n,o,p,q,s,u,v,w,x,y,z,aa,ab,ac,ad,af,ag,ah,ai,aj,ak,al,am,an,ao,ap,aq,ar,asz,ax,ay,az,ba,bb,bc,bd,be,bf,bg,bh,bi,bj,bk,bl,ch,ci)"
                    + " SELECT a,b,c,d,e,f,g,h,i,j,k,l,m,n,o,p,q,s,u,v,w,x,y,z,aa,ab,ac,ad,af,ag,ah,ai,aj,ak,al,am,an,ao,ap,aq,ar,asz,ax,ay,az,ba,bb,bc,bd,be,bf,bg,bh,bi,bj,bk,bl,ch,ci"
                    + " FROM settings_temp;");
            db.execSQL("DROP TABLE settings_temp;");

        }


        // Applies only to versions 10 and 11; versions below 10 took the rebuild branch above
        // instead.
        if(oldVersion < 12 && oldVersion >= 10) {

            ExternalLogger.i(context, "TableHelperSettings.onUpgrade",
                    String.format(
                            "Upgrading settings table from %1$s to %2$s - old version is < 12 and >= 10 - adding 4 ADNA columns.",
                            String.valueOf(oldVersion), String.valueOf(newVersion))
            );

            db.execSQL("alter table r add column bm integer not null default 0");
            db.execSQL("alter table r add column bn integer not null default 0");
            db.execSQL("alter table r add column bo integer not null default 12");
            // The column defaults just declared are overwritten in every row by the SdkSetting
            // defaults, and a is set to 0 in every row.
            db.execSQL("update r SET "
                    + "bm = " + SdkSetting.ADNA_ENABLED.getDefaultValue() + ","
                    + "bn = " + SdkSetting.ADNA_DELAY.getDefaultValue() + ","
                    + "bo = " + SdkSetting.ADNA_NOTIFICATION_HOUR.getDefaultValue() + ","
                    + "a = 0");
        }

        if(oldVersion < 20) {
            db.execSQL("alter table r add column bp text");
        }


        if (oldVersion < 21) {
            db.execSQL("alter table r add column bq integer not null default 0");
            db.execSQL("alter table r add column br integer not null default 60000");
            db.execSQL("alter table r add column bs integer not null default 100");
            db.execSQL("alter table r add column bt integer not null default 0");
            db.execSQL("alter table r add column bu integer not null default 0");
            db.execSQL("alter table r add column bv integer not null default 0");
        }
        // True when the version-21 step above has already added bv. It stops the version-22 step
        // from adding bv a second time.
        boolean hasAlterColumnWithName = oldVersion < 21;


        // Measured after the steps above. For old versions 21 and 22 none of those ALTERs apply,
        // so this is the column count the install arrived with.
        int currentVersionColumnCount = getColumnCount(context, db);
        // A version-21 table with exactly 63 columns is rebuilt. The 62 listed columns are kept
        // and bq's values move to a column named bv, giving 63 columns. bq through bu are then
        // re-added at their defaults, giving 68 columns.
        if ((oldVersion == 21) && (currentVersionColumnCount==63)) {

            db.execSQL("alter table r add column bv integer not null default 0");

            // Maps an old column name to a new one; each entry becomes "old as new" in the
            // rebuild's select list.
            Map<String, String> aliasColumnMap = new HashMap<>(0);
            aliasColumnMap.put("bq", "bv");
            String[] columns = new String[]{ "_id", "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l",
                    "m", "n", "o", "p", "q", "s", "u", "v", "w", "x", "y", "z", "aa", "ab", "ac", "ad", "af", "ag",
                    "ah", "ai", "aj", "ak", "al", "am", "an", "ao", "ap", "aq", "ar", "asz", "ax", "ay", "az", "ba",
                    "bb", "bc", "bd", "be", "bf", "bg", "bh", "bi", "bj", "bk", "bl", "bm", "bn", "bo", "bp"};

            recreateTableWithColumns(context, db, columns, aliasColumnMap);

            db.execSQL("alter table r add column bq integer not null default 0");
            db.execSQL("alter table r add column br integer not null default 60000");
            db.execSQL("alter table r add column bs integer not null default 100");
            db.execSQL("alter table r add column bt integer not null default 0");
            db.execSQL("alter table r add column bu integer not null default 0");
            // The version-22 step below still adds bw and bx for this install; only its bv add is
            // skipped.
            hasAlterColumnWithName = true;
        }

        if (oldVersion < 22) {
            if(!hasAlterColumnWithName){
                db.execSQL("alter table r add column bv integer not null default 0");
            }

            db.execSQL("alter table r add column bw integer not null default 10");
            db.execSQL("alter table r add column bx integer not null default 1");
        }

        // A version-22 table with 65 columns first grows to 68. The rebuild then keeps the 62 base
        // columns plus bv, and copies br into bw and bs into bx, giving 65 columns. The old bq to
        // bu are not selected, so they are re-added at their defaults, giving 70 columns.
        if ((oldVersion == 22) && (currentVersionColumnCount==65)) {

            db.execSQL("alter table r add column bv integer not null default 0");
            db.execSQL("alter table r add column bw integer not null default 10");
            db.execSQL("alter table r add column bx integer not null default 1");

            Map<String, String> aliasColumnMap = new HashMap<>(0);
            aliasColumnMap.put("br", "bw");
            aliasColumnMap.put("bs", "bx");
            String[] columns = new String[]{ "_id", "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l",
                    "m", "n", "o", "p", "q", "s", "u", "v", "w", "x", "y", "z", "aa", "ab", "ac", "ad", "af", "ag",
                    "ah", "ai", "aj", "ak", "al", "am", "an", "ao", "ap", "aq", "ar", "asz", "ax", "ay", "az", "ba",
                    "bb", "bc", "bd", "be", "bf", "bg", "bh", "bi", "bj", "bk", "bl", "bm", "bn", "bo", "bp", "bv"};

            recreateTableWithColumns(context, db, columns, aliasColumnMap);

            db.execSQL("alter table r add column bq integer not null default 0");
            db.execSQL("alter table r add column br integer not null default 60000");
            db.execSQL("alter table r add column bs integer not null default 100");
            db.execSQL("alter table r add column bt integer not null default 0");
            db.execSQL("alter table r add column bu integer not null default 0");
        }

        if (oldVersion < 25) {
            db.execSQL("alter table r add column by integer not null default 0");
        }

        if (oldVersion < 26) {
            db.execSQL("alter table r add column bz integer not null default 15");
        }

        if (oldVersion < 27) {
            db.execSQL("alter table r add column ca text not null default ''");
        }

        if (oldVersion < 28) {
            db.execSQL("alter table r add column cb text not null default ''");
            db.execSQL("alter table r add column cc integer not null default 1");
            db.execSQL("alter table r add column cd integer not null default 0");
        }

        if (oldVersion < 29) {
            db.execSQL("alter table r add column ce integer not null default 0");
            db.execSQL("alter table r add column cf integer not null default 0");
            db.execSQL("alter table r add column cg integer not null default 0");
        }

        if (oldVersion < 30) {
            db.execSQL("alter table r add column cj text not null default '' ");
        }

        if (oldVersion < 31) {
            db.execSQL("alter table r add column ck integer not null default 0");
        }

        // Runs for any install below version 34, and also for a later install whose r still has
        // the wide layout, detected by the column count.
        if (oldVersion < 34 || hasTooManyColumns(context, db)) {
            // this will take the old column values and store them as key/value rows in the new table,
            // translating integer values to Strings; a missing column yields an empty value
            db.execSQL("ALTER TABLE r RENAME TO settings_temp;");
            // The new r is seeded with defaults first, so each saveSetting below replaces a
            // default with the migrated value. Any setting not copied below keeps its default.
            createSettingsTable(context, db);

            Cursor c = null;
            try {
                // just select everything from the old settings table, it's wasteful but this is a one-time operation
                c = db.rawQuery("select * from settings_temp", Empty.stringArray);

                // Only the first row of the old table is read, since the wide layout keeps all
                // settings in one row. If the old table has no rows, the seeded defaults are all
                // that remain.
                if (c != null && c.moveToFirst()) {
                    saveSetting(context, db, SdkSetting.SETTINGS_SYNC_TIMESTAMP, getIntColumn(c, "a"));
                    saveSetting(context, db, SdkSetting.SERVICE_USERNAME, getStringColumn(c, "b"));
                    saveSetting(context, db, SdkSetting.SERVICE_PASSWORD, getStringColumn(c, "c"));
                    saveSetting(context, db, SdkSetting.FIRST_RUN, getIntColumn(c, "d"));
                    saveSetting(context, db, SdkSetting.SHOW_IMPERIAL, getIntColumn(c, "e"));
                    saveSetting(context, db, SdkSetting.VGDSettingJourneyValidationMinimumDuration, getIntColumn(c, "i"));
                    saveSetting(context, db, SdkSetting.VGDSettingJourneyValidationMinimumSpeed, getIntColumn(c, "k"));
                    saveSetting(context, db, SdkSetting.VGDSettingJourneyValidationMinimumDistance, getIntColumn(c, "l"));
                    saveSetting(context, db, SdkSetting.VGDSettingJourneyValidationMinimumAccuracyPercentage, getIntColumn(c, "m"));
                    saveSetting(context, db, SdkSetting.VGDSettingJourneyValidationMinimumAccuracyGroup, getIntColumn(c, "n"));
                    saveSetting(context, db, SdkSetting.VGDSettingJourneyValidationMinimumAccuracy, getIntColumn(c, "o"));
                    saveSetting(context, db, SdkSetting.VGDSettingsRecordingBatteryMonitorEnabled, getIntColumn(c, "p"));
                    saveSetting(context, db, SdkSetting.USE_CALL_MONITORING, getIntColumn(c, "q"));
                    saveSetting(context, db, SdkSetting.USE_ACTIVITY_MONITORING, getIntColumn(c, "s"));
                    saveSetting(context, db, SdkSetting.USE_MAPS, getIntColumn(c, "u"));
                    saveSetting(context, db, SdkSetting.USE_MAPS_USER_SET, getIntColumn(c, "v"));
                    saveSetting(context, db, SdkSetting.MAPS_USE_MOBILE_DATA, getIntColumn(c, "w"));
                    saveSetting(context, db, SdkSetting.MAPS_USE_MOBILE_DATA_USER_SET, getIntColumn(c, "x"));
                    saveSetting(context, db, SdkSetting.JOURNEY_UPLOAD_USE_WIFI_ONLY, getIntColumn(c, "y"));
                    saveSetting(context, db, SdkSetting.JOURNEY_UPLOAD_USE_WIFI_ONLY_USER_SET, getIntColumn(c, "z"));
                    saveSetting(context, db, SdkSetting.BULK_PROCESS_ATTEMPT_INTERVAL, getIntColumn(c, "aa"));
                    saveSetting(context, db, SdkSetting.BULK_PROCESS_LAST_ATTEMPT_TIME, getIntColumn(c, "ab"));
                    saveSetting(context, db, SdkSetting.USE_AUTOSTART, getIntColumn(c, "ac"));
                    saveSetting(context, db, SdkSetting.USE_AUTOSTART_USER_SET, getIntColumn(c, "ad"));
                    saveSetting(context, db, SdkSetting.VGDSettingJourneyAutostartMinimumSpeed, getIntColumn(c, "af"));
                    saveSetting(context, db, SdkSetting.VGDSettingJourneyAutostartDistance, getIntColumn(c, "ag"));
                    saveSetting(context, db, SdkSetting.USE_BLUETOOTH_AUTOSTART, getIntColumn(c, "ah"));
                    saveSetting(context, db, SdkSetting.USE_BLUETOOTH_AUTOSTART_USER_SET, getIntColumn(c, "ai"));
                    saveSetting(context, db, SdkSetting.BLUETOOTH_AUTOSTART_DEVICE_ADDRESS, getStringColumn(c, "aj"));
                    saveSetting(context, db, SdkSetting.BLUETOOTH_AUTOSTART_DEVICE_FRIENDLY_NAME, getStringColumn(c, "ak"));
                    saveSetting(context, db, SdkSetting.VGDSettingJourneyAutostopMinimumSpeed, getIntColumn(c, "al"));
                    saveSetting(context, db, SdkSetting.VGDSettingJourneyAutostopMinimumDuration, getIntColumn(c, "am"));
                    saveSetting(context, db, SdkSetting.USE_AUTOSHARE, getIntColumn(c, "an"));
                    saveSetting(context, db, SdkSetting.COUNTRY_CODE, getIntColumn(c, "ao"));
                    saveSetting(context, db, SdkSetting.BASE_SERVICE_URL, getStringColumn(c, "ap"));
                    saveSetting(context, db, SdkSetting.VERSION_CODE, getStringColumn(c, "aq"));
                    saveSetting(context, db, SdkSetting.HAS_FAILED_JOURNEYS, getIntColumn(c, "ar"));
                    saveSetting(context, db, SdkSetting.VGDSettingsAutostartDisabledOnWifi, getIntColumn(c, "asz"));
                    saveSetting(context, db, SdkSetting.VGDSettingsDebugLogLevel, getIntColumn(c, "ax"));
                    saveSetting(context, db, SdkSetting.HTML_UP_TO_DATE, getIntColumn(c, "az"));
                    saveSetting(context, db, SdkSetting.DASHBOARD_URL, getStringColumn(c, "bg"));
                    saveSetting(context, db, SdkSetting.VGDSettingsCrashEventDelayDuration, getIntColumn(c, "bi"));
                    saveSetting(context, db, SdkSetting.VGDSettingsCrashEventCancelDistance, getIntColumn(c, "bj"));
                    saveSetting(context, db, SdkSetting.BADGE_DEFINITION_TIMESTAMP, getIntColumn(c, "bk"));
                    saveSetting(context, db, SdkSetting.USE_NOTIFICATION_SOUNDS, getIntColumn(c, "bl"));
                    saveSetting(context, db, SdkSetting.ADNA_ENABLED, getIntColumn(c, "bm"));
                    saveSetting(context, db, SdkSetting.ADNA_DELAY, getIntColumn(c, "bn"));
                    saveSetting(context, db, SdkSetting.ADNA_NOTIFICATION_HOUR, getIntColumn(c, "bo"));
                    saveSetting(context, db, SdkSetting.ENVIRONMENT_NAME, getStringColumn(c, "bp"));
                    saveSetting(context, db, SdkSetting.USE_DISABLE_AUTOSTART_OUT_OF_HOURS, getIntColumn(c, "bt"));
                    saveSetting(context, db, SdkSetting.AUTOSTART_SNOOZE_AWAKEN_TIME, getIntColumn(c, "bu"));
                    // The old bv flag is stored inverted: "1" becomes "0", and any other value,
                    // including "0" or "" for a missing column, becomes "1".
                    saveSetting(context, db, SdkSetting.VGDSettingJourneyCollectionEnabled, getIntColumn(c, "bv").equals("1") ? "0" : "1");
                    saveSetting(context, db, SdkSetting.AUTOSTOP_MIN_ACCURACY, getIntColumn(c, "bw"));
                    saveSetting(context, db, SdkSetting.CLIENT_SHOULD_REFRESH_AFTER_JOURNEY, getIntColumn(c, "bx"));
                    saveSetting(context, db, SdkSetting.DO_NOT_DELETE_SERVER_INVALIDATED_JOURNEYS, getIntColumn(c, "by"));
                    saveSetting(context, db, SdkSetting.VGDSettingsRecordingBatteryMonitorThreshold, getIntColumn(c, "bz"));
                    saveSetting(context, db, SdkSetting.AUTH_URL, getStringColumn(c, "ca"));
                    saveSetting(context, db, SdkSetting.DASHBOARD_AUTH_URL, getStringColumn(c, "cb"));
                    saveSetting(context, db, SdkSetting.USE_APP_VERIFICATION, getIntColumn(c, "cc"));
                    saveSetting(context, db, SdkSetting.USE_HTTP_LOGGING, getIntColumn(c, "cd"));
                    saveSetting(context, db, SdkSetting.USE_BLUETOOTH_DEVICE, getIntColumn(c, "ce"));
                    saveSetting(context, db, SdkSetting.GFORCE_THRESHOLD_12V_DEVICE, getDoubleColumn(c, "ch"));
                    saveSetting(context, db, SdkSetting.GFORCE_THRESHOLD_VANGUARD, getDoubleColumn(c, "ci"));
                    saveSetting(context, db, SdkSetting.OAUTH2_MIGRATED, getIntColumn(c, "ck"));
                    // Set to "1" unconditionally, whatever the old table held.
                    saveSetting(context, db, SdkSetting.INITIALIZED_CLIENT_SETTINGS, "1");
                }
            } catch (Exception ex) {
                // The rethrow skips the DROP of settings_temp below and passes the failure to the
                // caller; the cursor is still closed in finally.
                ExternalLogger.ex(context, "onUpgrade", ex);
                throw ex;
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            db.execSQL("DROP TABLE settings_temp;");
        }

        // By this point r is in the key/value layout: either it already had at most 20 columns at
        // version 34 or later, or the block above rebuilt it.
        Cursor c = null;
        try {
            // this will take the old settings array and searches for
            // settings in the newest array that don't exist in the old array.
            // if the setting does not exist in the old array, add the new setting and insert it as default.
            Map<String, String> tableMap = new HashMap<>(0);
            c = db.query("r", columnNames, null, null, null, null, null);

            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    // Only the keys of this map, the stored setting names, are checked below.
                    tableMap.put(c.getString(c.getColumnIndex("a")), c.getString(c.getColumnIndex("b")));
                    c.moveToNext();
                }
            }

            // A setting with no row gets its default, while existing rows keep their stored value,
            // so later upgrades do not overwrite values already saved.
            for (SdkSetting setting : SdkSetting.values()) {
                if (!tableMap.containsKey(setting.getColumnName())) {
                    saveSetting(context, db, setting, setting.getDefaultValue());
                }
            }
        }
        catch(Exception ex){
            ExternalLogger.ex(context, "onUpgrade", ex);
            throw ex;
        }finally {
            if(c != null) {
                c.close();
            }
        }
    }


    /**
     * Projection used by the key/value query in upgradeTable.
     */
    private static final String[] columnNames = new String[] {"a", "b", "c"};

    /**
     * A column the old table lacks gives "" rather than null, so saveSetting still writes a row
     * for that setting.
     */
    private static String getStringColumn(Cursor c, String name) {
        int index = c.getColumnIndex(name);
        if (index > -1)
            return c.getString(index);
        else
            return "";
    }

    /**
     * Formats a real column with Double.toString, so 1.5 gives "1.5" and a stored 2 gives "2.0". A
     * missing column gives "".
     */
    private static String getDoubleColumn(Cursor c, String name) {
        int index = c.getColumnIndex(name);
        if (index > -1)
            return Double.toString(c.getDouble(index));
        else
            return "";
    }

    /**
     * Saves a setting to the database
     * @param db The Database to save to
     * @param setting The setting type to save
     * @param val The value to save
     */
    private static void saveSetting(Context appContext, SQLiteDatabase db, SdkSetting setting, String val) {
        // Only b is set for the update; a is added just before the insert, so the new row's key is
        // the setting's column name.
        ContentValues cv = new ContentValues();
        cv.put("b", val);
        int insertResult = 0;
        // A null value writes nothing: insertResult stays 0 and the error branch logs it. This
        // also keeps b's not-null rule from being reached.
        if(val != null) {
            // Update first. It returns the number of rows whose key matches, so an existing
            // setting is overwritten in place, and 0 means the key has no row yet.
            insertResult = db.updateWithOnConflict("r", cv, "a=?", new String[]{setting.getColumnName()}, SQLiteDatabase.CONFLICT_REPLACE);
            if(insertResult == 0)
            {
                cv.put("a", setting.getColumnName());
                // insertWithOnConflict returns the new row id, cast to int so one result check
                // covers both paths.
                insertResult = (int) db.insertWithOnConflict("r", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }
        if(insertResult == 0) {
            ExternalLogger.e(appContext, "Error inserting/updating parameter " + setting.name());
        }
        else
        {
            // The value is masked in the log for SERVICE_PASSWORD; every other setting logs its
            // value as written.
            ExternalLogger.i(appContext, "Inserted setting " + setting.toString() + " value:" + (setting == SdkSetting.SERVICE_PASSWORD ? "<hidden>" : val));
        }
    }

    /**
     * Follows the same missing-column rule; a stored integer becomes its decimal string, e.g.
     * 60000 gives "60000".
     */
    private static String getIntColumn(Cursor c, String name) {
        int index = c.getColumnIndex(name);
        if (index > -1)
            return Integer.toString(c.getInt(index));
        else
            return "";
    }


    /**
     * Comma-joins the names with no trailing comma, so {"_id","a","b"} gives "_id,a,b" and an
     * empty array gives "".
     */
    private static String joinColumns(String[] columns) {
        StringBuilder builder = new StringBuilder(0);
        int x = 0;
        for (String tableName : columns) {
            builder.append(tableName);
            builder.append(x < columns.length - 1 ? "," : "");
            x++;
        }
        return builder.toString();
    }

    /**
     * Builds "old as new" pairs, e.g. {br=bw, bs=bx} gives "br as bw,bs as bx". The order follows
     * HashMap iteration and sets the order of the renamed columns in the new table; an empty map
     * gives "".
     */
    private static String joinColumnAliases(Map<String, String> aliasColumnMap) {
        StringBuilder builder = new StringBuilder(0);
        int x = 0;
        for (String from : aliasColumnMap.keySet()) {
            builder.append(from);
            builder.append(" as ");
            builder.append(aliasColumnMap.get(from));
            builder.append(x < aliasColumnMap.size() - 1 ? "," : "");
            x++;
        }
        return builder.toString();
    }

    /**
     * Rebuilds r keeping only the listed columns plus the renamed ones; any column not named is
     * dropped. SQLite's CREATE TABLE AS gives the new table column names and affinities only,
     * without defaults, keys or constraints.
     */
    private static void recreateTableWithColumns(final Context c,
                                         final SQLiteDatabase db,
                                         final String[] columnNames,
                                         final Map<String,String> aliasColumnMap) {
        db.beginTransaction();
        try {

            String columnString = joinColumns(columnNames);
            String aliasesString = joinColumnAliases(aliasColumnMap);

            // For example, columns {"_id","a"} with {bq=bv} give "CREATE TABLE r_temp as select
            // _id,a,bq as bv from r;". The comma before the aliases is added only when there are
            // aliases.
            final String sqlCreate = "CREATE TABLE r_temp" +
                    " as select " +
                    columnString +
                    (aliasesString.length()>0?"," + aliasesString:"") +
                    " from " + "r" + ";";
            db.execSQL(sqlCreate);
            // Dropping r and renaming r_temp in the same transaction means readers never see a
            // moment without a table named r once it commits.
            db.execSQL("DROP TABLE r;");
            db.execSQL("ALTER TABLE r_temp RENAME TO r;");

            db.setTransactionSuccessful();
        } catch (Exception ex) {
            // On failure, endTransaction runs without setTransactionSuccessful and rolls back, so
            // r keeps its previous layout; the rethrow stops the rest of upgradeTable.
            ExternalLogger.ex(c, "reformatDB", ex);
            throw ex;
        } finally {
            db.endTransaction();
        }
    }

    private static int getColumnCount(Context c, SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("pragma table_info(r)", null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getCount();
            }
            return 0;
        } catch (Exception ex) {
            ExternalLogger.ex(c, "getColumnCount", ex);
            // Logged and rethrown, so upgradeTable never branches on a made-up count; the cursor
            // is closed in finally either way.
            throw ex;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


}
