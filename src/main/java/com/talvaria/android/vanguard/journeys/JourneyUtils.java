/*
 * Static helpers for the journey records kept behind the app's content providers, plus conversions
 * of journey data for maps and event lists. Writes go through URIs from ProviderJourneys,
 * ProviderMetrics and ProviderSubScores with the journey id appended as a path segment, and the
 * aggregate reads filter on the active user's id from UserUtils. A journey row is created by
 * createNewJourney and changed over its life by the update methods. Its pulses can be folded into
 * an encoded polyline by minimisePulsesToPolyline before they are deleted. The query helpers log
 * and rethrow any exception and close their cursor in a finally block.
 */
package com.talvaria.android.vanguard.journeys;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.rallevio.risk.telematics.vanguard.sdk.enums.VGDJourneyStartType;
import com.rallevio.risk.telematics.vanguard.sdk.enums.VGDJourneyStopType;
import com.talvaria.android.vanguard.R;
import com.talvaria.android.vanguard.dal.DalJourney;
import com.talvaria.android.vanguard.dataobjects.EventDataObject;
import com.talvaria.android.vanguard.metrics.MetricsUtils;
import com.talvaria.android.vanguard.permissions.PermissionsManager;
import com.talvaria.android.vanguard.sqlite.ProviderJourneys;
import com.talvaria.android.vanguard.sqlite.ProviderMetrics;
import com.talvaria.android.vanguard.sqlite.ProviderSubScores;
import com.talvaria.android.vanguard.sqlite.TableHelperSubScores;
import com.talvaria.android.vanguard.users.UserUtils;
import com.talvaria.android.vanguard.webservicepojo.SubScoreKeyValuePair;
import com.talvaria.android.wunelliui.maps.WRoutePoint;
import com.talvaria.android.wunelliui.uipojo.SimpleEventObject;
import com.talvaria.android.wunelliutilities.Calendar;
import com.talvaria.android.wunelliutilities.ConversionUtils;
import com.talvaria.android.wunelliutilities.ExternalLogger;

