/*
 * Groups journeys into four lists, awaitingRole, pending, completed and completedAndAdna, as built
 * by the caller.
 */
package com.talvaria.android.vanguard.dataobjects;

import com.rallevio.risk.telematics.vanguard.sdk.VGDJourney;

import java.util.ArrayList;

public class JourneysDataObject {
	
	/**
	 * The lists are stored and returned by reference, not copied, so a change made through any
	 * getter is seen by every holder of this object.
	 */
	private ArrayList<VGDJourney> awaitingRoleJourneys;
	private ArrayList<VGDJourney> pendingJourneys;
	private ArrayList<VGDJourney> completedJourneys;
	private ArrayList<VGDJourney> completedAndAdnaJourneys;
	
	/**
	 * Arguments are stored as given; a null list stays null, and its getter then returns null.
	 */
	public JourneysDataObject(
			ArrayList<VGDJourney> awaitingRoleJourneys,
			ArrayList<VGDJourney> pendingJourneys, 
			ArrayList<VGDJourney> completedJourneys, 
			ArrayList<VGDJourney> completedAndAdnaJourneys) {
		
		this.awaitingRoleJourneys = awaitingRoleJourneys;
		this.pendingJourneys = pendingJourneys;
		this.completedJourneys = completedJourneys;
		this.completedAndAdnaJourneys = completedAndAdnaJourneys;
		
	}

	public ArrayList<VGDJourney> getAwaitingRoleJourneys() {
		return awaitingRoleJourneys;
	}

	/**
	 * Its contents are whatever the constructor or setter received, with no check against
	 * completedJourneys.
	 */
	public ArrayList<VGDJourney> getCompletedAndAdnaJourneys() {
		return completedAndAdnaJourneys;
	}

	public ArrayList<VGDJourney> getCompletedJourneys() {
		return completedJourneys;
	}

	public ArrayList<VGDJourney> getPendingJourneys() {
		return pendingJourneys;
	}

	public void setAwaitingRoleJourneys(ArrayList<VGDJourney> awaitingRoleJourneys) {
		this.awaitingRoleJourneys = awaitingRoleJourneys;
	}

	public void setCompletedAndAdnaJourneys(
			ArrayList<VGDJourney> completedAndAdnaJourneys) {
		this.completedAndAdnaJourneys = completedAndAdnaJourneys;
	}

	public void setCompletedJourneys(ArrayList<VGDJourney> completedJourneys) {
		this.completedJourneys = completedJourneys;
	}

	public void setPendingJourneys(ArrayList<VGDJourney> pendingJourneys) {
		this.pendingJourneys = pendingJourneys;
	}
}
