/*
 * Loads one journey's data from the app's content providers into a VGDJourney. On an instance,
 * getJourney records which parts to load and restarts one cursor loader per part. onCreateLoader
 * builds each query from the loader id and the stored journeyId. onLoadFinished copies each cursor
 * into the shared journey object and sets that part's loaded flag, and notifyIfComplete calls the
 * listener once every requested part has arrived. The static getJourney instead does a separate
 * blocking read of the journey row, phone-call counts and metrics, using the caller's Context.
 */
package com.talvaria.android.vanguard.dal;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.rallevio.risk.telematics.vanguard.sdk.VGDJourney;
import com.talvaria.android.vanguard.dataobjects.EventDataObject;
import com.talvaria.android.vanguard.dataobjects.MetricDataObject;
import com.talvaria.android.vanguard.journeys.JourneyUtils;
import com.talvaria.android.vanguard.metrics.MetricsUtils;
import com.talvaria.android.vanguard.sqlite.ContentProviderVanguard;
import com.talvaria.android.vanguard.sqlite.ProviderBadges;
import com.talvaria.android.vanguard.sqlite.ProviderJourneys;
import com.talvaria.android.vanguard.sqlite.ProviderMetrics;
import com.talvaria.android.vanguard.sqlite.TableHelperEvents;
import com.talvaria.android.vanguard.sqlite.TableHelperJourneys;
import com.talvaria.android.vanguard.users.UserUtils;
import com.talvaria.android.wunelliutilities.ExternalLogger;

import java.util.ArrayList;
import java.util.TimeZone;

/**
 * Acts as its own loader callback, so one instance handles all five loader ids: 1 metrics, 2
 * events, 3 average speed, 4 journey row, 5 badges.
 */
