package com.talvaria.android.vanguard.webservicepojo;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * Extends GenericRequest rather than GenericUserRequest, so it carries no user token.
 */
public class LoginUserRequest extends GenericRequest {

	@Expose
	private String pushtoken;
	@Expose
	private String login;
	@Expose
	private String email;
	@Expose
	private String password;
	@Expose
	private List<Integer> stats;

	public void setEmail(String email) {
		this.email = email;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setPushtoken(String pushtoken) {
		this.pushtoken = pushtoken;
	}

	/**
	 * The list is stored as given, not copied.
	 */
	public void setStats(List<Integer> stats) {
		this.stats = stats;
	}
}
