/*
 * Base Gson model holding app, client and device ids; DeviceProfileRequest extends it.
 */
package com.talvaria.android.vanguard.webservicepojo;

import com.google.gson.annotations.Expose;

public class GenericRequest {

	@Expose
	private int appid;
	@Expose
	private Integer clientid;
	@Expose
	private String deviceid;

	public int getAppid() {
		return appid;
	}

	/**
	 * Unboxes clientid, so it throws NullPointerException if setClientid was never called or was
	 * given null. The int is widened to long.
	 */
	public long getClientid() {
		return clientid.intValue();
	}

	public String getDeviceid() {
		return deviceid;
	}

	public void setAppid(int appid) {
		this.appid = appid;
	}

	public void setClientid(Integer clientid) {
		this.clientid = clientid;
	}

	public void setDeviceid(String deviceid) {
		this.deviceid = deviceid;
	}
}
