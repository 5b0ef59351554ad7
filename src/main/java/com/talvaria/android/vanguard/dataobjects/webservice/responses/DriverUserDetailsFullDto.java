/*
 * Carries a driver's full account details: mostly plain strings, plus two nullable leaderboard
 * opt-in flags and a free-form string map. Each field has a getter and a setter, and toString
 * prints every field. Nothing is checked or converted, because each setter stores its argument as
 * given. With no constructor beyond Java's default, every field starts null.
 */
package com.talvaria.android.vanguard.dataobjects.webservice.responses;

import java.util.Map;

public class DriverUserDetailsFullDto {
    private String      telematicsid;
    private String      firstname;
    private String      surname;
    /**
     * The date of birth is kept as an unparsed string, and this class enforces no format on it.
     */
    private String      dob;
    private String      email;
    private String      vrm;
    private String      region;
    private String      postcode;
    private String      gender;
    private String      facebookid;
    private String      loginId;
    private String      password;
    private String      leaderboardAlias;
    /**
     * Both opt-in flags are boxed Booleans, so a caller must handle null, meaning never set,
     * before using one in a condition, or unboxing will throw NullPointerException.
     */
    private Boolean     opt_in_private_leaderboard;
    private Boolean     opt_in_public_leaderboard;
    /**
     * The map reference is stored and returned as is, so entries added or removed through
     * getCustom change this object and show up in its toString.
     */
    private Map<String, String>    custom;
    /**
     * Unlike the two leaderboard flags, this opt-in is a String, so its value is whatever text was
     * stored and is never read as a boolean here.
     */
    private String      email_opt_in;

    public Map<String, String> getCustom() {
        return custom;
    }

    public String getDob() {
        return dob;
    }

    public String getEmail() {
        return email;
    }

    public String getEmail_opt_in() {
        return email_opt_in;
    }

    public String getFacebookid() {
        return facebookid;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getGender() {
        return gender;
    }

    public String getLeaderboardAlias() {
        return leaderboardAlias;
    }

    public String getLoginId() {
        return loginId;
    }

    public Boolean getOpt_in_private_leaderboard() {
        return opt_in_private_leaderboard;
    }

    public Boolean getOpt_in_public_leaderboard() {
        return opt_in_public_leaderboard;
    }

    public String getPassword() {
        return password;
    }

    public String getPostcode() {
        return postcode;
    }

    public String getRegion() {
        return region;
    }

    public String getSurname() {
        return surname;
    }

    public String getTelematicsid() {
        return telematicsid;
    }

    public String getVrm() {
        return vrm;
    }

    public void setCustom(Map<String, String> custom) {
        this.custom = custom;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setEmail_opt_in(String email_opt_in) {
        this.email_opt_in = email_opt_in;
    }

    public void setFacebookid(String facebookid) {
        this.facebookid = facebookid;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setLeaderboardAlias(String leaderboardAlias) {
        this.leaderboardAlias = leaderboardAlias;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    public void setOpt_in_private_leaderboard(Boolean opt_in_private_leaderboard) {
        this.opt_in_private_leaderboard = opt_in_private_leaderboard;
    }

    public void setOpt_in_public_leaderboard(Boolean opt_in_public_leaderboard) {
        this.opt_in_public_leaderboard = opt_in_public_leaderboard;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public void setTelematicsid(String telematicsid) {
        this.telematicsid = telematicsid;
    }

    public void setVrm(String vrm) {
        this.vrm = vrm;
    }

    /**
     * String fields print inside quotes, so a null field appears as 'null', which looks the same
     * as the text "null".
     */
    @Override
    public String toString() {
        return "DriverUserDetailsFullDto{" +
                "telematicsid='" + telematicsid + '\'' +
                ", firstname='" + firstname + '\'' +
                ", surname='" + surname + '\'' +
                ", dob='" + dob + '\'' +
                ", email='" + email + '\'' +
                ", vrm='" + vrm + '\'' +
                ", region='" + region + '\'' +
                ", postcode='" + postcode + '\'' +
                ", gender='" + gender + '\'' +
                ", facebookid='" + facebookid + '\'' +
                ", loginId='" + loginId + '\'' +
                ", password='" + password + '\'' +
                ", leaderboardAlias='" + leaderboardAlias + '\'' +
                ", opt_in_private_leaderboard=" + opt_in_private_leaderboard +
                ", opt_in_public_leaderboard=" + opt_in_public_leaderboard +
                ", custom=" + custom +
                ", email_opt_in='" + email_opt_in + '\'' +
                '}';
    }
}
