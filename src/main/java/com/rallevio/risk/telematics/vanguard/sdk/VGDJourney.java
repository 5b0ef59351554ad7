package com.rallevio.risk.telematics.vanguard.sdk;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.rallevio.risk.telematics.vanguard.sdk.errors.VGDJourneyError;
import com.talvaria.android.vanguard.dataobjects.EventDataObject;
import com.talvaria.android.vanguard.dataobjects.MetricDataObject;
import com.talvaria.android.vanguard.journeys.JourneyValidationUtils;
import com.talvaria.android.vanguard.journeys.ServiceRecordJourney;
import com.talvaria.android.vanguard.metrics.LNTMetricType;
import com.talvaria.android.vanguard.metrics.MetricsUtils;
import com.talvaria.android.vanguard.users.UserUtils;
import com.talvaria.android.vanguard.webservicepojo.SubScoreKeyValuePair;
import com.talvaria.android.wunelliui.maps.WRoutePoint;
import com.talvaria.android.wunelliutilities.ExternalLogger;

import java.util.ArrayList;

/**
 * Represents a journey in the VanGuard system. Includes all journey fields.
 *
 */
public class VGDJourney implements Parcelable {

	private long journeyId;
	private long startTime;
	private String startTimeZone;
	private String startLocality;
	private long endTime;
	private String endTimeZone;
	private String endLocality;
	private double journeyDuration;
	private double journeyDistance;
	private int journeyStatus;		
	private boolean journeyViewed;
	private long attemptTime;
	/**
	 * Starts true, so a journey built with the default constructor counts as driver-validated
	 * until told otherwise.
	 */
	private boolean driverValidated = true;
	private int serverInvalidJourneyReasonCode;
	
	private ArrayList<com.talvaria.android.wunelliui.maps.WRoutePoint> routePoints;
	private ArrayList<EventDataObject> events;
	private ArrayList<MetricDataObject> metrics;
	private ArrayList<SubScoreKeyValuePair> subScores;
	
	private String polyline;
	
	private float speed;
	
	// Journey extra information lookups.
	private int badgeCount;
	
	private int phoneCallsReceived;
	private int phoneCallsMade;
	
	private int recordStartType;
	private int recordStopType;
	
	private int journeyRole;
	private boolean journeyRoleSynced;

	/**
	 * Creates an empty journey; the driver is marked as validated by default.
	 */
	public VGDJourney() {
	}


	/**
	 * Gets the attempt time.
	 * @return A long representing the attempt time.
	 */
	public long getAttemptTime() {
		return attemptTime;
	}


	/**
	 * Gets the number of badges.
	 *
	 * @return A integer representing the number of badges.
	 */
	public int getBadgeCount() {
		return badgeCount;
	}


	/**
	 * Gets if the driver is validated.
	 * @return A bool representing if the driver is validated.
	 */
	public boolean getDriverValidated() {
		return driverValidated;
	}


	/**
	 * Gets the end locality name (address) of the journey.
	 * @return A string representing the end locality name (address) fo the journey.
	 */
	public String getEndLocality() {
		return endLocality;
	}


	/**
	 * Gets the end time of the journey.
	 * @return The end time of the journey.
	 */
	public long getEndTime() {
		return endTime;
	}


	/**
	 * Gets the end timezone of the journey.
	 * @return The end timezone of the journey.
	 */
	public String getEndTimeZone() {
		return endTimeZone;
	}


	/**
	 * Gets all the events in the journey.
	 * @return A ArrayList of EventDataObject representing the events in the journey.
	 */
	public ArrayList<EventDataObject> getEvents() {
		return events;
	}


	/**
	 * Get the distance of the journey.
	 * @return A double representing the distance of the journey.
	 */
	public double getJourneyDistance() {
		return journeyDistance;
	}


	/**
	 * The total time of the journey, stored for convenience.<br>
	 * ** No calculation required. **
	 * @return A double, giving the total time of the journey.
	 */
	public double getJourneyDuration() {
		return journeyDuration;
	}


	/**
	 * The id representing the journey.
	 * @return A long representing the journey id.
	 */
	public long getJourneyId() {
		return journeyId;
	}


	/**
	 * Get the role of the journey.
	 *
	 * @return A integer for the role.
	 */
	public int getJourneyRole() {
		return journeyRole;
	}


	public boolean getJourneyRoleSynced() {
		return journeyRoleSynced;
	}


