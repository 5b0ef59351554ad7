/*
 * Gson model that adds an access GUID and a user token to GenericResponse's fields; with no
 * @SerializedName, the JSON keys are the field names accessguid and usertoken.
 */
package com.talvaria.android.vanguard.webservicepojo;

import com.google.gson.annotations.Expose;

public class ActivateUserResponse extends GenericResponse {

	@Expose
	private String accessguid;
	@Expose
	private String usertoken;

	public String getAccessGuid() {
		return accessguid;
	}

	public String getUsertoken() {
		return usertoken;
	}

	public void setAccessGuid(String accessguid) {
		this.accessguid = accessguid;
	}

	public void setUsertoken(String usertoken) {
		this.usertoken = usertoken;
	}
}
