/*
 * Extends the user-details bean with a client id, a map of custom string items, a device id, a
 * password and a push token. Each added field carries @Expose, and only customItems has a
 * @SerializedName ("custom"). The other added fields therefore keep their field names as JSON keys
 * when Gson handles them.
 */
package com.talvaria.android.vanguard.webservicepojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class UserDetailsFullRequest extends UserDetailsFull {

	@Expose
	private Integer clientid;
	
	/**
	 * Starts as an empty map, so a new request holds an empty custom section until entries are
	 * added through getCustomItems or the map is replaced via setCustomItems.
	 */
	@Expose
	@SerializedName("custom")
	private Map<String, String> customItems = new HashMap<String, String>(0);;
	
	@Expose
	private String deviceid;
	
	@Expose
	private String password;
	
	@Expose
	private String pushtoken;

	/**
	 * 
	 * @return The clientid
	 */
	
	public long getClientid() {
		// The stored Integer is unboxed and widened to long here.
		return this.clientid;
	}
	
	public Map<String, String> getCustomItems() {
		// Returns the field itself, so entries a caller adds to the result end up in this
		// request's custom items.
		return this.customItems;
	}
	
	public String getDeviceid() {
		return this.deviceid;
	}
	
	public String getPassword() {
		return this.password;
	}
	
	/**
	 * 
	 * @return The pushtoken
	 */
	
	public String getPushtoken() {
		return this.pushtoken;
	}

	/**
	 * 
	 * @param clientid
	 * The clientid
	 */
	
	public void setClientid(Integer clientid) {
		this.clientid = clientid;
	}
	
	public void setCustomItems(Map<String, String> customItems) {
		this.customItems = customItems;
	}
	
	public void setDeviceid(String deviceid) {
		this.deviceid = deviceid;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * 
	 * @param pushtoken
	 * The pushtoken
	 */
	
	public void setPushtoken(String pushtoken) {
		this.pushtoken = pushtoken;
	}
	
}