	/**
	 * Returns the status of the journey.
	 * 
	 * @return A integer representing the journey status.
	 */
	public int getJourneyStatus() {
		return journeyStatus;
	}


	/**
	 * The total time of the journey, stored for convenience.<br>
	 * ** No calculation required. **
	 * @return A double, giving the total time of the journey.
	 */
	public double getJourneyTime() {
		// Alias for getJourneyDuration; both read the same field.
		return journeyDuration;
	}


	/**
	 * Gets all the metrics grouped in the Journey.
	 *
	 * @return A ArrayList of &lt;MetricDataObject&gt; with all metrics of the journey.
	 */
	public ArrayList<MetricDataObject> getMetrics() {
		return metrics;
	}


	/**
	 * Get the number of phone calls made during the journey.
	 * @return An integer representing the number of phone calls made during the journey.
	 */
	public int getPhoneCallsMade() {
		return phoneCallsMade;
	}


	/**
	 * Get the number of phone calls received during the journey.
	 * @return An integer representing the number of phone calls received during the journey.
	 */
	public int getPhoneCallsReceived() {
		return phoneCallsReceived;
	}


	/**
	 * Gets the location data points as an encoded polyline.
	 *
	 * @return A string representing the encoded polyline of points.
	 */
	public String getPolyline() {
		return polyline;
	}


	/**
	 * Get the metrics of type PULSE in the Journey, in the order they are stored.
	 *
	 * @return A ArrayList with only the instances of type PULSE &lt;MetricDataObject&gt;.
	 *
	 */
	public ArrayList<MetricDataObject> getPulses() {
		// Returns a new list, so changes to the result do not touch the journey's own metrics. If
		// metrics was never set, the loop throws a NullPointerException.
		ArrayList<MetricDataObject> pulses = new ArrayList<MetricDataObject>(0);

		for (MetricDataObject metric : this.metrics ) {
			// Matches on the metric name string, so only metrics whose name equals the PULSE type
			// name exactly are kept.
			if (LNTMetricType.PULSE.getName().equals(metric.getMetricName())) {
				pulses.add(metric);
			}
		}

		return pulses;
	}


	/**
	 * Gets the journey record start reason code.
	 *
	 * @return A integer the represents the start reason code.
	 */
	public int getRecordStartType() {
		return recordStartType;
	}


	/**
	 * Gets the journey record stop type code.
	 *
	 * @return A integer represting the journey record stop type code.
	 */
	public int getRecordStopType() {
		return recordStopType;
	}


	/**
	 * Gets all the route points that are included in the Journey.
	 *
	 * @return A ArrayList of WRoutePont representing the route points in the Journey.
	 */
	public ArrayList<com.talvaria.android.wunelliui.maps.WRoutePoint> getRoutePoints() {
		return routePoints;
	}


	/**
	 * Gets the reason code given by the server for an invalid journey.
	 *
	 * @return A integer representing the rejection reason code.
	 */
	public int getServerInvalidJourneyReasonCode() {
		return serverInvalidJourneyReasonCode;
	}


	/**
	 * Gets the speed.
	 * @return A float representing the speed.
	 */
	public float getSpeed() {
		return speed;
	}


	/**
	 * Gets the start locality name (address) of the journey.
	 *
	 * @return A string representing the locality name (address) of the journey.
	 */
	public String getStartLocality() {
		return startLocality;
	}


	/**
	 * Gets the start time of the journey.
	 * @return A long representing the start time.
	 */
	public long getStartTime() {
		return startTime;
	}


	/**
	 * Gets the start timezone of the journey.
	 * @return A string representing the timezone the jorney started in.
	 */
	public String getStartTimeZone() {
		return startTimeZone;
	}


	/**
	 * Gets all of the service subscores for the journey.
	 * @return A ArrayList of SubScoreKeyValuePair representing service subscores for the journey.
	 *
     */
	public ArrayList<SubScoreKeyValuePair> getSubScores() {
		return subScores;
	}





	/**
	 * Indicates whether a journey has been viewed by a user.<br>
	 * ** No calculation required. **
	 * @return A bool, true if the journey has been viewed.
	 */
	public boolean isJourneyViewed() {
		return journeyViewed;
	}


