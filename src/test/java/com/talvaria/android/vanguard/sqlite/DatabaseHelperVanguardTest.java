/*
 * Checks the app's database helper and its content providers directly. One test opens the writable
 * database and reads its schema version and table names. The other two register providers with
 * Robolectric under the package's authorities and write and read rows through the ContentResolver.
 * The database persists for the whole process, so each test either reads state that does not
 * depend on earlier tests or first resets the state it relies on.
 */
package com.talvaria.android.vanguard.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperVanguardTest {

    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        // The ContentResolver comes from the same application that the providers are registered on
        // in each test.
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
    }

    @Test
    public void databaseIsCreatedAtItsVersionWithEveryTable() {
        // The helper is a per-process singleton, so its file may belong to an earlier test's context.
        net.sqlcipher.database.SQLiteDatabase db = DatabaseHelperVanguard.getInstance(context).getWritableDatabase();
        // SQLite keeps the schema version in user_version, so this reads the version the helper
        // created or upgraded to.
        Cursor c = db.rawQuery("pragma user_version", null);
        assertTrue(c.moveToFirst());
        // 41 is the version the current schema must reach; a schema change that does not raise it
        // fails here.
        assertEquals(41, c.getInt(0));
        c.close();
        Set<String> tables = new HashSet<>();
        // sqlite_master lists every table in the file, so containsAll allows extra tables but
        // catches a missing one.
        c = db.rawQuery("select name from sqlite_master where type = 'table'", null);
        while (c.moveToNext()) {
            tables.add(c.getString(0));
        }
        c.close();
        // The message prints the found set, so a failure shows which names are absent.
        assertTrue(tables.toString(), tables.containsAll(Arrays.asList("r", "d", "v", "a", "b", "f", "g", "k", "l",
                "ma", "mc", "mb", "m", "m1", "ba", "z", "pd", "n", "o", "oa", "ob", "q", "y", "aa", "u", "ve")));
    }

    @Test
    public void settingsProviderUpdatesAndReadsBack() {
        // The authority is the package name plus a suffix, which must match the one that
        // getSettingsUpdate and getSettingsDetails build.
        Robolectric.buildContentProvider(ProviderSettings.class).create(context.getPackageName() + ".settingsprovider");
        // Rows are selected by their column name in column a, and the value lives in column b.
        String[] key = {SdkSetting.BASE_SERVICE_URL.getColumnName()};
        ContentValues values = new ContentValues();
        values.put("b", "http://localhost/");
        // Exactly one row matches, so the settings row for this key must already exist before the
        // update.
        assertEquals(1, resolver.update(ProviderSettings.getSettingsUpdate(context), values, "a = ?", key));
        Cursor c = resolver.query(ProviderSettings.getSettingsDetails(context), new String[]{"b"}, "a = ?", key, null);
        assertTrue(c.moveToFirst());
        assertEquals("http://localhost/", c.getString(0));
        c.close();
    }

    @Test
    public void journeyIsStoredForTheActiveUser() {
        // Both providers must be registered, since inserting a journey looks up the active user.
        Robolectric.buildContentProvider(ProviderUser.class).create(context.getPackageName() + ".userprovider");
        Robolectric.buildContentProvider(ProviderJourneys.class).create(context.getPackageName() + ".journeyprovider");
        ContentValues user = new ContentValues();
        user.put(TableHelperUser.COL_IS_ACTIVE, 1);
        // The insert's URI ends with the new row id, which later identifies the journey's owner.
        long userId = Long.parseLong(resolver.insert(ProviderUser.getUriInsertUser(context), user).getLastPathSegment());
        // the database outlives each test: users that earlier tests logged in are made inactive
        ContentValues inactive = new ContentValues();
        inactive.put(TableHelperUser.COL_IS_ACTIVE, 0);
        // The URI names the new user, and the update makes every other user inactive, so only the
        // new user is still active.
        resolver.update(Uri.parse(ProviderUser.getUriUpdateUserNot(context) + String.valueOf(userId)), inactive, null, null);
        ContentValues journey = new ContentValues();
        // The journey id is also the last path segment of the lookup below.
        journey.put(TableHelperJourneys.COL_JOURNEY_ID, 1700000000000L);
        journey.put(TableHelperJourneys.COL_JOURNEY_STATUS, 1);
        journey.put(TableHelperJourneys.COL_JOURNEY_VIEWED, 0);
        journey.put(TableHelperJourneys.COL_JOURNEY_START_TYPE, 0);
        journey.put(TableHelperJourneys.COL_JOURNEY_STOP_TYPE, 0);
        resolver.insert(ProviderJourneys.getJourneyInsertNew(context), journey);
        Cursor c = resolver.query(Uri.parse(ProviderJourneys.getJourneyGetById(context) + "/1700000000000"),
                new String[]{TableHelperJourneys.COL_USER_ID}, null, null, null);
        assertTrue(c.moveToFirst());
        // The provider filled in the user id by itself, since the journey values above never set
        // it.
        assertEquals(userId, c.getLong(0));
        c.close();
    }
}
