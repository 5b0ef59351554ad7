/*
 * Reply envelope plus a journey list that starts empty, so getJourneys is non-null when the reply
 * omits journeys.
 */
package com.talvaria.android.vanguard.webservicepojo;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class GetJourneysResponse extends GenericResponse {

	@Expose
	private List<Journey> journeys = new ArrayList<>(0);

	public List<Journey> getJourneys() {
		return journeys;
	}
}