	/**
	 * 
	 * Validates a Journey object and its GPS data.
<br><br>
	 *
	 * REMARKS:  While a journey is recording, the metrics are flushed and
	 * reloaded for this journey before validation.
	 *
	 *
	 * @param context Used for DB operations and validation.
	 * @param error Receives the reason if the journey is invalid.
	 * @return true if the journey is valid, otherwise false.
	 * 
	 */
	public boolean isValid(Context context, VGDJourneyError error) {
		//possible pulses are retrieved for current journey from in memory metrics
		if (ServiceRecordJourney.isRecording()) {
			// While recording, metrics held in memory are flushed first so that the reload below
			// sees this journey's latest pulses before validation.
			ServiceRecordJourney.flushMetrics(context);
			MetricsUtils metricsUtils = new MetricsUtils(context, UserUtils.getActiveUserId(context));
			// Replaces this object's metrics with the list reloaded for the current active user
			// and this journey id.
			setMetrics(metricsUtils.getAllMetricDataForJourney(journeyId));
		}

		// The general journey checks run first; if they fail, the GPS check is skipped and only
		// the first failure is copied into error.
		VGDJourneyError invalid = JourneyValidationUtils.validateJourney(context, this, false);

		if (invalid != null) {

			ExternalLogger.w(context, "VGDJourney", String.format("Journey %1$s has been found to be invalid! Deleting journey and pulses...", String.valueOf(this.getJourneyId())));
			// error must not be null when the journey is invalid, because the reason is copied
			// into it. This method itself only logs; it deletes nothing even though the log text
			// says so.
			error.set(invalid);
			return false;
		}

		// Reached only when the general validation passed.
		invalid = JourneyValidationUtils.validateJourneyGps(context, this, false);

		if (invalid != null) {

			ExternalLogger.w(context, "VGDJourney",  String.format("Journey %s has been found to have poor GPS! Deleting pulses and marking journey as poor GPS...", String.valueOf(this.getJourneyId())));
			error.set(invalid);
			return false;
		}

		return true;

	}


	/**
	 * Sets the attempt time.
	 * @param attemptTime A long representing the attempt time.
	 */
	public void setAttemptTime (long attemptTime) {
		this.attemptTime = attemptTime;
	}


	/**
	 * Sets the number of badges.
	 *
	 * @param badgeCount An integer representing the number of badges.
	 */
	public void setBadgeCount(int badgeCount) {
		this.badgeCount = badgeCount;
	}


	/**
	 * Sets is driver validated.
	 * @param driverValidated A bool representing if the driver has been validated.
	 */
	public void setDriverValidated(boolean driverValidated) {
		this.driverValidated = driverValidated;
	}


	/**
	 * Sets the end locality name (address) of the journey.
	 * @param endLocality A string representing the end locality name (address) of the journey.
	 *
	 */
	public void setEndLocality(String endLocality) {
		this.endLocality = endLocality;
	}


