/*
 * Sync request: the user token from GenericUserRequest plus a list of integer stats.
 */
package com.talvaria.android.vanguard.webservicepojo;

import com.google.gson.annotations.Expose;

import java.util.List;

public class SyncUserRequest extends GenericUserRequest {

	@Expose
	private List<Integer> stats;

	public void setStats(List<Integer> stats) {
		this.stats = stats;
	}
}
