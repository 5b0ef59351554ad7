/*
 * Reads and writes the local user, per-user stat and device rows through content resolver URIs,
 * and keeps each user's auth data in step with those rows. Most readers look up the active user's
 * row and take the first match. getIntegerValue supplies -1 when there is no row, and the flag
 * helpers build on that value. Writers put only the non-null fields of a VGDUser into
 * ContentValues. They then either insert a row, which deactivates every other user, or update the
 * row of the current user. Stats are upserted per key for the active user, and toMap gathers users
 * and stats into one string map for display.
 */
package com.talvaria.android.vanguard.users;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.Gson;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.rallevio.risk.telematics.vanguard.sdk.VGDUserManager;
import com.talvaria.android.vanguard.R;
import com.talvaria.android.vanguard.autostart.AutoStartUtils;
import com.talvaria.android.vanguard.dataobjects.GetAccessTokenResponse;
import com.talvaria.android.vanguard.dataobjects.VGDAuthData;
import com.talvaria.android.vanguard.dataobjects.VGDAuthDataCache;
import com.talvaria.android.vanguard.dataobjects.VGDUser;
import com.talvaria.android.vanguard.journeys.pending.BadgeNotificationUtils;
import com.talvaria.android.vanguard.journeys.statistics.ServiceGetJourneyStatistics;
import com.talvaria.android.vanguard.settings.SettingsUtils;
import com.talvaria.android.vanguard.sqlite.ProviderDevices;
import com.talvaria.android.vanguard.sqlite.ProviderStats;
import com.talvaria.android.vanguard.sqlite.ProviderUser;
import com.talvaria.android.vanguard.sqlite.TableHelperStats;
import com.talvaria.android.vanguard.sqlite.TableHelperUser;
import com.talvaria.android.vanguard.webservicepojo.StatKeyValuePair;
import com.talvaria.android.wunelliutilities.Calendar;
import com.talvaria.android.wunelliutilities.ExternalLogger;
import com.talvaria.android.wunelliutilities.StringMap;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UserUtils
{
    /**
     * Copies the caller's selection arguments and adds one more entry of the form "column = id"
     * for the active user. For example, {"x"} with column "c" and active user 7 gives {"x", "c =
     * 7"}. A null array gives just {"c = 7"}. When there is no active user the entry ends in -1,
     * because getActiveUserId returns -1 in that case.
     */
    public static String[] addUserIdToSelectionArgs( Context p_context, String[] selectionArgs, String columnName )
    {
        List<String> listArgs = new ArrayList<String>( 1 );
        // Arrays.asList is wrapped in a new ArrayList because the list it returns is fixed-size,
        // and the add on the next line would throw on it.
        if( selectionArgs != null )    { listArgs = new ArrayList<String>( Arrays.asList( selectionArgs ) ); }

        listArgs.add( String.format( "%1$s = %2$s", columnName, getActiveUserId( p_context ) ) );
        return listArgs.toArray( new String[ listArgs.size() ] );
    }

    /**
     * Inserts a new user row built from the non-null fields of the user. Column "i" is always set
     * to 1, the same value setUserAsActive writes. The row id from the insert is then given to the
     * auth data, which is saved, and every other user is deactivated.
     */
    public static void addUserToDevice( Context p_context, VGDUser user )
    {
        ContentValues cv = new ContentValues();
        // This is written whatever the user holds, so the new row starts with the same value in
        // "i" that setUserAsActive writes.
        cv.put( "i", 1 );

        // Boolean fields are stored as 1 or 0. Each null field is left out, so its column keeps
        // whatever default the provider gives it.
        if( user.getIsAnonUser() != null )              { cv.put( "j", ( user.getIsAnonUser() ? 1 : 0 )); }
        if( user.getDob() != null )                     { cv.put( "e", user.getDob() ); }
        if( user.getEmail() != null )                   { cv.put( "f", user.getEmail() ); }
        if( user.getGender() != null )                  { cv.put( "k", ( user.getGender() ? 1 : 0 )); }
        if( user.getFirstName() != null )               { cv.put( "c", user.getFirstName() ); }
        if( user.getPostCode() != null )                { cv.put( "l", user.getPostCode() ); }
        if( user.getRegion() != null )                  { cv.put( "m", user.getRegion() ); }
        if( user.getSurName() != null )                 { cv.put( "d", user.getSurName() ); }
        if( user.getVrm() != null )                     { cv.put( "g", user.getVrm() ); }
        if( user.isAdnaPostThreshold() != null )        { cv.put( "q", ( user.isAdnaPostThreshold() ? 1 : 0 )); }
        if( user.getLoyaltyNumber() != null )           { cv.put( "w", user.getLoyaltyNumber() ); }
        if( user.getRegistrationDate() != null )        { cv.put( "x", user.getRegistrationDate() ); }
        if( user.getScoreNarrative() != null )          { cv.put( "y", user.getScoreNarrative() ); }

        Uri userUri = ProviderUser.getUriInsertUser( p_context );
        ContentResolver cr = p_context.getContentResolver();
        Uri u = cr.insert( userUri, cv );
        // The new row id is taken from the last path segment of the URI that the insert returns.
        long userId = ContentUris.parseId( u );
        // The id must be set before the save on the next line, so that the auth data is stored
        // under the new row.
        user.getAuthData().setUserId( userId );
        user.getAuthData().set( p_context );
        // Runs last, so the row just inserted is the id that is kept.
        deactivateOtherUsers( p_context, userId );
    }

    /**
     * Deletes the auth data of other users through a VGDAuthData built for the given id. It then
     * writes 0 to column "i" through the update-not URI, with the id appended to the URI string.
     */
    public static void deactivateOtherUsers(Context context, long currentUserId) {
        (new VGDAuthData(currentUserId)).deleteOthers(context);
        ContentValues cv = new ContentValues();
        cv.put("i", Integer.valueOf(0));
        context.getContentResolver().update(
                Uri.parse(ProviderUser.getUriUpdateUserNot(context).toString() + currentUserId), cv, null, null);
    }

    /**
     * Builds a VGDUser from the first row of the active-user URI and loads its auth data from
     * storage. Returns null when the context is null, the cursor is null or no row matches. A
     * query or parse failure is logged and rethrown, and the cursor is closed in every case.
     */
    public static VGDUser getActiveUser(Context p_context)
    {
        if( p_context == null ) { return null; }
        Cursor c = null;
        VGDUser out = null;
        try
        {
            Uri uri = ProviderUser.getUriGetActiveUser( p_context );
            c = p_context.getContentResolver().query( uri, TableHelperUser.AVAILABLE_COLUMNS, null, null, null );
            if( c != null && c.moveToFirst() )
            {
                out = new VGDUser( null );

                out.setIsAnonUser( c.getInt( c.getColumnIndex( "j" )) == 1 );
                out.setIsPolicyRegistered( c.getInt( c.getColumnIndex( "o" )) == 1 );
                out.setDob( c.getLong( c.getColumnIndex( "e" )));
                out.setEmail( c.getString( c.getColumnIndex( "f" )));
                out.setFirstName( c.getString( c.getColumnIndex( "c" )));
                out.setGender( c.getInt( c.getColumnIndex( "k" )) == 1 );
                out.setPostCode( c.getString( c.getColumnIndex( "l" )));
                out.setRegion( c.getString( c.getColumnIndex( "m" )));
                out.setSurName( c.getString( c.getColumnIndex( "d" )));
                out.setUserId( c.getInt( c.getColumnIndex( "_id" )));
                // The auth data needs the user id here, because the get call further down uses it
                // to load the stored record that replaces this object.
                out.getAuthData().setUserId( out.getUserId() );
                out.setVrm( c.getString( c.getColumnIndex( "g" )));
                out.setAdnaPostThreshold( c.getInt( c.getColumnIndex( "q" )) == 1 );
                out.setLoyaltyNumber( c.getString( c.getColumnIndex( "w" )));
                out.setQuoteUrl( c.getString( c.getColumnIndex( "v" )));
                out.setPromoCode( c.getString( c.getColumnIndex( "u" )));
                out.setAuthData( out.getAuthData().get( p_context ));

                // Column "x" is read as text and parsed, so a null value or a value that is not a
                // number leaves the registration date unset.
                final String registrationDate = c.getString( c.getColumnIndex( "x" ));
                if( registrationDate != null )
                {
                    try
                    {
                        out.setRegistrationDate( Long.parseLong( registrationDate ));
                    }
                    catch( NumberFormatException ignored )
                    {
                        // an unparsable date is left unset
                    }
                }
                out.setScoreNarrative( c.getString( c.getColumnIndex( "y" )));

                final String discountAmount = c.getString( c.getColumnIndex( "t" ));

                // A non-numeric value in "t" makes Integer.valueOf throw NumberFormatException.
                // That exception reaches the outer catch, where it is logged and rethrown.
                out.setDiscountAmount( discountAmount == null ? null : Integer.valueOf( discountAmount ));
                out.setQuoteFetchCount( c.getInt( c.getColumnIndex( "s" )));
            }
        }
        catch(Exception ex )
        {
            ExternalLogger.ex( p_context, "getActiveUser", ex );
            throw ex;
        }
        finally
        {
            if( c != null ) { c.close(); }
        }


        return out;
    }

    /**
     * Returns the "_id" of the active user's row, or -1 when there is none. Callers here use that
     * -1 in selections and as a map value.
     */
    public static int getActiveUserId( Context p_context )
    {
        Uri uri = ProviderUser.getUriGetActiveUser( p_context );
        return getIntegerValue(p_context, uri, "_id");
    }
    
    /**
     * Takes the token from getAuth with -1, which is the first cached auth entry, or a new empty
     * VGDAuthData when the cache is empty. A null context gives null.
     */
    public static String getActiveUserToken(Context context) {
        return context == null ? null : UserUtils.getAuth(context, -1).getUserToken();
    }

    /**
     * -1 is a special id meaning the first cached auth entry, and it falls back to a new
     * VGDAuthData so that callers never get null from that path. Any other id is a direct lookup
     * in the cache, and its result is passed back unchecked.
     */
    public static VGDAuthData getAuth( Context context, long userId )
    {
        VGDAuthDataCache authCache = VGDAuthDataCache.getInstance( context );
        if( userId == -1 )
        {
            VGDAuthData first = authCache.getFirst();
            return first == null ? new VGDAuthData() : first;
        }
        return authCache.getAuth( userId );
    }

    /**
     * Reads column "cv" of the user row with the given id. Returns -1 when the id is -1, without
     * running any query, and also returns -1 when no row matches. The id is passed as a bound
     * argument, not concatenated into the selection.
     */
    public static long getCurrentVehicleId( Context p_context, int userId )
    {
        Cursor c = null;
        long out = -1;
        if( userId != -1 )
        {
            try {
                Uri uri = ProviderUser.getUriGetUser(p_context);
                c = p_context.getContentResolver().query(uri, new String[]{"cv"}, "_id=?", new String[]{Integer.toString(userId)}, null);

                if (c.moveToFirst())   {   out = c.getLong(c.getColumnIndex("cv"));   }
            }
            catch (Exception ex) {
                ExternalLogger.ex(p_context, "getCurrentVehicleId", ex);
                throw ex;
            }
            finally
            {
                if (c != null) {
                    c.close();
                }
            }
        }

        return out;
    }

    /**
     * Returns column "s" of the active user as an int, or -1 when there is no active user.
     */
    public static int getPolicyQuoteFetchCount( Context p_context )
    {
        Uri uri = ProviderUser.getUriGetActiveUser( p_context );
        return getIntegerValue( p_context, uri, "s" );
    }

    /**
     * The list is a read-only view over the resource's int array. It boxes each element on get,
     * and an index outside 0 to length-1 throws ArrayIndexOutOfBoundsException. AbstractList's add
     * and set throw UnsupportedOperationException, which is what keeps it read-only.
     */
    public static List<Integer> getRequiredStatTypes( Context context ) {
        // Load the stat type in the array and convert to a list
        // to make a read only list...
        final int[] statTypes = context.getResources().getIntArray(R.array.stat_types_array);
        return new AbstractList<Integer>() {
            @Override
            public int size() {return statTypes.length;}

            @Override
            public Integer get(int location) {
                return statTypes[location];
            }
        };
    }

    /**
     * Looks up the value in column "b" of the stats row whose type "a" and user "c" match the
     * active user. Returns 0.0 when there is no such row, for example when there is no active user
     * and the id is -1. Errors are logged and rethrown.
     */
    public static Double getStat(Context context, UserUtils.eStatType statType) {
        long userId = UserUtils.getActiveUserId(context);
        // Both values are numbers, so they are put straight into the selection string. For SCORE
        // and user 5 this gives "a = 1 AND c = 5".
        String selection = "a = " + statType.getValue() + " AND c = " + userId;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ProviderStats.getUriGetStat(context), TableHelperStats.AVAILABLE_COLUMNS, selection, null, null);
            Double result = null;
            if(cursor.moveToFirst())
                result = Double.valueOf(cursor.getDouble(cursor.getColumnIndex("b")));

            return result == null ? 0.0 : result.doubleValue();
        } catch (Exception ex) {
            ExternalLogger.ex(context, "getStat", ex);
            throw ex;
        } finally {
            if(cursor != null)
                cursor.close();

        }
    }

    /**
     * Gathers every stats row of the active user into key/value pairs, in cursor order. It returns
     * an empty list, never null, when the user has no stats.
     */
    private static List<StatKeyValuePair> getStats(Context context) {
        List<StatKeyValuePair> statList = new ArrayList<>(0);
        long userId = UserUtils.getActiveUserId(context);
        String selection = "c = " + userId;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ProviderStats.getUriGetStats(context), TableHelperStats.AVAILABLE_COLUMNS, selection, null, null);
            if(cursor.moveToFirst()) {
                while(!cursor.isAfterLast()) {
                    StatKeyValuePair stat = new StatKeyValuePair();
                    stat.setKey(cursor.getInt(cursor.getColumnIndex("a")));
                    stat.setValue(cursor.getDouble(cursor.getColumnIndex("b")));
                    statList.add(stat);
                    cursor.moveToNext();
                }
            }

            return statList;
        } catch (Exception ex) {
            ExternalLogger.ex(context, "getStats", ex);
            throw ex;
        } finally {
            if(cursor != null)
                cursor.close();

        }
    }

    /**
     * Returns column "f" of the active user, or null when there is no active row.
     */
    public static String getUserEmail( Context p_context )
    {
        Cursor c = null;
        String out = null;
        try
        {
            Uri uri = ProviderUser.getUriGetActiveUser( p_context );
            c = p_context.getContentResolver().query( uri, new String[] {"f"}, null, null, null );
            if( c.moveToFirst() )
            {
                out = c.getString( c.getColumnIndex( "f" ));
            }
        }
        catch( Exception ex )
        {
            ExternalLogger.ex( p_context, "getUserEmail", ex );
            throw ex;
        }
        finally
        {
            if( c != null ) { c.close(); }
        }


        return out;
    }

    /**
     * Collects "_id" from every user row. The array is sized from the cursor count, so each row
     * fills one slot. Returns null both when the cursor is null and when there are no rows, and
     * toMap treats null as zero users.
     */
    private static int[] getUserIds( Context p_context )
    {
        Cursor c = null;
        int[] out = null;
        try
        {
            Uri uri = ProviderUser.getUriGetAll( p_context );
            c = p_context.getContentResolver().query( uri, TableHelperUser.AVAILABLE_COLUMNS, null, null, null );
            if( c == null )   {   return null;   }

            if( c.moveToFirst() )
            {
                out = new int[ c.getCount() ];
                int offset = 0;
                while( !c.isAfterLast() )
                {
                    out[ offset ] = c.getInt( c.getColumnIndex( "_id" ));
                    offset++;
                    c.moveToNext();
                }
            }
        }
        catch(Exception ex )
        {
            ExternalLogger.ex( p_context, "getUserIds", ex );
            throw ex;
        }
        finally
        {
            if( c != null ) { c.close(); }
        }


        return out;
    }

    /**
     * Returns column "g" of the active user, or null when there is no active row.
     */
    private static String getUserVrm( Context p_context )
    {
        Cursor c = null;
        String vrm = null;
        try
        {
            Uri uri = ProviderUser.getUriGetActiveUser( p_context );
            c = p_context.getContentResolver().query( uri, new String[] {"g"}, null, null, null );
            if( c.moveToFirst() )
            {
                vrm = c.getString( c.getColumnIndex( "g" ));
            }
        }
        catch( Exception ex )
        {
            ExternalLogger.ex( p_context, "getUserVrm", ex );
            throw ex;
        }
        finally
        {
            if( c != null ) { c.close(); }
        }


        return vrm;
    }

    /**
     * Passes the token search on to a new, empty VGDAuthData and returns its result unchanged.
     */
    public static int getUserIdFromUserToken( Context context, String token )
    {
        return ( new VGDAuthData() ).findByToken( context, token );
    }

    /**
     * A null auth entry from the cache counts as no session. Otherwise the result depends on
     * hasValidServiceInfo.
     */
    public static boolean hasActiveSession(Context context, long userId) {
        VGDAuthData authData = getAuth(context, userId);
        return authData == null ? false : authData.hasValidServiceInfo(context);
    }

    /**
     * Reports whether a stats row exists for the given user and type. Any exception, including a
     * null cursor, is swallowed and reported as false, and insertUpdateStats then takes its insert
     * branch.
     */
    private static boolean hasStat(Context context, long userId, int statType) {
        Cursor cursor = null;
        boolean result = false;

        try {
            String selection = "a = " + statType + " AND c = " + userId;
            cursor = context.getContentResolver().query(ProviderStats.getUriGetStat(context), TableHelperStats.AVAILABLE_COLUMNS, selection, null, null);
            result = cursor.getCount() > 0;
        } catch (Exception ex) {
            result = false;
        } finally {
            if(cursor != null) {
                cursor.close();
            }

        }

        return result;
    }

    /**
     * Upserts each stat for the active user. The user id is read once before the loop, and each
     * pair is updated when a matching row exists and inserted otherwise. For example, (1, 80.0)
     * with an existing row for user 5 updates where "a = 1 AND c = 5". A null list does nothing.
     */
    public static void insertUpdateStats(Context context, List<StatKeyValuePair> statList) {
        long userId = UserUtils.getActiveUserId(context);
        if(statList != null) {
            ContentValues cv = new ContentValues();
            Iterator statIterator = statList.iterator();

            while(statIterator.hasNext()) {
                StatKeyValuePair stat = (StatKeyValuePair)statIterator.next();
                // One ContentValues is reused for every stat, so clearing it keeps values from one
                // pair out of the next write.
                cv.clear();
                cv.put("a", Integer.valueOf(stat.getKey()));
                cv.put("b", Double.valueOf(stat.getValue()));
                cv.put("c", Long.valueOf(userId));
                if(UserUtils.hasStat(context, userId, stat.getKey())) {
                    String selection = "a = " + stat.getKey() + " AND c = " + userId;
                    context.getContentResolver().update(ProviderStats.getUriUpdateStat(context), cv, selection, null);
                } else {
                    context.getContentResolver().insert(ProviderStats.getUriInsertStat(context), cv);
                }
            }
        }

    }

    /**
     * Both conditions must hold: the stored migration state must equal the migrated constant, and
     * the SDK setting must be on. A null context returns false before either is read.
     */
    public static boolean isOAuth2Enable( Context p_context )
    {
        if( p_context == null )
            return false;

        int currentState = SettingsUtils.getOAuthMigrationState( p_context );
        boolean migrationState = currentState == ServiceTokenMigrate.OAUTH2_MIGRATION_STATUS_MIGRATED;
        return migrationState && SdkSettingUtil.getBooleanSetting( p_context, SdkSetting.ENABLE_OAUTH2 );
    }

    /**
     * Uses the first cached auth entry from getAuth with -1. A null expiry counts as invalid, and
     * so does an expiry equal to the current time, because the comparison is strict.
     */
    public static boolean isValidToken( Context p_context )
    {
        final Long tokenExpireDate = getAuth( p_context, -1 ).getTokenExpireDate();
        return tokenExpireDate != null && Calendar.INSTANCE.currentTime() < tokenExpireDate;
    }

    /**
     * Parses a token response and stores its tokens on the current user, or on a new non-anonymous
     * user when there is none. Returns null when the context is null or Gson yields null.
     * Otherwise it returns the user after saving it.
     */
    public static VGDUser setAuthTokens(Context p_context, String json) {
        if(p_context == null)
            return null;

        GetAccessTokenResponse response = (new Gson()).fromJson(json, GetAccessTokenResponse.class);
        if(response == null)
            return null;

        boolean update = true;
        VGDUser user = VGDUserManager.getCurrentUser(p_context);
        // A current user without an id is treated the same as no user, so a new row is inserted
        // instead of updating one that cannot be addressed.
        if(user == null || user.getUserId() == null) {
            update = false;
            user = new VGDUser(null);
            user.setIsAnonUser( false );
        }

        user.getAuthData().setAccessToken( response.getAccessToken() );
        user.getAuthData().setRefreshToken( response.getRefresh_token() );
        // The expiry is the current time plus expires_in multiplied by 1000. For example, 3600
        // adds 3,600,000 to currentTime.
        user.getAuthData().setTokenExpireDate( Calendar.INSTANCE.currentTime() + response.getExpires_in() * 1000 );

        // updateUserOnDevice saves the tokens under the current user's id. addUserToDevice saves
        // them under the id of the new row and then deactivates all other users.
        if( update )  {   updateUserOnDevice( p_context,  user ); }
        else          {   addUserToDevice( p_context,  user ); }

        return user;
    }

    /**
     * Writes the vehicle id into column "cv" of the given user's row. An id of -1 is skipped,
     * matching the -1 that getActiveUserId returns when there is no active user.
     */
    public static void setCurrentVehicle( Context p_context, int userId, long p_vehicleId )
    {
        if( userId != -1 )
        {
            ContentValues cv = new ContentValues();
            cv.put( "cv", p_vehicleId );

            // The row is addressed by appending the id to the string form of the update URI, with
            // no selection.
            p_context.getContentResolver().update( Uri.parse( ProviderUser.getUriUpdateUser( p_context ).toString() + userId ), cv, null, null );
        }
    }

    /**
     * Writes 1 to column "i" of the given user. Unlike addUserToDevice, it leaves the other users'
     * rows unchanged.
     */
    public static void setUserAsActive( Context p_context, long userId )
    {
        ContentValues cv = new ContentValues();
        cv.put( "i", 1 );

        p_context.getContentResolver().update( Uri.parse( ProviderUser.getUriUpdateUser( p_context ).toString() + userId ), cv, null, null );
    }

    /**
     * Stores the flag as 1 or 0 in column "q" of the given user's row.
     */
    public static void setUserPostADNAThreshold( Context p_context, boolean value, int userId )
    {
        ContentValues cv = new ContentValues();

        cv.put( "q", value ? 1 : 0 );
        p_context.getContentResolver().update( Uri.parse( ProviderUser.getUriUpdateUser( p_context ).toString() + userId ), cv, null, null );
    }

    /**
     * Builds a display map in a fixed order: settings for the active user first, then one block of
     * fields per stored user, then every stat of the active user. Each read here runs its own
     * query.
     */
    public static Map<String, String> toMap( Context p_context ) {
        StringMap map = new StringMap();
        map.add("Show Journey Ready Notification", UserUtils.getShowJourneyReadyNotification(p_context));
        map.add("User Email", UserUtils.getUserEmail(p_context));
        map.add("User Vrm", UserUtils.getUserVrm(p_context));
        map.add("Client Name", UserUtils.getClientName(p_context));
        map.add("User Anon", UserUtils.isActiveUserAnonymous(p_context));
        map.add("User Policy Registered", UserUtils.isActiveUserPolicyRegistered(p_context));
        map.add("User Post ADNA Threshold", UserUtils.isActiveUserAdnaPostThreshold(p_context));
        map.add("Policy Quote Fetch Count", UserUtils.getPolicyQuoteFetchCount(p_context));
        map.add("Active User Id", UserUtils.getActiveUserId(p_context));
        int[] userIdList = UserUtils.getUserIds(p_context);
        // getUserIds returns null when there are no rows, so null is treated as zero users and the
        // loop is skipped.
        int len = userIdList == null ? 0 : userIdList.length;
        int i = 0;

        int userId;
        VGDUser user;
        while(i < len) {
            userId = userIdList[i];
            user = getUserById(p_context, userId);
            // Keys carry the id in parentheses, so user 5 gives "User(5) First Name" and the
            // entries for different users stay distinct.
            map.add("User(" + user.getUserId() + ") First Name", user.getFirstName());
            map.add("User(" + user.getUserId() + ") Sur Name", user.getSurName());
            map.add("User(" + user.getUserId() + ") Dob", user.getDob().longValue());
            map.add("User(" + user.getUserId() + ") Email", user.getEmail());
            map.add("User(" + user.getUserId() + ") Vrm", user.getVrm());
            map.add("User(" + user.getUserId() + ") Is Policy Registered", user.getIsPolicyRegistered().booleanValue());
            map.add("User(" + user.getUserId() + ") Is Anon User", user.getIsAnonUser().booleanValue());
            map.add("User(" + user.getUserId() + ") Gender", user.getGender().booleanValue());
            map.add("User(" + user.getUserId() + ") Post Code", user.getPostCode());
            map.add("User(" + user.getUserId() + ") Region", user.getRegion());
            map.add("User(" + user.getUserId() + ") Login", user.getAuthData().getLogin());
            map.add("User(" + user.getUserId() + ") is Adna Post Threshold", user.isAdnaPostThreshold().booleanValue());
            map.add("User(" + user.getUserId() + ") Client Name", user.getClientName());
            map.add("User(" + user.getUserId() + ") Loyalty Number", user.getLoyaltyNumber());
            map.add("User(" + user.getUserId() + ") Quote Url", user.getQuoteUrl());
            map.add("User(" + user.getUserId() + ") Promo Code", user.getPromoCode());
            map.add("User(" + user.getUserId() + ") Quote Fetch Count", user.getQuoteFetchCount().intValue());
            ++i;
        }

        List<StatKeyValuePair> statKVList = getStats(p_context);
        Iterator iterator = statKVList.iterator();
        String name;
        while(iterator.hasNext()) {
            StatKeyValuePair stat = (StatKeyValuePair)iterator.next();
            name = stat.getStatName();
            // A stat without a name is shown under its numeric key, for example "Key 7".
            if(name.isEmpty()) {
                name = "Key " + stat.getKey();
            }

            map.add(name, stat.getStatDisplayValue(p_context));
        }

        return map;
    }

    /**
     * Updates the current user's row from the non-null fields of the given user, with booleans
     * stored as 1 or 0. The row id comes from VGDUserManager's current user, not from the user
     * passed in. Unlike addUserToDevice, it also writes client name "r".
     */
    public static void updateUserOnDevice( Context p_context, VGDUser user )
    {
        int userId = VGDUserManager.getCurrentUser( p_context ).getUserId();

        ContentValues cv = new ContentValues();

        if( user.getDob() != null )                     { cv.put( "e", user.getDob() ); }
        if( user.getEmail() != null )                   { cv.put( "f", user.getEmail() ); }
        if( user.getGender() != null )                  { cv.put( "k", ( user.getGender() ? 1 : 0 )); }
        if( user.getFirstName() != null )               { cv.put( "c", user.getFirstName() ); }
        if( user.getPostCode() != null )                { cv.put( "l", user.getPostCode() ); }
        if( user.getRegion() != null )                  { cv.put( "m", user.getRegion() ); }
        if( user.getSurName() != null )                 { cv.put( "d", user.getSurName() ); }
        if( user.getVrm() != null )                     { cv.put( "g", user.getVrm() ); }
        if( user.isAdnaPostThreshold() != null )        { cv.put( "q", ( user.isAdnaPostThreshold() ? 1 : 0 )); }
        if( user.getClientName() != null )              { cv.put( "r", user.getClientName() ); }
        if( user.getLoyaltyNumber() != null )           { cv.put( "w", user.getLoyaltyNumber() ); }
        if( user.getRegistrationDate() != null )        { cv.put( "x", user.getRegistrationDate() ); }
        if( user.getScoreNarrative() != null )          { cv.put( "y", user.getScoreNarrative() ); }

        // The auth data is always saved under the current user's id, even when no column changed.
        user.getAuthData().setUserId( userId );
        user.getAuthData().set( p_context );

        // An update with no values is skipped, because there would be nothing to write.
        if( cv.size() > 0 )
        {
            p_context.getContentResolver().update( Uri.parse( ProviderUser.getUriUpdateUser( p_context ).toString() + userId ), cv, null, null );
        }
    }

    /**
     * Clears local state in order. Statistics are cleared only when auto-fetch is on.
     * deactivateOtherUsers is called with 999, so auth data for every other id is removed and "i"
     * is set to 0 through the update-not URI. The device row's "i" and "h" are then set to 0,
     * badges are cleared and detectors are stopped.
     */
    public static void userLogoutLocal( Context p_context )
    {
        boolean isAutoFetch = SdkSettingUtil.getBooleanSetting( p_context, SdkSetting.FETCH_AUTO_STATISTICS );
        if( isAutoFetch )
        {
            ServiceGetJourneyStatistics.clearData( p_context );
        }

        UserUtils.deactivateOtherUsers( p_context, 999 );

        ContentValues cv = new ContentValues();
        cv.put( "i", 0 );
        cv.put( "h", 0 );
        p_context.getContentResolver().update( ProviderDevices.getDevicesUpdateLocal( p_context ), cv, null, null );

        BadgeNotificationUtils.clearBadgeNotification( p_context );
        AutoStartUtils.stopDetectors( p_context );
    }

    /**
     * Reads one user row by id and loads that user's auth data. It reads the same columns as
     * getActiveUser except registration date and score narrative. Returns null when no row
     * matches.
     */
    private static VGDUser getUserById( Context p_context, int user_id )
    {
        Cursor c = null;
        VGDUser out = null;
        try
        {
            Uri uri = ProviderUser.getUriGetUser( p_context );
            // The int id is put into the selection string inside double quotes, so no selection
            // arguments are needed.
            c = p_context.getContentResolver().query(uri, TableHelperUser.AVAILABLE_COLUMNS, "_id = \"" + user_id + "\"", null, null );

            if( c.moveToFirst() )
            {
                out = new VGDUser( null );

                out.setIsAnonUser( c.getInt( c.getColumnIndex( "j" )) == 1 );
                out.setIsPolicyRegistered( c.getInt( c.getColumnIndex( "o" )) == 1 );
                out.setDob( c.getLong( c.getColumnIndex( "e" )));
                out.setEmail( c.getString( c.getColumnIndex( "f" )));
                out.setFirstName( c.getString( c.getColumnIndex( "c" )));
                out.setGender( c.getInt( c.getColumnIndex( "k" )) == 1 );
                out.setPostCode( c.getString( c.getColumnIndex( "l" )));
                out.setRegion( c.getString( c.getColumnIndex( "m" )));
                out.setSurName( c.getString( c.getColumnIndex( "d" )));
                out.setUserId( c.getInt( c.getColumnIndex( "_id" )));
                out.getAuthData().setUserId( out.getUserId() );
                out.setVrm( c.getString( c.getColumnIndex( "g" )));
                out.setAdnaPostThreshold( c.getInt( c.getColumnIndex( "q" )) == 1 );
                out.setLoyaltyNumber( c.getString( c.getColumnIndex( "w" )));
                out.setQuoteUrl( c.getString( c.getColumnIndex( "v" )));
                out.setPromoCode( c.getString( c.getColumnIndex( "u" )));
                out.setAuthData( out.getAuthData().get( p_context ));

                final String discount = c.getString( c.getColumnIndex( "t" ));
                out.setDiscountAmount( discount == null ? null : Integer.valueOf( discount ));
                out.setQuoteFetchCount( c.getInt( c.getColumnIndex( "s" )));
            }
        }
        catch(Exception ex )
        {
            ExternalLogger.ex( p_context, "getUserById", ex );
            throw ex;
        }
        finally
        {
            if( c != null ) { c.close(); }
        }


        return out;
    }

    /**
     * Runs the query over all columns and returns the named column of the first row as an int.
     * Returns -1 when the cursor is null or has no rows. Errors are logged and rethrown.
     */
    private static int getIntegerValue( Context p_context, Uri uri, String columnName )
    {
        Cursor c = null;
        int out = -1;
        try
        {
            c = p_context.getContentResolver().query( uri, null, null, null, null );
            if( c != null &&    c.moveToFirst() )
            {
                out = c.getInt( c.getColumnIndex( columnName ));
            }
        }
        catch(Exception ex )
        {
            ExternalLogger.ex( p_context, "getIntegerValue", ex );
            throw ex;
        }
        finally
        {
            if( c != null ) { c.close(); }
        }


        return out;
    }

    private static boolean isActiveUserAdnaPostThreshold(Context p_context)
    {
        return isActiveUserFlagSet(p_context, ProviderUser.getUriGetActiveUser(p_context), "q");
    }

    private static boolean isActiveUserAnonymous( Context p_context )
    {
        Uri uri = ProviderUser.getUriGetActiveUser( p_context );
        return isActiveUserFlagSet( p_context, uri, "j" );
    }

    private static boolean isActiveUserPolicyRegistered( Context p_context )
    {
        Uri uri = ProviderUser.getUriGetActiveUser( p_context );
        return isActiveUserFlagSet( p_context, uri, "o" );
    }

    /**
     * A flag counts as set only when the value is exactly 1, so a missing row (value -1) and a
     * value of 0 both give false.
     */
    private static boolean isActiveUserFlagSet( Context p_context, Uri uri, String columnName )
    {
        return getIntegerValue( p_context, uri, columnName ) == 1;
    }

    /**
     * Returns column "r" of the active user, or null when there is no active row.
     */
    private static String getClientName( Context p_context )
    {
        Cursor c = null;
        String username = null;
        try
        {
            Uri uri = ProviderUser.getUriGetActiveUser( p_context );
            c = p_context.getContentResolver().query( uri, new String[] {"r"}, null, null, null );
            if( c.moveToFirst() )    {   username = c.getString( c.getColumnIndex( "r" ));   }
        }
        catch(Exception ex )
        {
            ExternalLogger.ex( p_context, "getClientName", ex );
            throw ex;
        }
        finally
        {
            if( c != null ) { c.close(); }
        }


        return username;
    }

    /**
     * Always returns true and ignores the context.
     */
    public static boolean getShowJourneyReadyNotification( Context p_context )
    {
        return true;
    }

    /**
     * Maps each stat kind to the integer that is stored in column "a" of the stats rows. getStat
     * uses that value directly in its selection.
     */
    public enum eStatType
    {
        SCORE(1),
        DISTANCE(2),
        THRESHOLD_COMPLETE(3),
        FRESHNESS(4),
        UNIQUE_DAYS_COUNT(5),
        JOURNEY_COUNT(6),
        DURATION(7),
        MAX_SPEED(8),
        AVG_SPEED(9),
        LONGEST_JOURNEY_ID(10),
        LONGEST_JOURNEY_DISTANCE(11),
        LONGEST_JOURNEY_DURATION(12),
        DISTANCE_THRESHOLD(13),
        JOURNEY_COUNT_THRESHOLD(14),
        UNIQUE_DAYS_COUNT_THRESHOLD(15),
        LEADERBOARD_POS_SCORE(16),
        LEADERBOARD_SIZE_SCORE(17),
        LEADERBOARD_POS_DISTANCE(18),
        LEADERBOARD_SIZE_DISTANCE(19),
        LEADERBOARD_POS_UNIQUEDAYCOUNT(20),
        LEADERBOARD_SIZE_UNIQUEDAYCOUNT(21),
        DAYS_SINCE_LAST_JOURNEY(23),
        DAYS_SINCE_LAST_JOURNEY_THRESHOLD(24),
        SMOOTHNESS_SCORE(25),
        SPEEDING_SCORE(26),
        FAMILIARITY_SCORE(27),
        NIGHT_TIME_DRIVING_SCORE(28),
        ROAD_USAGE_SCORE(29),
        RECKLESS_EVENTS_SCORE(30),
        CONFIDENCE_SCORE(31),
        CALL_STATE_SCORE(32),
        DECELERATION_SCORE(33),
        TOTAL_POINTS(34),
        MONTHLY_POINTS(35),
        MONTHLY_POINTS_GAINED(36),
        MONTHLY_POINTS_LOST(37),
        LEADERBOARD_POS_POINTS(38),
        LEADERBOARD_SIZE_POINTS(39),
        LEADERBOARD_POS_POINTS_CURRENT_MONTH(40),
        LEADERBOARD_SIZE_POINTS_CURRENT_MONTH(41),
        FATIGUE_SCORE(42),
        ACCELERATION_SCORE(43),
        CORNERING_SCORE(44),
        BEST_SCORE(45),
        WORST_SCORE(46);

        private final int value;

        eStatType( int val )    {   value = val;    }
        /**
         * Package-private, and read here by getStat when it builds its selection.
         */
        int getValue()          {   return value;   }
    }
}
