package com.talvaria.android.vanguard.devices;

import com.talvaria.android.vanguard.webservicepojo.GenericResponse;

/**
 * Java representation of the JSON response object
 */
public class UpdateDeviceResponse extends GenericResponse
{		
	/**
	 * The statuscode (from the web service)
	 */
	private int statusCode = 0;

	/**
	 * Holds the HTTP status, or 0 when no usable response was received; not part of the service's
	 * result code.
	 */
	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
}
