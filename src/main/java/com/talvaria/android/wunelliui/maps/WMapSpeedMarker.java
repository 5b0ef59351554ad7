package com.talvaria.android.wunelliui.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.talvaria.android.vanguard.R;

/**
 * A speed limit marker that can be placed on a Google Map.
 */
public class WMapSpeedMarker extends RelativeLayout 
{
	// private constants from resources
	private final static int brakingIconId = R.drawable.ic_marker_speed_backing;
	
	// the disc drawn with the marker icon
	private WMapSpeedMarkerDisc disc;

	public WMapSpeedMarker(Context context) 
	{
		super(context);
		setUpReusables(context);
	}

	
	private void setUpReusables(Context context) 
	{
		// make the view
		inflate(context, R.layout.wmarker_speed, this);
		
		// get the disc
		disc = (WMapSpeedMarkerDisc) findViewById(R.id.widget_mapicon_disc);
		
		// initialise the icon image dimensions
		BitmapFactory.Options opt = new BitmapFactory.Options();
	    opt.inScaled = false;
	    Bitmap iconBitmap = BitmapFactory.decodeResource(getResources(), 
	    		brakingIconId, opt);

	    int w = iconBitmap.getWidth();
	    int h = iconBitmap.getHeight();
	    
	    // set the size of the control
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(w, h);
		setLayoutParams(params);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) 
	{	
		super.onLayout(changed, l, t, r, b);
	}
	
	/**
	 * Sets the new speed limit for the speed marker.
	 * @param limit the new limit in km/h or mph
	 */
	public void setLimit(int limit)
	{
		// Unlike WMapRouteMarker.setType there is no null check on disc.
		disc.setLimit(limit);
	}
	
	/**
	 * Constructor
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public WMapSpeedMarker(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		
		setUpReusables(context);
	}

	/**
	 * Constructor
	 * @param context
	 * @param attrs
	 */
	public WMapSpeedMarker(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		setUpReusables(context);
	}
}
