/*
 * Value object for one metric reading: a name, a string value, a timestamp in epoch milliseconds
 * and its time zone. DalJourney builds it from metric rows.
 */
package com.talvaria.android.vanguard.dataobjects;

import com.rallevio.risk.mobile.telematics.vanguardshared.utils.LocaleUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class MetricDataObject {

	private String metricName;
	private String metricValue;
	private long metricDateTime;
	private TimeZone metricTimeZone;
	
	public MetricDataObject(String metricName, String metricValue, long metricDateTime, TimeZone metricTimeZone) {
		
		this.metricName = metricName;
		this.metricValue = metricValue;
		this.metricDateTime = metricDateTime;
		this.metricTimeZone = metricTimeZone;
		
	}
	
	/**
	 * Leaves name, value and zone null and the time at 0 until setters run; describe then prints
	 * null for those fields.
	 */
	public MetricDataObject() {
		
	}
	
	/**
	 * Describes this metric for debugging.
	 */
	public String describe() {
		// The long passed to format is taken as epoch milliseconds and printed in the device's
		// default time zone, not metricTimeZone; for example, 0 with a UTC default zone prints
		// 01-01 00:00:00.000.
		DateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", LocaleUtils.getLocale());
		return
				"name:" + this.metricName +
				" value:" + this.metricValue +
				" dateTime:" + dateFormat.format(this.metricDateTime) +
				" timeZone:" + (this.metricTimeZone == null ? "null" : this.metricTimeZone.getDisplayName())
				;
	}

	public long getMetricDateTime() {
		return metricDateTime;
	}

	public String getMetricName() {
		return metricName;
	}

	public TimeZone getMetricTimeZone() {
		return metricTimeZone;
	}

	public String getMetricValue() {
		return metricValue;
	}

	public void setMetricDateTime(long metricDateTime) {
		this.metricDateTime = metricDateTime;
	}

	public void setMetricName(String metricName) {
		this.metricName = metricName;
	}

	public void setMetricTimeZone(TimeZone metricTimeZone) {
		this.metricTimeZone = metricTimeZone;
	}

	public void setMetricValue(String metricValue) {
		this.metricValue = metricValue;
	}
	
}