	/**
	 * Sets the end time of the journey.
	 * @param endTime A long representing the end time of the journey.
	 */
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}


	/**
	 * Sets the end timezone of the journey.
	 * @param endTimeZone A string representing the end timezone of the journey.
	 */
	public void setEndTimeZone(String endTimeZone) {
		this.endTimeZone = endTimeZone;
	}


	/**
	 * Sets all the events in the journey.
	 *
	 * @param events A ArrayList of EventDataObject representing the events in the journey.
	 */
	public void setEvents(ArrayList<EventDataObject> events) {
		this.events = events;
	}


	/**
	 * Sets the distance of the journey.
	 * @param journeyDistance A double representing the distance of the journey.
	 */
	public void setJourneyDistance(double journeyDistance) {
		this.journeyDistance = journeyDistance;
	}


	/**
	 * Sets the duration of the journey, stored for convenience.<br>
	 * ** No calculation required. **
	 * @param journeyDuration A double giving the duration of the journey.
	 */
	public void setJourneyDuration(double journeyDuration) {
		this.journeyDuration = journeyDuration;
	}


	/**
	 * Sets the journey ID for the journey.
	 * @param journeyID A long representing the journey ID.
	 */
	public void setJourneyId(long journeyID) {
		this.journeyId = journeyID;
	}


	/**
	 * Set the role of the journey.
	 *
	 * @param journeyRole A integer representing the role.
	 */
	public void setJourneyRole(int journeyRole) {
		this.journeyRole = journeyRole;
	}


	/**
	 * Sets whether the JourneyRole was synced.
	 *
	 * @param journeyRoleSynced true if the journey role was synced, otherwise false.
	 */
	public void setJourneyRoleSynced(boolean journeyRoleSynced) {
		this.journeyRoleSynced = journeyRoleSynced;
	}


	/**
	 * Sets the status of the journey.
	 *
	 * @param journeyStatus A integer representing the journey status.
	 */
	public void setJourneyStatus(int journeyStatus) {
		this.journeyStatus = journeyStatus;
	}


	/**
	 * Set the time of the journey, stored for convenience.<br>
	 * ** No calculation required. **
	 * @param journeyTime A double representing time of the journey.
	 */
	public void setJourneyTime(double journeyTime) {
		// Writes the same field as setJourneyDuration, so the two setters overwrite each other.
		this.journeyDuration = journeyTime;
	}


	/**
	 * Sets if the journey has been viewed by the user.
	 * @param journeyViewed A bool, indicates ig the journey has been viewed by the user.
	 */
	public void setJourneyViewed(boolean journeyViewed) {
		this.journeyViewed = journeyViewed;
	}


	/**
	 * Sets all the metrics grouped in the Journey.
	 * @param metrics A ArrayList of &lt;MetricDataObject&gt; with the metrics of the journey.
	 */
	public void setMetrics(ArrayList<MetricDataObject> metrics) {
		this.metrics = metrics;
	}


	/**
	 * Sets the number of phone calls made during the journey.
	 * @param phoneCallsMade An integer representing the number of phone calls made during the journey.
	 */
	public void setPhoneCallsMade(int phoneCallsMade) {
		this.phoneCallsMade = phoneCallsMade;
	}


	/**
	 * Sets the number of phone calls received during the journey.
	 * @param phoneCallsReceived An integer representing the number of phone calls received during the journey.
	 *
	 */
	public void setPhoneCallsReceived(int phoneCallsReceived) {
		this.phoneCallsReceived = phoneCallsReceived;
	}


	/**
	 * Sets the location data points as an encoded polyline.
	 * @param polyline A string representing the encoded polyline of points.
	 */
	public void setPolyline(String polyline) {
		this.polyline = polyline;
	}


	/**
	 * Sets the journey record start reason code.
	 *
	 * @param recordStartType A integer representing the journey record start reason code.
	 */
	public void setRecordStartType(int recordStartType) {
		this.recordStartType = recordStartType;
	}


	/**
	 * Sets the record stop type code
	 *
	 * @param recordStopType A integer representing the record stop type code
	 */
	public void setRecordStopType(int recordStopType) {
		this.recordStopType = recordStopType;
	}


	/**
	 * Sets all the route points that are included in the Journey.
	 * @param routePoints A ArrayList of WRoutePoint representing the route points in the journey.
	 */
	public void setRoutePoints(ArrayList<com.talvaria.android.wunelliui.maps.WRoutePoint> routePoints) {
		this.routePoints = routePoints;
	}


	/**
	 * Sets the reason code given by the server for an invalid journey.
	 *
	 * @param reasonCode A integer representing the rejection reason code.
	 */
	public void setServerInvalidJourneyReasonCode(int reasonCode) {
		serverInvalidJourneyReasonCode = reasonCode;
	}


	/**
	 * Sets the speed.
	 * @param speed A float representing the speed.
	 */
	public void setSpeed(float speed) {
		this.speed = speed;
	}


	/**
	 * Sets the start locality name (address) of the journey.
	 * @param startLocality A string representing the locality name (address) of the journey.
	 */
	public void setStartLocality(String startLocality) {
		this.startLocality = startLocality;
	}


	/**
	 * Sets the start time of the journey.
	 * @param startTime A long representing the start time.
	 */
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}


	/**
	 * Sets the start timezone of the journey.
	 * @param startTimeZone A string representing the timezone the jorney started in.
	 */
	public void setStartTimeZone(String startTimeZone) {
		this.startTimeZone = startTimeZone;
	}


	/**
	 * Sets all of the service subscores for the journey.
	 * @param subScores A ArrayList of SubScoreKeyValuePair representing service subscores for the journey.
	 */
	public void setSubScores(ArrayList<SubScoreKeyValuePair> subScores) {
		this.subScores = subScores;
	}


	public static final Parcelable.Creator<VGDJourney> CREATOR
			= new Parcelable.Creator<VGDJourney>() {
		public VGDJourney createFromParcel(Parcel in) {
			return new VGDJourney(in);
		}

		public VGDJourney[] newArray(int size) {
			return new VGDJourney[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Each list is preceded by a presence byte (0 = null, 1 = present) so that null and empty
	 * lists survive the round trip separately. The field order here must match the Parcel
	 * constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeLong(this.journeyId);
		dest.writeLong(this.startTime);
		dest.writeString(this.startTimeZone);
		dest.writeString(this.startLocality);
		dest.writeLong(this.endTime);
		dest.writeString(this.endTimeZone);
		dest.writeString(this.endLocality);
		dest.writeDouble(this.journeyDuration);
		dest.writeDouble(this.journeyDistance);
		dest.writeInt(this.journeyStatus);
		dest.writeByte((byte) (this.journeyViewed ? 1 : 0));
		dest.writeLong(this.attemptTime);

		if (this.routePoints == null) {

			dest.writeByte((byte)0);

		} else {

			dest.writeByte((byte)1);
			dest.writeList(this.routePoints);
		}

		if (this.events == null) {

			dest.writeByte((byte)0);

		} else {

			dest.writeByte((byte)1);
			dest.writeList(this.events);
		}

		if (this.metrics == null) {

			dest.writeByte((byte)0);

		} else {

			dest.writeByte((byte)1);
			dest.writeList(this.metrics);
		}

		if (this.subScores == null) {

			dest.writeByte((byte)0);

		} else {

			dest.writeByte((byte)1);
			dest.writeList(this.subScores);
		}

		dest.writeString(this.polyline);
		dest.writeFloat( this.speed);

		dest.writeInt(this.badgeCount);
		dest.writeInt(this.phoneCallsReceived);
		dest.writeInt(this.phoneCallsMade);

		dest.writeInt(this.recordStartType);
		dest.writeInt(this.recordStopType);
		dest.writeInt(this.journeyRole);
		// Written as a full int, not a byte, so the reader must use readInt for this flag.
		dest.writeInt(this.journeyRoleSynced ? 1 : 0);

		dest.writeInt(this.serverInvalidJourneyReasonCode);
		dest.writeByte((byte) (this.driverValidated ? 1 : 0));
	}

	/**
	 * Reads fields in exactly the order writeToParcel wrote them; adding, removing or reordering a
	 * field on one side without the other shifts every later read.
	 */
	protected VGDJourney(Parcel in) {

		this.journeyId = in.readLong();
		this.startTime = in.readLong();
		this.startTimeZone = in.readString();
		this.startLocality = in.readString();
		this.endTime = in.readLong();
		this.endTimeZone = in.readString();
		this.endLocality = in.readString();
		this.journeyDuration = in.readDouble();
		this.journeyDistance = in.readDouble();
		this.journeyStatus = in.readInt();
		this.journeyViewed = in.readByte() != 0;
		this.attemptTime = in.readLong();

		// Only the value 1 means present; any other byte leaves the list null, which matches the 0
		// written for a null list.
		if (in.readByte() == 1) {

			this.routePoints = new ArrayList<com.talvaria.android.wunelliui.maps.WRoutePoint>(0);
			in.readList(this.routePoints, WRoutePoint.class.getClassLoader());

		} else {

			this.routePoints = null;
		}

		if (in.readByte() == 1) {

			this.events = new ArrayList<EventDataObject>(0);
			in.readList(this.events, EventDataObject.class.getClassLoader());

		} else {

			this.events = null;
		}

		if (in.readByte() == 1) {

			this.metrics = new ArrayList<MetricDataObject>(0);
			in.readList(this.metrics, MetricDataObject.class.getClassLoader());

		} else {

			this.metrics = null;
		}

		if (in.readByte() == 1) {

			this.subScores = new ArrayList<SubScoreKeyValuePair>(0);
			in.readList(this.subScores, SubScoreKeyValuePair.class.getClassLoader());

		} else {

			this.subScores = null;
		}

		this.polyline = in.readString();
		this.speed = in.readFloat();

		this.badgeCount = in.readInt();
		this.phoneCallsReceived = in.readInt();
		this.phoneCallsMade = in.readInt();

		this.recordStartType = in.readInt();
		this.recordStopType = in.readInt();
		this.journeyRole = in.readInt();
		// journeyRoleSynced is written as an int, while journeyViewed is written as a byte; each
		// must be read back with the same width it was written with.
		this.journeyRoleSynced =  in.readInt() == 1 ? true : false;

		this.serverInvalidJourneyReasonCode = in.readInt();
		this.driverValidated = in.readByte() != 0;
	}
}
