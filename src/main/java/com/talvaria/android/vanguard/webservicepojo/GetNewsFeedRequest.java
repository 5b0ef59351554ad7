/*
 * Gson model that bounds a news feed by from and to date strings and a record limit, plus an
 * imperial flag.
 */
package com.talvaria.android.vanguard.webservicepojo;

import com.google.gson.annotations.Expose;

public class GetNewsFeedRequest extends GenericUserRequest {

	@Expose
	private String fromDate;
	/**
	 * The JSON key is the field name getImperial, and its getter is getImperial() rather than an
	 * is-prefixed name.
	 */
	@Expose
	private boolean getImperial;
	@Expose
	private Integer maxRecords;
	@Expose
	private String toDate;

	public String getFromDate() {
		return fromDate;
	}

	public boolean getImperial() {
		return getImperial;
	}

	public Integer getMaxRecords() {
		return maxRecords;
	}

	public String getToDate() {
		return toDate;
	}

	public void setFromDate(String fromDate) {
		this.fromDate = fromDate;
	}

	public void setGetImperial(boolean getImperial) {
		this.getImperial = getImperial;
	}

	public void setMaxRecords(Integer maxRecords) {
		this.maxRecords = maxRecords;
	}

	public void setToDate(String toDate) {
		this.toDate = toDate;
	}
}