public class DalJourney implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Receives the journey being built once all requested parts have loaded; the same object is
     * passed each time until the next getJourney call replaces it.
     */
    public interface IDalJourneyListener {
        void onJourneyReceived(VGDJourney journey);
    }
    private final IDalJourneyListener listener;
    private final FragmentActivity activity;

    /**
     * Set by getJourney and read by onCreateLoader, so it must be set before any loader is
     * restarted.
     */
    private long journeyId;
    /**
     * Replaced with a fresh instance on each getJourney call; onLoadFinished fills it piece by
     * piece.
     */
    private VGDJourney journey;

    public DalJourney(FragmentActivity activity, IDalJourneyListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * The requested flags come from the getJourney arguments. The loaded flags are cleared there
     * and set by onLoadFinished, and they stay true until the next getJourney call, so any later
     * callback re-runs the check and notifies again.
     */
    private boolean metricsRequested = false;
    private boolean eventsRequested = false;
    private boolean speedRequested = false;
    private boolean journeyRequested = false;
    private boolean badgesRequested = false;
    private boolean metricsLoaded = false;
    private boolean eventsLoaded = false;
    private boolean speedLoaded = false;
    private boolean journeyLoaded = false;
    private boolean badgesLoaded = false;

    /**
     * A part counts as done if it was not requested or has loaded. For example, with events and
     * journey requested, after only events load journeyNotified is false and nothing is sent; once
     * the journey row loads too, all five values are true and the listener fires. The listener is
     * skipped if activity or listener is null.
     */
    private void notifyIfComplete(){
        synchronized (this) {
            boolean eventsNotified = !(eventsRequested && !eventsLoaded);
            boolean speedNotified = !(speedRequested && !speedLoaded);
            boolean journeyNotified = !(journeyRequested && !journeyLoaded);
            boolean badgesNotified = !(badgesRequested && !badgesLoaded);
            boolean metricsNotified = !(metricsRequested && !metricsLoaded);
            boolean finalNotify = eventsNotified &&
                    speedNotified &&
                    journeyNotified &&
                    metricsNotified &&
                    badgesNotified;
            if (finalNotify) {
                if (listener != null && activity != null) {
                    listener.onJourneyReceived(journey);
                }
            }
        }
    }

    /**
     * Starts an asynchronous load of the chosen parts for journeyId. If every flag is false, no
     * loader starts and this method never leads to a notification.
     */
    public void getJourney(long journeyId,
                           boolean events,
                           boolean speed,
                           boolean journeyDetails,
                           boolean badges,
                           boolean metrics
    ) {
        this.journeyId = journeyId;
        this.metricsRequested = metrics;
        this.eventsRequested = events;
        this.speedRequested = speed;
        this.journeyRequested = journeyDetails;
        this.badgesRequested = badges;

        // Cleared so that flags from an earlier call do not count toward this one.
        metricsLoaded = false;
        eventsLoaded = false;
        speedLoaded = false;
        journeyLoaded = false;
        badgesLoaded = false;

        this.journey = new VGDJourney();

        if (this.eventsRequested) {
            // restartLoader discards any existing loader with the same id and creates a new one
            // through onCreateLoader, so the query picks up the new journeyId.
            LoaderManager.getInstance(activity).restartLoader(2, null, this);
        }
        if (this.speedRequested) {
            LoaderManager.getInstance(activity).restartLoader(3, null, this);
        }
        if (this.journeyRequested) {
            LoaderManager.getInstance(activity).restartLoader(4, null, this);
        }
        if (this.badgesRequested) {
            LoaderManager.getInstance(activity).restartLoader(5, null, this);
        }

        if (this.metricsRequested) {
            LoaderManager.getInstance(activity).restartLoader(1, null, this);
        }
    }

    /**
     * Builds the query for a loader id; each case reads this.journeyId, and an id outside 1 to 5
     * throws IllegalArgumentException.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String selection;
        String[] selectionArgs;
        String sortOrder;
        Loader<Cursor> loader;
        switch (id) {
            case 1:
                // The journey id is passed as a bound argument for the "c=? " placeholder, and
                // rows come back ordered by column a.
                selectionArgs = new String[]{String.valueOf(this.journeyId)};
                selection = "c=? ";

                sortOrder = "a ASC";
                loader = new CursorLoader(activity,
                        ProviderMetrics.getMetricsQueryAll(activity),
                        null,
                        selection,
                        selectionArgs,
                        sortOrder);
                break;
            case 2:
                sortOrder = null;
                // The id is a long, so only digits are appended; for example, journeyId 42 gives
                // "a=42".
                selection = "a=" + this.journeyId;
                loader = new CursorLoader(activity,
                        ContentProviderVanguard.CONTENT_URI_EVENTS,
                        TableHelperEvents.AVAILABLE_COLUMNS,
                        selection,
                        null,
                        sortOrder
                );
                break;
            case 3:
                // The id travels in the URI path instead of a selection, for example the speed
                // base URI plus "/42"; projection, selection and sort order are left to the
                // provider.
                Uri uri = Uri.parse(ProviderMetrics.getGetAvgSpeed(activity) + "/" + this.journeyId);
                loader = new CursorLoader(activity,
                        uri,
                        null,
                        null,
                        null,
                        null );
                break;
            case 4:
                // projection of the journey columns read in onLoadFinished
                selectionArgs = new String[]{
                        "a",
                        "b",
                        "c",
                        "d",
                        "e",
                        "f",
                        "g",
                        "h",
                        "i",
                        "t",
                        "z"
                };
                // Here selection holds the URI string for the journey with this id, not a where
                // clause.
                selection = ProviderJourneys.getJourneyGetById(activity) + "/" + this.journeyId;
                loader = new CursorLoader(activity,
                        Uri.parse(selection),
                        selectionArgs,
                        null,
                        null,
                        null);
                break;
            case 5:
                // Badges for the journey are addressed by path the same way; onLoadFinished only
                // counts the rows.
                selection = ProviderBadges.getBadgeGetByJourneyId(activity) + "/" + journeyId;
                loader = new CursorLoader(activity,
                        Uri.parse(selection),
                        null,
                        null,
                        null,
                        null);
                break;
            default:
                throw new IllegalArgumentException("Missing id");
        }
        return loader;
    }

    /**
     * Copies the finished cursor into the shared journey, marks that part loaded, then re-checks
     * completion. The cursor stays managed by its loader, so it is read here but not closed.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // With a null activity, no data is copied and no flag is set, and notifyIfComplete will
        // not call the listener either.
        if (activity != null) {
            switch (loader.getId()) {
                case 1:
                    //metrics
                    if (cursor != null && cursor.moveToFirst()) {
                        ArrayList<MetricDataObject> metricArray = new ArrayList<>(0);
                        while (!cursor.isAfterLast()) {
                            // Column d maps to the name, e to the value, a to the time and g to
                            // the time zone ID; TimeZone.getTimeZone returns GMT for an ID it does
                            // not recognise.
                            MetricDataObject metric = new MetricDataObject(
                                    cursor.getString(cursor.getColumnIndex("d")),
                                    cursor.getString(cursor.getColumnIndex("e")),
                                    cursor.getLong(cursor.getColumnIndex("a")),
                                    TimeZone.getTimeZone(cursor.getString(cursor.getColumnIndex("g"))));
                            metricArray.add(metric);
                            cursor.moveToNext();
                        }
                        this.journey.setMetrics(metricArray);
                    }
                    metricsLoaded = true;
                    break;
                case 2:
                    final ArrayList<EventDataObject> events = new ArrayList<>(0);
                    // Unlike the other cases, an empty result still sets an empty events list on
                    // the journey.
                    if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {
                            int columnIndex = cursor.getColumnIndex("e");
                            long time = cursor.getLong(columnIndex);
                            columnIndex = cursor.getColumnIndex("c");
                            double lat = cursor.getDouble(columnIndex);
                            columnIndex = cursor.getColumnIndex("d");
                            double lng = cursor.getDouble(columnIndex);
                            columnIndex = cursor.getColumnIndex("g");
                            double limit = cursor.getDouble(columnIndex);
                            columnIndex = cursor.getColumnIndex("h");
                            double actual = cursor.getDouble(columnIndex);
                            columnIndex = cursor.getColumnIndex("b");
                            int type = cursor.getInt(columnIndex);
                            events.add(new EventDataObject(time, lat, lng, limit, actual, type));
                            cursor.moveToNext();
                        }

                    }
                    this.journey.setEvents(events);
                    eventsLoaded = true;
                    break;
                case 3:
                    //speed
                    if (cursor != null && cursor.moveToFirst()) {
                        // Only the first column of the first row is read, as the average speed.
                        this.journey.setSpeed(cursor.getFloat(0));
                    }
                    speedLoaded = true;
                    break;
                case 4:
                    //journey
                    if (cursor != null && cursor.moveToFirst()) {
                        this.journey.setJourneyId(cursor.getLong(cursor.getColumnIndex("a")));
                        this.journey.setStartLocality(cursor.getString(cursor.getColumnIndex("d")));
                        this.journey.setEndLocality(cursor.getString(cursor.getColumnIndex("g")));
                        this.journey.setStartTime(cursor.getLong(cursor.getColumnIndex("b")));
                        this.journey.setStartTimeZone(cursor.getString(cursor.getColumnIndex("c")));
                        this.journey.setEndTime(cursor.getLong(cursor.getColumnIndex("e")));
                        this.journey.setEndTimeZone(cursor.getString(cursor.getColumnIndex("f")));
                        this.journey.setJourneyTime(cursor.getLong(cursor.getColumnIndex("h")));
                        this.journey.setJourneyDistance(cursor.getDouble(cursor.getColumnIndex("i")));
                        this.journey.setPolyline(cursor.getString(cursor.getColumnIndex("t")));
                        // Must run after setPolyline, since it converts the polyline just stored
                        // into route points.
                        this.journey.setRoutePoints(JourneyUtils.convertPolylineToRoutePoints(this.journey.getPolyline()));
                        this.journey.setJourneyRole(cursor.getInt(cursor.getColumnIndex("z")));
                        // Uses the journey id read from the cursor above, not the journeyId field.
                        this.journey.setSubScores(JourneyUtils.getSubScores(activity, this.journey.getJourneyId()));
                    }
                    journeyLoaded = true;
                    break;
                case 5:
                    //badges
                    if(cursor != null) {
                        // The badge count is the number of rows returned; no row content is read.
                        this.journey.setBadgeCount(cursor.getCount());
                    }
                    badgesLoaded = true;
                    break;
            }
        }
        //any change will check if completing any event is done
        //if so we will notify
        //if not we will not notify
        notifyIfComplete();
    }

    /**
     * No cursor reference is kept outside onLoadFinished, so nothing needs releasing here.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Reads a journey synchronously on the calling thread: first the journey row, then the phone
     * activity row, then all metrics for the id. An exception from either query is logged and
     * rethrown after the cursor is closed. If the journey row is missing, only the id, the phone
     * counts and the metrics are set.
     */
    public static VGDJourney getJourney(Context context, long id) {
        VGDJourney journey = new VGDJourney();
        Cursor c = null;
        int phoneCallsReceived;
        int phoneCallsMade;
        // Set from the argument so the id is present even when no row is found.
        journey.setJourneyId(id);
        try {
            c = context.getContentResolver().query(
                    Uri.parse(ProviderJourneys.getJourneyGetById(context) + "/" + id),
                    TableHelperJourneys.AVAILABLE_COLUMNS,
                    null,
                    null,
                    null
            );
            if (c != null && c.moveToFirst()) {
                journey.setStartTime(
                        c.getLong(c.getColumnIndex("b"))
                );
                journey.setStartTimeZone(
                        c.getString(c.getColumnIndex("c"))
                );
                journey.setStartLocality(
                        c.getString(c.getColumnIndex("d"))
                );
                journey.setEndTime(
                        c.getLong(c.getColumnIndex("e"))
                );
                journey.setEndTimeZone(
                        c.getString(c.getColumnIndex("f"))
                );
                journey.setEndLocality(
                        c.getString(c.getColumnIndex("g"))
                );
                journey.setJourneyTime(
                        c.getLong(c.getColumnIndex("h"))
                );
                journey.setJourneyDistance(
                        c.getDouble(c.getColumnIndex("i"))
                );
                journey.setJourneyStatus(
                        c.getInt(c.getColumnIndex("j"))
                );
                journey.setJourneyViewed(
                        c.getInt(c.getColumnIndex("k")) == 1
                );
                journey.setAttemptTime(
                        c.getLong(c.getColumnIndex("l"))
                );
                journey.setRecordStartType(
                        c.getInt(c.getColumnIndex("ab"))
                );
                journey.setRecordStopType(
                        c.getInt(c.getColumnIndex("ac"))
                );
                // Read again so the value can be checked below; the setRecordStopType call just
                // above is overwritten by whichever branch runs.
                int stopType = c.getInt(c.getColumnIndex("ac"));
                journey.setJourneyRole(c.getInt(c.getColumnIndex("z")));
                journey.setJourneyRoleSynced(c.getInt(c.getColumnIndex("aa")) == 1);
                // a missing stop type is stored as 3
                if (stopType == 0) {
                    journey.setRecordStopType(3);
                } else {
                    journey.setRecordStopType(stopType);
                }
            }
        } catch (Exception e) {
            ExternalLogger.ex(context, "getJourney", e);
            throw e;
        } finally {
            if (c != null) {
                c.close();
            }
        }

        //phone calls
        String[] columns = new String[]{
                "b",
                "c"
        };
        // Reuses the same cursor variable; the first cursor was already closed in the finally
        // block above.
        String where = "a = " + id;
        try {
            c = context.getContentResolver().query(
                    ContentProviderVanguard.CONTENT_URI_PHONE_ACTIVITY,
                    columns,
                    where,
                    null,
                    null
            );
            if (c != null && c.moveToFirst()) {
                phoneCallsMade = c.getInt(c.getColumnIndex("c"));
                phoneCallsReceived = c.getInt(c.getColumnIndex("b"));
            } else {
                // Zero is used for both counts when the journey has no phone activity row.
                phoneCallsReceived = 0;
                phoneCallsMade = 0;
            }
        } catch (Exception e) {
            ExternalLogger.ex(context, "getJourney", e);
            throw e;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        journey.setPhoneCallsReceived(phoneCallsReceived);
        journey.setPhoneCallsMade(phoneCallsMade);

        // Metrics are loaded through MetricsUtils for the active user rather than by a direct
        // query here.
        MetricsUtils M = new MetricsUtils(context, UserUtils.getActiveUserId(context));
        ArrayList<MetricDataObject> M2 = M.getAllMetricDataForJourney(id);
        journey.setMetrics(M2);
        return journey;
    }
}
