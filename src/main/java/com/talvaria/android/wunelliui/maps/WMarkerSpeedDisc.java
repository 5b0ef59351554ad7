package com.talvaria.android.wunelliui.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

/**
 * A speed limit marker with text.
 * 
 * The marker is place on a route when a driver exceeds the speed limit.
 * 
 *
 */
public class WMarkerSpeedDisc extends View
{
	/**
	 * Same drawing as WMapSpeedMarkerDisc; any change to one needs to be made in both.
	 */
	private int limit = 30;
	
	private int size = 1;
	
	private RectF bounds;
	
	private float density;
	
	private final float inset = 3f;
	
	private Paint fillPaint;
	private Paint ringPaint;
	
	private final float textSizeDp = 10;
	private final float smallTextSizeDp = 8;
	private Paint textPaint;
	
	public WMarkerSpeedDisc(Context context) 
	{
		super(context);
		setupReusables(context);
	}

	private void setupReusables(Context context) 
	{
		// pixel density
		density = context.getResources().getDisplayMetrics().density;
		
		// pre-create the objects to minimise GC and layout
		
		// paint objects
		bounds = new RectF();
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setColor(Color.WHITE);
		fillPaint.setStyle(Paint.Style.FILL);
		
		ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		ringPaint.setStyle(Paint.Style.FILL);
		ringPaint.setColor(Color.RED);
		ringPaint.setDither(true);
		ringPaint.setStrokeWidth(density*inset);
		
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextSize(textSizeDp * density);
		textPaint.setTextAlign(Align.CENTER);
		textPaint.setColor(Color.BLACK);
		if(!isInEditMode())
		{
			Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/Transport-Heavy.ttf"); 
			if (font != null)
			{
				textPaint.setTypeface(font);
			}
		}
		
	}
	
	@Override
	protected void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);
		
		// draw a ring
		canvas.drawCircle(size/2f, size/2f, size/2f, ringPaint);
		canvas.drawCircle(size/2f, size/2f, size/2 - inset, fillPaint);
		
		// This baseline uses the text size before the adjustment below, so a three-digit limit
		// sits a little low on its first draw.
		int yPos = (int) ((size/2) + (textPaint.getTextSize() / 2f));
		
		// make text smaller if the limit has 3 digits rather than 2
		if(limit >= 100)
		{
			// 3 digits, so use a smaller pixel size
			textPaint.setTextSize(smallTextSizeDp * density);
		}
		
		// Integer limits of any sign or length are drawn as they are; four-digit values may
		// overflow the disc.
		canvas.drawText("" + limit, size/2f, yPos, textPaint);
	}

	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// calculate size
		size = getMeasuredWidth();
		
		// update the shape and bounds
		bounds.set(inset, inset, size - inset, size - inset);
		setMeasuredDimension(size, size);
	}
	
	public void setLimit(int limit)
	{
		// No invalidate here; the caller must trigger a redraw to show the new limit.
		this.limit = limit;
	}

	/**
	 * Constructor
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public WMarkerSpeedDisc(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		
		setupReusables(context);
	}

	/**
	 * Constructor
	 * @param context
	 * @param attrs
	 */
	public WMarkerSpeedDisc(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		setupReusables(context);
	}
}
