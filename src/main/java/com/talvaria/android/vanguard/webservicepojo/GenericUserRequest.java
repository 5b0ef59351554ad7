package com.talvaria.android.vanguard.webservicepojo;

import com.google.gson.annotations.Expose;

/**
 * Base of the requests made for a user; the token is set only without OAuth2, so it is left out
 * of the body otherwise.
 */
public class GenericUserRequest {

	/**
	 * UpdateUserDetailsFullRequest does not extend this class and declares its own token.
	 */
	@Expose
	private String usertoken;

	public void setUsertoken(String usertoken) {
		this.usertoken = usertoken;
	}
}
