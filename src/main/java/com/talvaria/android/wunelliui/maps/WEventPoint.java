package com.talvaria.android.wunelliui.maps;

/**
 * A route point that also carries the speed limit and recorded speed at that moment, both in the
 * unit given by metric.
 */
public class WEventPoint extends WRoutePoint
{
	// private variables
	private final double limit;
	private final double actual;
	/**
	 * True means limit and actual are in kilometre-based units; nothing here converts between
	 * systems.
	 */
	private final boolean metric;
	
	/**
	 * Constructor
	 * @param dateTime the date and time this point was recorded
	 * @param latitude of the point
	 * @param longitude of the point
	 * @param limit the speed limit
	 * @param actual the recorded speed
	 * @param metric true if measurements are in kilometers
	 */
	public WEventPoint(long dateTime, double latitude, double longitude, double limit, double actual, boolean metric)
	{
		super(dateTime, latitude, longitude);
		this.limit = limit;
		this.actual = actual;
		this.metric = metric;
	}

	/**
	 * Getter
	 * @return the recorded speed.
	 */
	public double getActual()
	{
		return actual;
	}
	
	/**
	 * Getter
	 * @return the speed limit.
	 */
	public double getLimit()
	{
		return limit;
	}

	/**
	 * Getter
	 * @return true if the measurement system is metric.
	 */
	public boolean getMetric() 
	{
		return metric;
	}
}
