package com.talvaria.android.wunelliui.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * A point on a route.
 *
 */
public class WRoutePoint 
{
	/**
	 * Stored as given; the unit and epoch are whatever the caller provides.
	 */
	private final long dateTime;
	private final LatLng latLng;
	
	/**
	 * Constructor
	 * @param dateTime the date and time the point was recorded
	 * @param latitude of point
	 * @param longitude of point
	 */
	public WRoutePoint(long dateTime, double latitude, double longitude)
	{
		this.dateTime = dateTime;
		// Built once in the constructor; LatLng clamps latitude to the range -90 to 90 and wraps
		// longitude into the range -180 to 180.
		this.latLng = new LatLng(latitude, longitude);
	}

	/**
	 * Getter
	 * @return the date and time of the point
	 */
	public long getDateTime() 
	{
		return dateTime;
	}

	/**
	 * Getter
	 * @return the latitude and longitude of the point
	 */
	public LatLng getLatLng() 
	{
		return latLng;
	}

}
