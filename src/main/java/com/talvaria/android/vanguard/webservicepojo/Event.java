/*
 * Gson model of one event: a type code, an actual value and a limit, a latitude/longitude
 * position, and a local time kept as a string.
 */
package com.talvaria.android.vanguard.webservicepojo;

import com.google.gson.annotations.Expose;

public class Event {

	@Expose
	private double Actual;
	@Expose
	private long EventType;
	@Expose
	private double Latitude;
	@Expose
	private double Limit;
	@Expose
	private String LocalDTM;
	@Expose
	private double Longitude;

	public double getActual() {
		return Actual;
	}

	public long getEventType() {
		return EventType;
	}

	public double getLatitude() {
		return Latitude;
	}

	public double getLimit() {
		return Limit;
	}

	public String getLocalDTM() {
		return LocalDTM;
	}

	public double getLongitude() {
		return Longitude;
	}

	public void setActual(double actual) {
		Actual = actual;
	}

	public void setEventType(long eventType) {
		EventType = eventType;
	}

	public void setLatitude(double latitude) {
		Latitude = latitude;
	}

	public void setLimit(double limit) {
		Limit = limit;
	}

	public void setLocalDTM(String localDTM) {
		LocalDTM = localDTM;
	}

	public void setLongitude(double longitude) {
		Longitude = longitude;
	}
}
