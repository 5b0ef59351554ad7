/*
 * Gson model describing a device, adding build, OS, hardware, locale, nickname and push-token
 * fields to GenericRequest's ids. It holds no logic, and each setter stores its value unchanged.
 */
package com.talvaria.android.vanguard.webservicepojo;

import com.google.gson.annotations.Expose;

public class DeviceProfileRequest extends GenericRequest {

	@Expose
	private String build;
	@Expose
	private String firmware;
	@Expose
	private String locale;
	@Expose
	private String manufacturer;
	@Expose
	private String model;
	@Expose
	private String nickname;
	@Expose
	private String os;
	@Expose
	private String pushTokenType;
	@Expose
	private String pushtoken;
	/**
	 * A primitive int, so it is sent as 0 when never set rather than left out.
	 */
	@Expose
	private int type;

	public String getBuild() {
		return build;
	}

	public String getFirmware() {
		return firmware;
	}

	public String getLocale() {
		return locale;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public String getModel() {
		return model;
	}

	public String getNickname() {
		return nickname;
	}

	public String getOs() {
		return os;
	}

	public String getPushTokenType() {
		return pushTokenType;
	}

	public String getPushtoken() {
		return pushtoken;
	}

	public int getType() {
		return type;
	}

	public void setBuild(String build) {
		this.build = build;
	}

	public void setFirmware(String firmware) {
		this.firmware = firmware;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public void setPushTokenType(String pushTokenType) {
		this.pushTokenType = pushTokenType;
	}

	public void setPushtoken(String pushtoken) {
		this.pushtoken = pushtoken;
	}

	public void setType(int type) {
		this.type = type;
	}
}
