package com.talvaria.android.wunelliui.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.talvaria.android.vanguard.R;

/**
 * The disc part of a route marker. 
 * This may draw an icon or a shape.
 *
 */
public class WMapRouteMarkerDisc extends View
{
	public final static int TYPE_START = 1;
	public final static int TYPE_END = 2;
	
	/**
	 * The default start type needs no bitmap, so onDraw is safe before setType is called.
	 */
	private int type = TYPE_START;
	
	private int size = 1;
	
	private RectF bounds;
	
	private Paint paint;
	
	/**
	 * Only non-null while type is TYPE_END; setType is the only place it is loaded.
	 */
	private Bitmap endBitmap;
	
	public WMapRouteMarkerDisc(Context context) 
	{
		super(context);
		setupReusables(context);
	}

	private void setupReusables(Context context) 
	{
		// pre-create the objects to minimise GC and layout
		
		// paint objects
		bounds = new RectF();
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.GREEN);
		paint.setStyle(Paint.Style.FILL);
	}
	
	@Override
	protected void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);
		
		switch(type)
		{
		case TYPE_END:
			
			// draw a picture
			canvas.drawBitmap(endBitmap, null, bounds, null);
			break;
			
		case TYPE_START:
		// Any unexpected type falls back to the green start disc.
		default:
			
			// draw a disc
			float halfSize = size / 2f;
			canvas.drawCircle(halfSize, halfSize, halfSize, paint);
			break;
		}
		
	}

	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// calculate size
		size = getMeasuredWidth();
		
		// update the shape and bounds
		bounds.set(0, 0, size, size);
		// Keeps the view square at its measured width so the circle and bitmap are not distorted.
		setMeasuredDimension(size, size);
	}

	/**
	 * Constructor
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public WMapRouteMarkerDisc(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		
		setupReusables(context);
	}

	/**
	 * Constructor
	 * @param context
	 * @param attrs
	 */
	public WMapRouteMarkerDisc(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		setupReusables(context);
	}
	
	/**
	 * Sets the type of the marker.
	 * @param type either WMapRouteMarkerDisc.TYPE_START or WMapRouteMarkerDisc.TYPE_END
	 */
	public void setType(int type)
	{
		// Only the two known constants are kept; anything else becomes TYPE_START.
		if(type == TYPE_START || type == TYPE_END)
		{
			this.type = type;
		}
		else
		{
			// if type is invalid, use the default
			this.type = TYPE_START;
		}
		
		// load the appropriate icon
		if(this.type == TYPE_END)
		{
			// Decodes again on every TYPE_END call rather than caching the bitmap.
			endBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_marker_fill_end);
		}
		else
		{
			endBitmap = null;
		}
	}
}
