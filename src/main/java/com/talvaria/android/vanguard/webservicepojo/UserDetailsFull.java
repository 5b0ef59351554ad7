package com.talvaria.android.vanguard.webservicepojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserDetailsFull {

	@SerializedName("dob")
	@Expose
	private String dob;
	
	@SerializedName("email")
	@Expose
	private String email;
	
	/**
	 * Kept as a double, so a missing facebookid reads as 0.0, never null.
	 */
	@SerializedName("facebookid")
	@Expose
	private double facebookid;
	
	@SerializedName("firstname")
	@Expose
	private String firstname;
	
	/**
	 * A boxed Boolean, so gender can be null when the key is absent, unlike facebookid.
	 */
	@SerializedName("gender")
	@Expose
	private Boolean gender;
	
	@SerializedName("login")
	@Expose
	private String login;
	
	@SerializedName("loyaltynumber")
	@Expose
	private String loyaltynumber;
	
	/**
	 * The Java name uses camel case, but the JSON key stays "policynumber".
	 */
	@SerializedName("policynumber")
	@Expose
	private String policyNumber;
	
	@SerializedName("postcode")
	@Expose
	private String postcode;

    @SerializedName("region")
	@Expose
    private String region;
	
	/**
	 * The getter and setter are named for a registration date, yet the JSON key is
	 * "registrationdate_utc"; the value stays an unparsed string.
	 */
	@SerializedName("registrationdate_utc")
	@Expose
	private String registrationdate_utc;
	
	@SerializedName("score_narrative")
	@Expose
	private String score_narrative;
	
	@SerializedName("surname")
	@Expose
	private String surname;
	
	@SerializedName("vrm")
	@Expose
	private String vrm;

	
	/**
	 * 
	 * @return The dob
	 */
	public String getDob() {
	return dob;
	}

	/**
	 * 
	 * @return The email
	 */
	public String getEmail() {
	return email;
	}

	/**
	 * 
	 * @return The facebookid
	 */
	public double getFacebookid() {
	return facebookid;
	}

	/**
	 * 
	 * @return The firstname
	 */
	public String getFirstname() {
	return firstname;
	}

	/**
	 * 
	 * @return The gender
	 */
	public Boolean getGender() {
	return gender;
	}

	/**
	 * 
	 * @return The login
	 */
	public String getLogin() {
	return login;
	}

	/**
	 * 
	 * @return The loyaltynumber
	 */
	public String getLoyaltynumber() {
	return loyaltynumber;
	}

	/**
	 * 
	 * @return The policyNumber
	 */
	public String getPolicynumber() {
	return policyNumber;
	}

	/**
	 * 
	 * @return The postcode
	 */
	public String getPostcode() {
	return postcode;
	}

    /**
     *
     * @return The region
     */
    public String getRegion() {
        return region;
    }

	/**
	 * 
	 * @return The registrationdateUtc
	 */
	public String getRegistrationDate() {
	return registrationdate_utc;
	}

	/**
	 * 
	 * @return The scoreNarrative
	 */
	public String getScoreNarrative() {
	return score_narrative;
	}

	/**
	 * 
	 * @return The surname
	 */
	public String getSurname() {
	return surname;
	}

	/**
	 * 
	 * @return The vrm
	 */
	public String getVrm() {
	return vrm;
	}


	/**
	 * 
	 * @param dob
	 * The dob
	 */
	public void setDob(String dob) {
	this.dob = dob;
	}

	/**
	 * 
	 * @param email
	 * The email
	 */
	public void setEmail(String email) {
	this.email = email;
	}

	/**
	 * 
	 * @param facebookid
	 * The facebookid
	 */
	public void setFacebookid(double facebookid) {
	this.facebookid = facebookid;
	}

	/**
	 * 
	 * @param firstname
	 * The firstname
	 */
	public void setFirstname(String firstname) {
	this.firstname = firstname;
	}

	/**
	 * 
	 * @param gender
	 * The gender
	 */
	public void setGender(Boolean gender) {
	this.gender = gender;
	}

	/**
	 * 
	 * @param login
	 * The login
	 */
	public void setLogin(String login) {
	this.login = login;
	}

	/**
	 * 
	 * @param loyaltynumber
	 * The loyaltynumber
	 */
	public void setLoyaltynumber(String loyaltynumber) {
	this.loyaltynumber = loyaltynumber;
	}

	/**
	 * 
	 * @param policyNumber
	 * The policyNumber
	 */
	public void setPolicynumber(String policyNumber) {
	this.policyNumber = policyNumber;
	}

	/**
	 * 
	 * @param postcode
	 * The postcode
	 */
	public void setPostcode(String postcode) {
	this.postcode = postcode;
	}

    /**
     *
     * @param region
     * The region
     */
    public void setRegion(String region) {
        this.region = region;
    }

	/**
	 * 
	 * @param registrationdateUtc
	 * The registrationdateUtc
	 */
	public void setRegistrationDate(String registrationdateUtc) {
	this.registrationdate_utc = registrationdateUtc;
	}

	/**
	 * 
	 * @param scoreNarrative
	 * The scoreNarrative
	 */
	public void setScoreNarrative(String scoreNarrative) {
	this.score_narrative = scoreNarrative;
	}

	/**
	 * 
	 * @param surname
	 * The surname
	 */
	public void setSurname(String surname) {
	this.surname = surname;
	}

	/**
	 * 
	 * @param vrm
	 * The vrm
	 */
	public void setVrm(String vrm) {
	this.vrm = vrm;
	}
}
