/*
 * Decides which of the active user's journeys still need the user to set a role, and applies two
 * automatic role rules. GetJourneysRequiringAttentionCount queries the journeys provider and calls
 * HasJourneyExceededADNAThreshold for each row whose status is not 7. That call treats the journey
 * id as a millisecond timestamp and writes EXCEEDED_TIME_THRESHOLD into column z once the
 * configured delay has passed, so counting also changes stored roles. journeyCheckForAutoVerified
 * separately marks short journeys DRIVER_ASSUMED, both in storage and on the passed VGDJourney.
 */
package com.talvaria.android.vanguard.adna;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.rallevio.risk.telematics.vanguard.sdk.VGDJourney;
import com.talvaria.android.vanguard.journeys.JourneyUtils;
import com.talvaria.android.vanguard.settings.SettingsUtils;
import com.talvaria.android.vanguard.sqlite.ProviderJourneys;
import com.talvaria.android.vanguard.users.UserUtils;
import com.talvaria.android.wunelliutilities.Calendar;
import com.talvaria.android.wunelliutilities.ExternalLogger;

public class ADNAUtils
{
    /**
     * Counts the active user's journeys with status 3 or 7 whose user role is still unknown.
     * Status 7 journeys always count; the others only count while they are still within the ADNA delay,
     * otherwise their role is set to EXCEEDED_TIME_THRESHOLD.
     */
    public static int GetJourneysRequiringAttentionCount(Context c)
    {
        String logIdent = "ADNAUtils";
        Cursor retVal = null;
        int result = 0;

        // only count journeys whose user role has not been set yet
        try
        {
            // The filter keeps rows where j is 3 or 7, z is still UNKNOWN, q is 0 and s equals the
            // active user id.
            String where = "j IN (3,7) AND z = " + JourneyUtils.eUserRole.UNKNOWN.getValue() + " AND q = 0 AND s = " + UserUtils.getActiveUserId(c);

            // Only a (the journey id) and j (the status) are read; a null cursor or an empty
            // result leaves the count at 0.
            retVal = c.getContentResolver().query(ProviderJourneys.getJourneyBase(c), new String[] {"a", "j"}, where, null, null);

            if (retVal != null && retVal.moveToFirst())
            {
                while (!retVal.isAfterLast())
                {
                    long journeyId = retVal.getLong(retVal.getColumnIndex("a"));
                    int intJourneyStatus = retVal.getInt(retVal.getColumnIndex("j"));

                    // True here means the row is counted, whatever the variable name suggests.
                    boolean callHasJourneyExceededADNAThreshold = true; // status 7 journeys always count
                    if (intJourneyStatus != 7)
                    {
                        // other journeys only count while still within the ADNA delay
                        callHasJourneyExceededADNAThreshold = !ADNAUtils.HasJourneyExceededADNAThreshold(c, journeyId);
                    }

                    if (callHasJourneyExceededADNAThreshold)
                    {
                        ++result;
                    }
                    retVal.moveToNext();
                }
            }
        }
        catch (Exception ex)
        {
            ExternalLogger.ex(c, "GetJourneysRequiringAttentionCount", ex);
            // The exception is logged and rethrown, so callers get the failure instead of a
            // partial count; the finally block still closes the cursor.
            throw ex;
        }
        finally
        {
            if (retVal != null)
            {
                retVal.close();
            }
        }
        ExternalLogger.v(c, logIdent, "GetJourneysRequiringAttentionCount - Found " + result + " journeys requiring user role setting");

        return result;
    }


    /**
     * Check whether journey has exceeded the amount of hours until ADNA becomes active
     */
    public static boolean HasJourneyExceededADNAThreshold(Context c, long journeyId)
    {
        long hours = SettingsUtils.getADNAJourneyDelayHours(c);
        // With a 48 hour setting this is 48 × 3,600,000 = 172,800,000 ms.
        long msecs = hours * 60 * 60 * 1000;
        long threshold = Calendar.INSTANCE.currentTime() - msecs;
        // An id later than now minus the delay is still waiting for the user's answer.
        if (journeyId > threshold)
        {
            long delta = journeyId - threshold;
            // delta/3.6E06 turns the remaining milliseconds into hours; 5,400,000 ms gives 1.5,
            // which Math.round reports as 2.
            ExternalLogger.d(c, String.format("JourneyID %1$s status: JOURNEY_STATUS_COMPLETE. Journey is awaiting user role. %2$s hours remaining.", journeyId, String.valueOf(Math.round(delta/3.6E06))));
            return false;
        }
        else
        {
            ExternalLogger.i(c, String.format("JourneyID %1$s status: JOURNEY_STATUS_COMPLETE. Journey user role not set and wait time of %2$s hours has elapsed. Setting role to EXCEEDED_TIME_THRESHOLD.", journeyId, String.valueOf(hours)));
            ContentValues cv = new ContentValues();
            cv.put("z", JourneyUtils.eUserRole.EXCEEDED_TIME_THRESHOLD.getValue());
            Uri uri = Uri.parse(ProviderJourneys.getJourneyGetById(c) + "/" + journeyId);
            c.getContentResolver().update(uri, cv, null, null);
            return true;
        }
    }

    /**
     * A setting of 0 or less turns the rule off; with a setting of 500, a journey of distance 320
     * becomes DRIVER_ASSUMED, and one of 500 or more is left unchanged.
     */
    public static void journeyCheckForAutoVerified(Context c, VGDJourney journey){
        int autoVerifyDistance  = SdkSettingUtil.getIntegerSetting( c, SdkSetting.AUTO_VERIFY_JOURNEYS_BELOW);

        ExternalLogger.d( c, "checking for auto validate role, is journey: " + journey.getJourneyId() + " is distance "+ journey.getJourneyDistance() + " less than " +autoVerifyDistance);
        if(autoVerifyDistance > 0 && journey.getJourneyDistance() < autoVerifyDistance){

            ExternalLogger.d( c,"journeyid: " + journey.getJourneyId() + "marked as driver verified.");
            JourneyUtils.eUserRole role = JourneyUtils.eUserRole.DRIVER_ASSUMED;
            JourneyUtils.updateJourneyUserRole( c, role.getValue(), journey.getJourneyId(), true);
            journey.setJourneyRole(role.getValue());
        }
    }
}
