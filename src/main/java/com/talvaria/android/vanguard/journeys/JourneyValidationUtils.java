/*
 * Checks a recorded journey against limits read from SettingsUtils and returns a VGDJourneyError
 * describing a failure, or null when every check passes. validateJourney checks pulse count, peak
 * speed, duration and distance, while validateJourneyGps checks the share of accurate pulses and
 * whether enough accurate pulses occur in a row. Each failed check logs a warning and, when
 * SystemUtils.isUsingDebugKey is true, shows a toast. When the caller asks for it, both validators
 * pass start and end points, times and two check-specific values to logInvalidJourney, which
 * inserts one row through the content resolver.
 */
package com.talvaria.android.vanguard.journeys;

import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.widget.Toast;

import com.rallevio.risk.telematics.vanguard.sdk.VGDJourney;
import com.rallevio.risk.telematics.vanguard.sdk.enums.VGDJourneyErrorReason;
import com.rallevio.risk.telematics.vanguard.sdk.errors.VGDJourneyError;
import com.talvaria.android.vanguard.dataobjects.MetricDataObject;
import com.talvaria.android.vanguard.metrics.MetricsUtils;
import com.talvaria.android.vanguard.settings.SettingsUtils;
import com.talvaria.android.vanguard.sqlite.ProviderInvalidJourneys;
import com.talvaria.android.vanguard.users.UserUtils;
import com.talvaria.android.wunelliutilities.ConversionUtils;
import com.talvaria.android.wunelliutilities.ExternalLogger;
import com.talvaria.android.wunelliutilities.LocationUtils;
import com.talvaria.android.wunelliutilities.MathUtils;
import com.talvaria.android.wunelliutilities.SystemUtils;
import com.talvaria.android.wunelliutilities.ThreadSafeToast;

import java.util.ArrayList;
import java.util.TimeZone;

public class JourneyValidationUtils {
    /**
     * Copies each argument into ContentValues under the fixed single-letter keys shown, then adds
     * the active user id, so a caller controls every stored value except that id.
     */
    public static void logInvalidJourney(Context pContext, String userToken, double pLatitudeData, double pLongitudeData, int errorCode, String startDateTime, String endDateTime, long journeyId, double startPointLatitude, double startPointLongitude, double distance, double duration, double durationThreshold, double distanceThreshold) {
        final ContentValues values = new ContentValues();
        values.put("a", userToken);
        values.put("b", pLatitudeData);
        values.put("c", pLongitudeData);
        values.put("d", errorCode);
        values.put("e", endDateTime);
        values.put("f", startDateTime);
        values.put("g", journeyId);
        values.put("h", startPointLatitude);
        values.put("i", startPointLongitude);
        values.put("j", distance);
        values.put("k", duration);
        values.put("l", durationThreshold);
        values.put("m", distanceThreshold);

        // The user id is read at insert time, so it belongs to whichever user is active when the
        // row is written, not when the journey was recorded.
        values.put("n", UserUtils.getActiveUserId(pContext));

        pContext.getApplicationContext().getContentResolver().insert(ProviderInvalidJourneys.getInvalidJourneysNew(pContext), values);
    }

