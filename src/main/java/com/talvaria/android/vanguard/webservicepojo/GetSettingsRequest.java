/*
 * Gson model for a settings request carrying a client id, device id, timestamp and user token.
 */
package com.talvaria.android.vanguard.webservicepojo;

import com.google.gson.annotations.Expose;

/**
 * Stands alone rather than extending GenericRequest, so it has no appid and declares its own
 * clientid, which has a setter but no getter.
 */
public class GetSettingsRequest {

	@Expose
	private Integer clientid;
	@Expose
	private String deviceid;
	@Expose
	private String timestamp;
	@Expose
	private String usertoken;

	public String getDeviceid() {
		return deviceid;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public String getUsertoken() {
		return usertoken;
	}

	public void setClientid(Integer clientid) {
		this.clientid = clientid;
	}

	public void setDeviceid(String deviceid) {
		this.deviceid = deviceid;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public void setUsertoken(String usertoken) {
		this.usertoken = usertoken;
	}
}
