package com.talvaria.android.vanguard.webservicepojo;

import com.google.gson.annotations.Expose;

/**
 * The user profile fields of UserDetailsFull plus the user token; unset fields stay out of the
 * body.
 */
public class UpdateUserDetailsFullRequest extends UserDetailsFull {

	/**
	 * Declared here because this class extends UserDetailsFull, not GenericUserRequest.
	 */
	@Expose
	private String usertoken;

	public void setUsertoken(String usertoken) {
		this.usertoken = usertoken;
	}
}
