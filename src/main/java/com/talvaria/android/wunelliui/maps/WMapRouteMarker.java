package com.talvaria.android.wunelliui.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.talvaria.android.vanguard.R;

/**
 * Marks the start or end-point of a route on a Google Map.
 */
public class WMapRouteMarker extends RelativeLayout 
{
	// private constants from resources
	private final static int brakingIconId = R.drawable.ic_marker_speed_backing;
	
	// the disc drawn with the marker icon
	private WMapRouteMarkerDisc disc;

	public WMapRouteMarker(Context context) 
	{
		super(context);
		setUpReusables(context);
	}

	
	/**
	 * Order matters: the layout must be inflated before findViewById can find the disc.
	 */
	private void setUpReusables(Context context) 
	{
		// make the view
		inflate(context, R.layout.wmarker_route, this);
		
		// get the disc
		disc = (WMapRouteMarkerDisc) findViewById(R.id.widget_mapicon_disc);
		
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
	
	/**
	 * Sets the type of the marker.
	 * @param type either WMapRouteMarkerDisc.TYPE_START or WMapRouteMarkerDisc.TYPE_END
	 */
	public void setType(int type)
	{
		// Null check keeps setType harmless when the inflated layout has no disc.
		if(disc != null)
		{
			disc.setType(type);
		}
	}
	
	/**
	 * Constructor
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public WMapRouteMarker(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		
		setUpReusables(context);
	}

	/**
	 * Constructor
	 * @param context
	 * @param attrs
	 */
	public WMapRouteMarker(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		setUpReusables(context);
	}
}
