/*
 * Gson model adding leaderboard type, top count and visibility codes to GenericUserRequest's
 * fields.
 */
package com.talvaria.android.vanguard.webservicepojo;

import com.google.gson.annotations.Expose;

public class GetLeagueDetailsRequest extends GenericUserRequest {

	/**
	 * Primitive ints default to 0 and are always sent, and the JSON keys keep the capitalised
	 * field names.
	 */
	@Expose
	private int LeaderboardType;
	@Expose
	private int TopCount;
	@Expose
	private int Visibility;

	public int getLeaderboardType() {
		return LeaderboardType;
	}

	public int getTopCount() {
		return TopCount;
	}

	public int getVisibility() {
		return Visibility;
	}

	public void setLeaderboardType(int LeaderboardType) {
		this.LeaderboardType = LeaderboardType;
	}

	public void setTopCount(int topCount) {
		TopCount = topCount;
	}

	public void setVisibility(int visibility) {
		Visibility = visibility;
	}
}
