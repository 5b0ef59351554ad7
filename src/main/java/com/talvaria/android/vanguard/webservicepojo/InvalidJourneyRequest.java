/*
 * Plain data holder for a journey's phone id and a long reason code, with start and end
 * coordinates, local start and end date strings, total distance and duration, and a required and
 * an actual value as strings, on top of GenericUserRequest's fields. Each setter stores its
 * argument unchanged and each getter returns it, with no checks.
 */
package com.talvaria.android.vanguard.webservicepojo;

public class InvalidJourneyRequest extends GenericUserRequest {

	/**
	 * Coordinates are plain doubles that default to 0.0, so an unset position cannot be told apart
	 * from one at 0.0 latitude or longitude.
	 */
	private double endLatitude;
	private double endLongitude;
	private long invalidJourneyReasonCode;
	/**
	 * Dates are kept as strings with no parsing, so their format is whatever the caller supplies.
	 */
	private String localEndDate;
	private String localStartDate;
	private long phoneJourneyId;
	private double startLatitude;
	private double startLongitude;
	private double totalDistance;
	private double totalDuration;
	/**
	 * The required and actual values are strings too, so numbers or text pass through as given.
	 */
	private String valueActual;
	private String valueRequired;

	public double getEndLatitude() {
		return endLatitude;
	}

	public double getEndLongitude() {
		return endLongitude;
	}

	public long getInvalidJourneyReasonCode() {
		return invalidJourneyReasonCode;
	}

	public String getLocalEndDate() {
		return localEndDate;
	}

	public String getLocalStartDate() {
		return localStartDate;
	}

	public long getPhoneJourneyId() {
		return phoneJourneyId;
	}

	public double getStartLatitude() {
		return startLatitude;
	}

	public double getStartLongitude() {
		return startLongitude;
	}

	public double getTotalDistance() {
		return totalDistance;
	}

	public double getTotalDuration() {
		return totalDuration;
	}

	public String getValueActual() {
		return valueActual;
	}

	public String getValueRequired() {
		return valueRequired;
	}

	public void setEndLatitude(double endLatitude) {
		this.endLatitude = endLatitude;
	}

	public void setEndLongitude(double endLongitude) {
		this.endLongitude = endLongitude;
	}

	public void setInvalidJourneyReasonCode(long invalidJourneyReasonCode) {
		this.invalidJourneyReasonCode = invalidJourneyReasonCode;
	}

	public void setLocalEndDate(String localEndDate) {
		this.localEndDate = localEndDate;
	}

	public void setLocalStartDate(String localStartDate) {
		this.localStartDate = localStartDate;
	}

	public void setPhoneJourneyId(long phoneJourneyId) {
		this.phoneJourneyId = phoneJourneyId;
	}

	public void setStartLatitude(double startLatitude) {
		this.startLatitude = startLatitude;
	}

	public void setStartLongitude(double startLongitude) {
		this.startLongitude = startLongitude;
	}

	public void setTotalDistance(double totalDistance) {
		this.totalDistance = totalDistance;
	}

	public void setTotalDuration(double totalDuration) {
		this.totalDuration = totalDuration;
	}

	public void setValueActual(String valueActual) {
		this.valueActual = valueActual;
	}

	public void setValueRequired(String valueRequired) {
		this.valueRequired = valueRequired;
	}
}
