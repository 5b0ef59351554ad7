/*
 * Forgot-password request body carrying a login and an email, both marked @Expose, on top of
 * GenericRequest's fields.
 */
package com.talvaria.android.vanguard.webservicepojo;

import com.google.gson.annotations.Expose;

public class ForgotPasswordRequest extends GenericRequest {

	@Expose
	private String login;
	@Expose
	private String email;

	public void setEmail(String email) {
		this.email = email;
	}

	public void setLogin(String login) {
		this.login = login;
	}
}
