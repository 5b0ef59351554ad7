/*
 * Gson model for a badge response, adding to GenericResponse's fields a list of badge definitions
 * with their timestamp and a list of per-badge progress entries. The nested classes map
 * capitalised JSON keys to camelCase fields through @SerializedName, while the outer fields use
 * their own names as keys. Lists start empty, so a key missing from the JSON leaves an empty list
 * rather than null.
 */
package com.talvaria.android.vanguard.webservicepojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class GetBadgesResponse extends GenericResponse {

	@Expose
	private List<BadgeDefinition> badgeDefinitions = new ArrayList<>(0);
	@Expose
	private String badgeDefinitionsTimestamp;
	@Expose
	private List<BadgeProgress> badgeProgress = new ArrayList<>(0);

	public List<BadgeDefinition> getBadgeDefinitions() {
		return badgeDefinitions;
	}

	public String getBadgeDefinitionsTimestamp() {
		return badgeDefinitionsTimestamp;
	}

	public List<BadgeProgress> getBadgeProgress() {
		return badgeProgress;
	}

	public void setBadgeDefinitions(List<BadgeDefinition> badgeDefinitions) {
		this.badgeDefinitions = badgeDefinitions;
	}

	public void setBadgeDefinitionsTimestamp(String badgeDefinitionsTimestamp) {
		this.badgeDefinitionsTimestamp = badgeDefinitionsTimestamp;
	}

	public void setBadgeProgress(List<BadgeProgress> badgeProgress) {
		this.badgeProgress = badgeProgress;
	}

	/**
	 * One badge definition: an id, a type, an imperial flag, a list of integer dependencies and a
	 * list of numeric levels, all copied from JSON without checks.
	 */
	public static class BadgeDefinition {
		@SerializedName("BadgeDependencies")
		@Expose
		private List<Integer> badgeDependencies = new ArrayList<>(0);
		@SerializedName("BadgeID")
		@Expose
		private Integer badgeID;
		@SerializedName("BadgeLevels")
		@Expose
		private List<Double> badgeLevels = new ArrayList<>(0);
		/**
		 * These are boxed types, so they stay null when the JSON leaves the key out, and unboxing
		 * the result of getBadgeType() or getIsImperial() then throws NullPointerException.
		 */
		@SerializedName("BadgeType")
		@Expose
		private Integer badgeType;
		@SerializedName("IsImperial")
		@Expose
		private Boolean isImperial;

		/**
		 * Returns the list itself, so changes the caller makes alter this object.
		 */
		public List<Integer> getBadgeDependencies() {
			return badgeDependencies;
		}

		public Integer getBadgeID() {
			return badgeID;
		}

		public List<Double> getBadgeLevels() {
			return badgeLevels;
		}

		public Integer getBadgeType() {
			return badgeType;
		}

		public Boolean getIsImperial() {
			return isImperial;
		}

		public void setBadgeDependencies(List<Integer> badgeDependencies) {
			this.badgeDependencies = badgeDependencies;
		}

		public void setBadgeID(Integer badgeID) {
			this.badgeID = badgeID;
		}

		public void setBadgeLevels(List<Double> badgeLevels) {
			this.badgeLevels = badgeLevels;
		}

		public void setBadgeType(Integer badgeType) {
			this.badgeType = badgeType;
		}

		public void setIsImperial(Boolean isImperial) {
			this.isImperial = isImperial;
		}
	}

	/**
	 * One badge's progress entry with its own BadgeID. The last-level time is kept as an unparsed
	 * string and the journey id as a Long.
	 */
	public static class BadgeProgress {
		@SerializedName("BadgeID")
		@Expose
		private Integer badgeID;
		@SerializedName("LastLevelAchievedDTM")
		@Expose
		private String lastLevelAchievedDTM;
		@SerializedName("LastLevelJourneyID")
		@Expose
		private Long lastLevelJourneyID;
		@SerializedName("Progress")
		@Expose
		private Double progress;

		public Integer getBadgeID() {
			return badgeID;
		}

		public String getLastLevelAchievedDTM() {
			return lastLevelAchievedDTM;
		}

		public Long getLastLevelJourneyID() {
			return lastLevelJourneyID;
		}

		public Double getProgress() {
			return progress;
		}

		public void setBadgeID(Integer badgeID) {
			this.badgeID = badgeID;
		}

		public void setLastLevelAchievedDTM(String lastLevelAchievedDTM) {
			this.lastLevelAchievedDTM = lastLevelAchievedDTM;
		}

		public void setLastLevelJourneyID(Long lastLevelJourneyID) {
			this.lastLevelJourneyID = lastLevelJourneyID;
		}

		public void setProgress(Double progress) {
			this.progress = progress;
		}
	}
}