import java.io.File;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class JourneyUtils {

    /**
     * Each score type carries a fixed integer code read through getValue; the codes run from 1 to
     * 15 in declaration order.
     */
    public enum eScoreType {
        SPEED(1),
        SMOOTHNESS(2),
        NIGHTTIMEDRIVING(3),
        PEAKTIMEDRIVING(4),
        CONFIDENCE(5),
        CALLSTATE(6),
        RECKLESSEVENTS(7),
        FAMILIARJOURNEY(8),
        MOTORWAYDRIVING(9),
        CONGESTION(10),
        JOURNEYSCORE(11),
        DECELERATION(12),
        POINTS_GAINED(13),
        ACCELERATION(14),
        CORNERING(15);

        private final int value;
        eScoreType(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }

    /**
     * Role codes are stored in the journey's column z by createNewJourney and
     * updateJourneyUserRole; the negative codes sit at or below UNKNOWN and the rest step by 5.
     */
    public enum eUserRole {
        EXCEEDED_TIME_THRESHOLD(-3),
        POST_DNA_MODE(-2),
        UNKNOWN(-1),
        DRIVER_VERIFIED(5),
        DRIVER_ASSUMED(10),
        PASSENGER(15),
        DRIVER_OTHERVEHICLE(20),
        PASSENGER_OTHERCAR(25),
        BUS(30),
        TAXI(35),
        TRAIN(40),
        FERRY(45),
        BIKE(50),
        OTHER(55);

        private final int value;
        eUserRole(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }

    /**
     * Keeps only events whose type equals nType exactly, copying time, position, limit, actual
     * value and type into a new SimpleEventObject in input order. Empty input or no match gives an
     * empty list.
     */
    public static ArrayList<SimpleEventObject> convertEDO2SEOType(ArrayList<EventDataObject> arrayListEDOInput, int nType) {
        ArrayList<SimpleEventObject> arrayListSimpleEventObjectOutput = new ArrayList<>(0);

        // Keep only the events of the requested type
        for (EventDataObject eventDataObject : arrayListEDOInput) {
            if (eventDataObject.getEventType() == nType) {
                arrayListSimpleEventObjectOutput.add(new SimpleEventObject(
                    eventDataObject.getEventTime(),
                    eventDataObject.getLat(),
                    eventDataObject.getLng(),
                    eventDataObject.getEventLimit(),
                    eventDataObject.getEventActual(),
                    eventDataObject.getEventType()
                ));
            }
        }

        // Return the result
        return arrayListSimpleEventObjectOutput;
    }

    /**
     * Decodes an encoded polyline into route points in path order, each given the id -1L; a null
     * polyline yields an empty list rather than an exception.
     */
    public static ArrayList<WRoutePoint> convertPolylineToRoutePoints(String encodedPolyline) {
        // Create an empty array list
        ArrayList<WRoutePoint> arrayListReturn = new ArrayList<>(0);

        // If the polyline is null
        if (encodedPolyline == null) {
            return arrayListReturn;
        }

        // Decode the polyline
        List<LatLng> latLngList = PolyUtil.decode(encodedPolyline);

        // Convert to Points
        for (LatLng currentLatLng : latLngList) {
            arrayListReturn.add(
                    new WRoutePoint(
                            -1L,
                            currentLatLng.latitude,
                            currentLatLng.longitude
                    )
            );
        }

        // Return
        return arrayListReturn;
    }

    /**
     * journeyId doubles as the start time: it is stored in column b, which AsyncTaskUpdateJourney
     * later fills with parsed start epoch milliseconds, and it is formatted as an epoch to find
     * the local offset.
     */
    public static void createNewJourney(Context context, long journeyId, VGDJourneyStartType journeyStartType, eUserRole userRole) {
        // Save to content provider
        ContentValues contentValues = new ContentValues();
        contentValues.put("a", journeyId);
        contentValues.put("b", journeyId);

        // Time Zone
        String sLocalTimeGMT = ConversionUtils.EpochToLocalTime(journeyId, TimeZone.getDefault());
        // Takes the last five characters of the formatted local time as the offset and inserts a
        // colon. For a string ending +0100, the parts +01 and 00 become +01:00, stored as
        // GMT+01:00, the same form AsyncTaskUpdateJourney writes to column c.
        String sTimeZoneAppend = sLocalTimeGMT.substring(sLocalTimeGMT.length() - 5);
        sTimeZoneAppend = sTimeZoneAppend.substring(0, 3) + ":" + sTimeZoneAppend.substring(3);

        contentValues.put("c", "GMT" + sTimeZoneAppend);
        // A new row starts with j at 1 and stop type MANUAL in ac; updateJourneyStatus and
        // updateJourneyStop replace these later.
        contentValues.put("j", 1);
        contentValues.put("k", 0);
        contentValues.put("ab", journeyStartType.getValue());
        contentValues.put("ac", VGDJourneyStopType.MANUAL.getValue());
        contentValues.put("q", 0);
        contentValues.put("z", userRole.getValue());

        context.getContentResolver().insert(
                ProviderJourneys.getJourneyInsertNew(context),
                contentValues
        );
    }

    public static void deleteJourney(Context context, long journeyId) {
        // A null context or the id -1 makes this a no-op. Otherwise the journey row is deleted
        // first and then its pulses.
        if (context == null || journeyId == -1) {
            return;
        }
        context.getContentResolver().delete(
            Uri.parse(ProviderJourneys.getJourneyGetById(context) + "/" + journeyId),
            null,
            null
        );

        context.getContentResolver().delete(
                Uri.parse(ProviderMetrics.getGetPulsesForJourney(context) + "/" + journeyId),
                null,
                null
        );
    }

    /**
     * Uses the same guards as deleteJourney, but only the pulses are removed and the journey row
     * stays.
     */
    public static void deletePulses(Context context, long journeyId) {
        if (context == null || journeyId == -1) {
            return;
        }

        context.getContentResolver().delete(
                Uri.parse(ProviderMetrics.getGetPulsesForJourney(context) + "/" + journeyId),
                null,
                null
        );
    }

    public static List<Long> getJourneyIdsForActiveUser(Context context) {
        // Create an empty array list
        List<Long> arrayListResult = new ArrayList<>(0);

        // Query
        String[] projection = {
            "a"
        };
        // Matches rows whose column s equals the active user's id and reads only column a, the
        // journey id, giving one id per row.
        String selection = "s = " + UserUtils.getActiveUserId(context);
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    ProviderJourneys.getJourneyBase(context),
                    projection,
                    selection,
                    null,
                    null
            );

            // Loop and gather journey ids
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    arrayListResult.add(
                            cursor.getLong(cursor.getColumnIndex("a"))
                    );
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            ExternalLogger.ex(context, "getJourneyIdsForActiveUser", e);
            // Failures are logged and rethrown, so callers still see the exception; the finally
            // block closes the cursor on both paths.
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Return
        return arrayListResult;
    }

    /**
     * Returns a read-only List view over R.array.subscore_types_array that boxes each value on
     * get. Because it extends AbstractList, add and set throw UnsupportedOperationException.
     * AsyncTaskUpdateJourney sends this list as the subscore types in its request.
     */
    public static List<Integer> getRequiredSubScoreTypes(Context context) {
        final int[] subScoreTypes = context.getResources().getIntArray(R.array.subscore_types_array);
        return new AbstractList<Integer>() {
            @Override public Integer get(int i) { return subScoreTypes[i]; }
            @Override public int size() { return subScoreTypes.length; }
        };
    }

    /**
     * Reads subscores by column c, the phone journey id that AsyncTaskUpdateJourney writes
     * alongside key a and value b, and returns them in cursor order; a journey with none gives an
     * empty list.
     */
    public static ArrayList<SubScoreKeyValuePair> getSubScores(Context context, long journeyId) {
        // Create an empty array list
        ArrayList<SubScoreKeyValuePair> arrayListResult = new ArrayList<>(0);

        // Query
        String selection = "c = " + journeyId;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    ProviderSubScores.getUriGetSubScores(context),
                    TableHelperSubScores.AVAILABLE_COLUMNS,
                    selection,
                    null,
                    null
            );

            // Loop and gather subscores
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    // Store a subscore
                    SubScoreKeyValuePair subScoreKeyValuePair = new SubScoreKeyValuePair();
                    subScoreKeyValuePair.setKey(cursor.getInt(cursor.getColumnIndex("a")));
                    subScoreKeyValuePair.setValue(cursor.getDouble(cursor.getColumnIndex("b")));
                    arrayListResult.add(subScoreKeyValuePair);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            ExternalLogger.ex(context, "getSubScores", e);
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Return
        return arrayListResult;
    }

    /**
     * Returns column s of the first row matching the journey id, or -1 when no row matches or the
     * cursor is null.
     */
    public static int getUserIdForJourney(Context context, long journeyId) {
        String[] projection = {
            "s"
        };
        String selection = "a = " + journeyId;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    ProviderJourneys.getJourneyBase(context),
                    projection,
                    selection,
                    null,
                    null
            );

            // Read the owning user id
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndex("s"));
            }
        } catch (Exception e) {
            ExternalLogger.ex(context, "getUserIdForJourney", e);
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Fail
        return -1;
    }

    /**
     * Sums column i, where total distance is stored, over the active user's journeys whose j is 6,
     * the value AsyncTaskUpdateJourney writes for server statuses 1 and -40. The aggregate comes
     * back as a single row read at index 0, and 0.0 is returned only when there is no cursor or no
     * row.
     */
    public static double getValidatedDistance(Context context) {
        // Query
        String[] projection = { "SUM(i)" };
        String selection = "j = 6 and s = " + UserUtils.getActiveUserId(context);
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    ProviderJourneys.getJourneyBase(context),
                    projection,
                    selection,
                    null,
                    "a ASC"
            );

            // Read the summed distance
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getDouble(0);
            }
        } catch (Exception e) {
            ExternalLogger.ex(context, "getValidatedDistance", e);
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Fail
        return 0.0;
    }

    /**
     * Counts the same rows as getValidatedDistance using the cursor's row count and fetches only
     * _id; a null cursor gives 0.
     */
    public static int getValidatedJourneysCount(Context context) {
        // Query
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(
                    ProviderJourneys.getJourneyBase(context),
                    new String[]{ "_id" },
                    "j = 6 and s = " + UserUtils.getActiveUserId(context),
                    null,
                    "a ASC"
            );

            // Count the journeys
            if (cursor != null) {
                return cursor.getCount();
            }
        } catch (Exception e) {
            ExternalLogger.ex(context, "getValidatedJourneysCount", e);
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Fail
        return 0;
    }

    /**
     * Uses the same filter as getValidatedDistance but sums column h, which AsyncTaskUpdateJourney
     * fills with the server's total duration.
     */
    public static double getValidatedTimeDriven(Context context) {
        // Query
        String[] projection = { "SUM(h)" };
        String selection = "j = 6 and s = " + UserUtils.getActiveUserId(context);
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    ProviderJourneys.getJourneyBase(context),
                    projection,
                    selection,
                    null,
                    "a ASC"
            );

            // Read the summed duration
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getDouble(0);
            }
        } catch (Exception e) {
            ExternalLogger.ex(context, "getValidatedTimeDriven", e);
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Fail
        return 0.0;
    }

    /**
     * Without the permissions checked by PermissionsManager, this logs an error and reports false
     * without touching storage.
     */
    public static boolean isLocationReplayRunning(Context context) {
        if (!PermissionsManager.check(context)) {
            ExternalLogger.e(context, "JourneyUtils", "Permissions error.");
            return false;
        }
        // Replay counts as running while a .run marker file exists under LocationReplay in the
        // app's external files directory; only its existence is checked.
        File filTemp = new File(
                context.getExternalFilesDir(
                        null) +
                        "/LocationReplay/.run"
        );
        return filTemp.exists();
    }

    /**
     * AsyncTaskUpdateJourney calls this when the server sends no polyline. The GPS locations are
     * read from the journey's metrics first, then encoded and stored in column t, and only then
     * are the pulses deleted. Deleting the pulses first would leave nothing to encode.
     */
    public static void minimisePulsesToPolyline(Context context, long phoneJourneyId) {
        // Create a list of lat lng
        List<LatLng> latLngList = new ArrayList<>(0);

        // Create list of lat lngs from the journey's GPS locations
        for (Location currentLocation : MetricsUtils.getGPSLocations(DalJourney.getJourney(context, phoneJourneyId).getMetrics())) {
            latLngList.add(new LatLng(
                    currentLocation.getLatitude(),
                    currentLocation.getLongitude()
            ));
        }

        // Encode the new polyline
        ContentValues contentValues = new ContentValues();
        contentValues.put("t", PolyUtil.encode(latLngList));
        context.getContentResolver().update(
                Uri.parse(ProviderJourneys.getJourneyGetById(context) + "/" + phoneJourneyId),
                contentValues,
                null,
                null
        );

        // Delete the pulses to save space
        deletePulses(context, phoneJourneyId);
    }

    /**
     * Stamps column l with the current time from Calendar.INSTANCE.
     */
    public static void updateJourneyAttemptTime(Context context, long journeyId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("l", Calendar.INSTANCE.currentTime());
        context.getContentResolver().update(
                Uri.parse(ProviderJourneys.getJourneyGetById(context) + "/" + journeyId),
                contentValues,
                null,
                null
        );
    }

    /**
     * Logs the id and new status, then overwrites only column j for that row;
     * AsyncTaskUpdateJourney also sets this column when the server answers.
     */
    public static void updateJourneyStatus(Context context, int status, long journeyId) {
        ExternalLogger.i(context, "Changing status. journeyId:" + journeyId + " status:" + status);
        ContentValues contentValues = new ContentValues();
        contentValues.put("j", status);
        context.getContentResolver().update(
                Uri.parse(ProviderJourneys.getJourneyGetById(context) + "/" + journeyId),
                contentValues,
                null,
                null
        );
    }

    /**
     * Writes the current time to e and the offset to f using the same five-character to GMT+hh:mm
     * conversion as createNewJourney. The stop type replaces the MANUAL value set at creation, and
     * i takes the total distance.
     */
    public static void updateJourneyStop(Context context, long journeyId, VGDJourneyStopType stopType, double dbTotalDistance) {
        // Update the journey
        ContentValues contentValues = new ContentValues();
        contentValues.put("e", Calendar.INSTANCE.currentTime());

        // Time Zone
        String sLocalTimeGMT = ConversionUtils.EpochToLocalTime(Calendar.INSTANCE.currentTime(), TimeZone.getDefault());
        String sTimeZoneAppend = sLocalTimeGMT.substring(sLocalTimeGMT.length() - 5);
        sTimeZoneAppend = sTimeZoneAppend.substring(0, 3) + ":" + sTimeZoneAppend.substring(3);
        contentValues.put("f", "GMT" + sTimeZoneAppend);

        contentValues.put("ac", stopType.getValue());
        contentValues.put("i", dbTotalDistance);
        context.getContentResolver().update(
                Uri.parse(ProviderJourneys.getJourneyGetById(context) + "/" + journeyId),
                contentValues,
                null,
                null
        );
    }

    /**
     * Writes the role code to z and stores the boolean as 1 or 0 in column aa.
     */
    public static void updateJourneyUserRole(Context context, int nInRole, long journeyId, boolean sendToS3) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("z", nInRole);
        contentValues.put("aa", sendToS3 ? 1 : 0);
        context.getContentResolver().update(
                Uri.parse(ProviderJourneys.getJourneyGetById(context) + "/" + journeyId),
                contentValues,
                null,
                null
        );
    }
}