    /**
     * Runs all four checks even after one fails, so each failure is logged and toasted; only the
     * first failure sets the returned error and the two values stored with the row.
     */
    public static VGDJourneyError validateJourney(Context pContext, VGDJourney pJourney, boolean pStoreInvalidJourneys) {
        ArrayList<MetricDataObject> pulses = MetricsUtils.getLocations(pJourney.getMetrics());

        VGDJourneyError journeyError = null;

        int minimumPulses = SettingsUtils.getMinimumPulses(pContext);
        // These two values hold a different pair for each check (actual and required); for
        // example, 4 pulses against a minimum of 10 stores 4 and 10.
        double distanceThreshold = 0;
        double durationThreshold = 0;

        if (pulses.size() < minimumPulses) {
            String rejectMessage = String.format("Journey %1$s is invalid as it does not have the minimum %2$s pulses", pJourney.getJourneyId(), minimumPulses);
            ExternalLogger.w(pContext, "JourneyValidationUtils", rejectMessage);
            journeyError = new VGDJourneyError(VGDJourneyErrorReason.NotEnoughPulses, rejectMessage);
            distanceThreshold = pulses.size();
            durationThreshold = minimumPulses;

            if (SystemUtils.isUsingDebugKey(pContext))
                ThreadSafeToast.toast(pContext, "Debug mode: " + rejectMessage, Toast.LENGTH_LONG);

            // The user token is only stored when OAuth2 is not enabled
            String userToken = (UserUtils.isOAuth2Enable(pContext)) ? "" : UserUtils.getActiveUserToken(pContext);

            // An empty pulse list must return here, because the code below reads the first and
            // last pulse; with 1 pulse up to minimum − 1 pulses, the later checks still run.
            if (pulses.size() == 0) {
                // No pulse exists to give positions or per-pulse time zones, so zeros are stored
                // and the journey's own start and end times are formatted in the device's default
                // zone.
                if (pStoreInvalidJourneys)
                    logInvalidJourney(pContext, userToken, 0, 0, journeyError.getError().getValue(), ConversionUtils.EpochToLocalTime(pJourney.getStartTime(), TimeZone.getDefault()), ConversionUtils.EpochToLocalTime(pJourney.getEndTime(), TimeZone.getDefault()), pJourney.getJourneyId(), 0, 0, 0, 0, distanceThreshold, durationThreshold);
                return journeyError;
            }
        }

        boolean reachedMinimumSpeed = false;
        double journeyDistance = 0;
        double minimumSpeed = SettingsUtils.getMinimumSpeed(pContext);
        double maxSpeed = 0;

        // Each pulse is tested for speed, while distance is summed over consecutive pairs, so 3
        // pulses give 2 segments.
        for (int i = 0; i < pulses.size(); i++) {
            android.location.Location loc1 = MetricsUtils.parseLocation(pulses.get(i));

            if (loc1.getSpeed() >= minimumSpeed) {
                reachedMinimumSpeed = true;
            }

            if (loc1.getSpeed() > maxSpeed) {
                maxSpeed = loc1.getSpeed();
            }

            // Stopping at the last pulse keeps pulses.get(i + 1) in range; its speed has already
            // been tested above.
            if (i == pulses.size() - 1)
                break;

            android.location.Location loc2 = MetricsUtils.parseLocation(pulses.get(i + 1));

            journeyDistance += LocationUtils.getDistanceInMetresBetweenTwoPoints(loc1.getLatitude(), loc1.getLongitude(), loc2.getLatitude(), loc2.getLongitude());
        }

        // The summed distance is written to the journey whether or not it later fails validation.
        pJourney.setJourneyDistance(journeyDistance);

        // Passes if any single pulse reached the minimum speed; maxSpeed is only used as the
        // reported value.
        if (!reachedMinimumSpeed) {
            String rejectMessage = String.format("Journey %1$s is invalid as it has not reached the minimum speed of %2$sm/s", pJourney.getJourneyId(), minimumSpeed);
            ExternalLogger.w(pContext, "JourneyValidationUtils", rejectMessage);

            if (journeyError == null) {
                journeyError = new VGDJourneyError(VGDJourneyErrorReason.NoFastEnoughPulses, rejectMessage);
                distanceThreshold = maxSpeed;
                durationThreshold = minimumSpeed;
            }

            if (SystemUtils.isUsingDebugKey(pContext))
                ThreadSafeToast.toast(pContext, "Debug mode: " + rejectMessage, Toast.LENGTH_LONG);
        }

        // Duration is the time between the first and last pulse, in milliseconds, not the
        // journey's own start and end times.
        long journeyDuration = pulses.get(pulses.size() - 1).getMetricDateTime() - pulses.get(0).getMetricDateTime();
        // The setting is in seconds, so a setting of 90 gives 90000 ms.
        long minimumDuration = SettingsUtils.getMinimumJourneyTimeSeconds(pContext) * 1000;
        ExternalLogger.v(pContext, "JourneyValidationUtils", "Duration:" + journeyDuration + "/" + minimumDuration + "ms");

        if (journeyDuration < minimumDuration) {
            String rejectMessage = String.format("Journey %1$s is invalid as the duration is only %2$sms between the start and end points and the minimum journey time is %3$sms", pJourney.getJourneyId(), journeyDuration, minimumDuration);
            ExternalLogger.w(pContext, "JourneyValidationUtils", rejectMessage);

            if (journeyError == null) {
                journeyError = new VGDJourneyError(VGDJourneyErrorReason.DurationTooShort, rejectMessage);
                // Reported in whole seconds: a duration of 45300 ms against 90000 ms stores 45 and
                // 90.
                distanceThreshold = Math.round(journeyDuration / 1000.0);
                durationThreshold = Math.round(minimumDuration / 1000.0);
            }

            if (SystemUtils.isUsingDebugKey(pContext))
                ThreadSafeToast.toast(pContext, "Debug mode: " + rejectMessage, Toast.LENGTH_LONG);
        }

        int minimumJourneyDistance = SettingsUtils.getMinimumJourneyDistanceMeters(pContext);

        ExternalLogger.v(pContext, "JourneyValidationUtils", "Distance:" + Math.round(journeyDistance) + "/" + minimumJourneyDistance + "m");

        // Distance is the straight-line sum between consecutive pulses, compared against a whole
        // number of metres.
        if (journeyDistance < minimumJourneyDistance) {
            String rejectMessage = String.format("Journey %1$s is invalid as its distance of %2$sm has not reached the minimum distance of %3$sm", pJourney.getJourneyId(), MathUtils.RoundDouble(journeyDistance), minimumJourneyDistance);
            ExternalLogger.w(pContext, "JourneyValidationUtils", rejectMessage);

            if (journeyError == null) {
                journeyError = new VGDJourneyError(VGDJourneyErrorReason.DistanceTooShort, rejectMessage);
                distanceThreshold = journeyDistance;
                durationThreshold = minimumJourneyDistance;
            }

            if (SystemUtils.isUsingDebugKey(pContext))
                ThreadSafeToast.toast(pContext, "Debug mode: " + rejectMessage, Toast.LENGTH_LONG);
        }

        MetricDataObject endPoint = pulses.get(pulses.size() - 1);
        MetricDataObject startPoint = pulses.get(0);

        // The user token is only stored when OAuth2 is not enabled.
        String userToken = (UserUtils.isOAuth2Enable(pContext)) ? "" : UserUtils.getActiveUserToken(pContext);

        if ((journeyError != null) && pStoreInvalidJourneys) {
            android.location.Location endLocation = MetricsUtils.parseLocation(endPoint);
            android.location.Location startLocation = MetricsUtils.parseLocation(startPoint);
            // Positions come from the last and first pulse, and each time is formatted in that
            // pulse's own recorded time zone.
            logInvalidJourney(pContext, userToken, endLocation.getLatitude(), endLocation.getLongitude(), journeyError.getError().getValue(), ConversionUtils.EpochToLocalTime(startPoint.getMetricDateTime(), startPoint.getMetricTimeZone()), ConversionUtils.EpochToLocalTime(endPoint.getMetricDateTime(), endPoint.getMetricTimeZone()), pJourney.getJourneyId(), startLocation.getLatitude(), startLocation.getLongitude(), journeyDistance, journeyDuration, distanceThreshold, durationThreshold);
        }

        return journeyError;
    }

