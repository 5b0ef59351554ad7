package com.talvaria.android.vanguard.webservicepojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a version check reply. The JSON keys are capitalised, unlike the field names.
 */
public class VersionCheckResponse {

	@Expose
	@SerializedName("DirectLink")
	private String directLink;
	@Expose
	@SerializedName("Link")
	private String link;
	@Expose
	@SerializedName("Version")
	private String version;
	@Expose
	@SerializedName("Warning")
	private String warning;

	/**
	 *
	 * @return The DirectLink
	 */
	public String getDirectLink() {
		return directLink;
	}

	/**
	 *
	 * @return The Link
	 */
	public String getLink() {
		return link;
	}

	/**
	 * 
	 * @return The Version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 *
	 * @return The Warning
	 */
	public String getWarning() {
		return warning;
	}

	/**
	 * 
	 * @param directLink
	 * The DirectLink
	 */
	public void setDirectLink(String directLink) {
		this.directLink = directLink;
	}

	/**
	 *
	 * @param link
	 * The Link
	 */
	public void setLink(String link) {
		this.link = link;
	}

	/**
	 *
	 * @param version
	 * The Version
	 */
	public void setVersion(String version) {
		this.version = version;
	}
	
	/**
	 *
	 * @param warning
	 * The Warning
	 */
	public void setWarning(String warning) {
		this.warning = warning;
	}
	
}
