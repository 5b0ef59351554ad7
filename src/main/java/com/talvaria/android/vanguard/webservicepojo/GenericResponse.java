package com.talvaria.android.vanguard.webservicepojo;

import com.google.gson.annotations.Expose;

/**
 * Result envelope of every service reply; a result code of 1 means success.
 */
public class GenericResponse {

	/**
	 * Stays 0 when the reply lacks a result code, which is not the success value 1.
	 */
	@Expose
	private int resultcode;
	@Expose
	private String resultmessage;

	public int getResultcode() {
		return resultcode;
	}

	public String getResultmessage() {
		return resultmessage;
	}

	public void setResultcode(int resultcode) {
		this.resultcode = resultcode;
	}

	public void setResultmessage(String resultmessage) {
		this.resultmessage = resultmessage;
	}
}
