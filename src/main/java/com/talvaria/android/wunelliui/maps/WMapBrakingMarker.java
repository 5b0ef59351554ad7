/*
 * Builds a braking-event map marker by inflating a layout into this RelativeLayout and sizing it
 * to the pixel dimensions of a drawable. All three constructors call setUpReusables after super,
 * so every construction path gets the same children and size.
 */
package com.talvaria.android.wunelliui.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.talvaria.android.vanguard.R;

public class WMapBrakingMarker extends RelativeLayout 
{
	// private constants from resources
	private final static int brakingIconId = R.drawable.ic_marker_speed_backing;

	public WMapBrakingMarker(Context context) 
	{
		super(context);
		setUpReusables(context);
	}

	
	private void setUpReusables(Context context) 
	{
		// make the view
		inflate(context, R.layout.wmarker_brake, this);
		
		// initialise the icon image dimensions
		BitmapFactory.Options opt = new BitmapFactory.Options();
	    // Turning off density scaling decodes the drawable at its stored pixel size, so the
	    // marker's width and height match the raw image rather than a screen-scaled copy.
	    opt.inScaled = false;
	    Bitmap iconBitmap = BitmapFactory.decodeResource(getResources(), 
	    		brakingIconId, opt);

	    int w = iconBitmap.getWidth();
	    int h = iconBitmap.getHeight();
	    
	    // set the size of the control
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(w, h);
		// Fixed layout params give the marker a definite size even before it is added to a parent.
		setLayoutParams(params);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) 
	{	
		super.onLayout(changed, l, t, r, b);
	}
	
	/**
	 * Constructor
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public WMapBrakingMarker(Context context, AttributeSet attrs, int defStyle) 
	{
		// Inflation has to follow super, because the children are added to this already
		// constructed view.
		super(context, attrs, defStyle);
		
		setUpReusables(context);
	}

	/**
	 * Constructor
	 * @param context
	 * @param attrs
	 */
	public WMapBrakingMarker(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		setUpReusables(context);
	}
}