    /**
     * Reads pulses from pJourney.getPulses() rather than from the journey's metrics as
     * validateJourney does, and stores zero distance and duration with any rejected row.
     */
    public static VGDJourneyError validateJourneyGps(Context pContext, VGDJourney pJourney, boolean pStoreInvalidJourneys) {
        ArrayList<MetricDataObject> pulses = pJourney.getPulses();
        int minimumAccuracyPercent = SettingsUtils.getMinimumAccuracyPercent(pContext);
        // The accuracy limit is truncated to a whole number, so 25.7 becomes 25, and a pulse
        // counts as accurate when its accuracy value is at or below it.
        int minimumAccuracy = (int) SettingsUtils.getLocationAccuracy(pContext);
        int minimumGrouping = SettingsUtils.getMinimumPulseGrouping(pContext);
        boolean metMinimumGrouping = false;
        VGDJourneyError journeyError = null;
        double accuracyPercentage = 0;
        double accuracyThreshold = 0;

        int goodCount = 0;
        int groupingCount = 0;

        for (int i = 0; i < pulses.size(); i++) {
            android.location.Location loc1 = MetricsUtils.parseLocation(pulses.get(i));

            // goodCount counts all accurate pulses, while groupingCount counts only the current
            // run and drops to zero on any inaccurate pulse.
            if (loc1.getAccuracy() <= minimumAccuracy) {
                goodCount++;
                groupingCount++;
            } else {
                groupingCount = 0;
            }

            // Once any run reaches the minimum grouping, the flag stays true even if later pulses
            // break the run.
            if (groupingCount >= minimumGrouping)
                metMinimumGrouping = true;
        }

        // For example, accurate, accurate, inaccurate, accurate, accurate, accurate gives 5 of 6,
        // about 83.3 percent, and with a minimum grouping of 3 the final run of 3 meets it.
        accuracyPercentage = ((double) goodCount / (double) pulses.size()) * 100;

        ExternalLogger.v(pContext, "JourneyValidationUtils", "AccuracyPercentage:" + Math.round(accuracyPercentage) + "%, required:" + minimumAccuracyPercent + "%");
        ExternalLogger.v(pContext, "JourneyValidationUtils", "Grouping: " + ((metMinimumGrouping) ? "achieved" : "not achieved") + ", required:" + minimumGrouping);

        if (accuracyPercentage < minimumAccuracyPercent) {
            String rejectMessage = String.format("Journey %1$s is invalid as it has not reached the minimum accuracy of %2$s%%", pJourney.getJourneyId(), minimumAccuracyPercent);
            ExternalLogger.w(pContext, "JourneyValidationUtils", rejectMessage);
            journeyError = new VGDJourneyError(VGDJourneyErrorReason.GPSInaccurate, rejectMessage);
            accuracyThreshold = minimumAccuracyPercent;

            if (SystemUtils.isUsingDebugKey(pContext))
                ThreadSafeToast.toast(pContext, "Debug mode: " + rejectMessage, Toast.LENGTH_LONG);
        } else {
            // On a pass, both values are zeroed so that a row stored only for a grouping failure
            // carries no accuracy figures.
            accuracyPercentage = 0;
            accuracyThreshold = 0;
        }

        // Checked after accuracy, so a grouping failure always replaces an accuracy failure as the
        // returned error.
        if (!metMinimumGrouping) {
            String rejectMessage = String.format("Journey %1$s is invalid as it has not reached the minimum grouping of %2$s pulses with %3$sm accuracy", pJourney.getJourneyId(), minimumGrouping, minimumAccuracy);
            ExternalLogger.w(pContext, "JourneyValidationUtils", rejectMessage);

            // A grouping failure replaces any accuracy failure and its reported values
            accuracyPercentage = groupingCount;
            // groupingCount here is the length of the run ending at the last pulse, not the
            // longest run seen.
            accuracyThreshold = minimumGrouping;
            journeyError = new VGDJourneyError(VGDJourneyErrorReason.GeneralError, rejectMessage);

            if (SystemUtils.isUsingDebugKey(pContext))
                ThreadSafeToast.toast(pContext, "Debug mode: " + rejectMessage, Toast.LENGTH_LONG);
        }

        MetricDataObject endPoint = pulses.get(pulses.size() - 1);
        MetricDataObject startPoint = pulses.get(0);
        String userToken = (UserUtils.isOAuth2Enable(pContext)) ? "" : UserUtils.getActiveUserToken(pContext);

        // Rows are stored for either failure; start and end points and their time zones are taken
        // from the first and last pulse, as in validateJourney.
        if ((journeyError != null) && pStoreInvalidJourneys) {
            android.location.Location endLocation = MetricsUtils.parseLocation(endPoint);
            android.location.Location startLocation = MetricsUtils.parseLocation(startPoint);
            logInvalidJourney(pContext, userToken, endLocation.getLatitude(), endLocation.getLongitude(), journeyError.getError().getValue(), ConversionUtils.EpochToLocalTime(startPoint.getMetricDateTime(), startPoint.getMetricTimeZone()), ConversionUtils.EpochToLocalTime(endPoint.getMetricDateTime(), endPoint.getMetricTimeZone()), pJourney.getJourneyId(), startLocation.getLatitude(), startLocation.getLongitude(), 0, 0, accuracyPercentage, accuracyThreshold);
        }

        return journeyError;
    }
}
