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
 * A braking marker disc showing an exclamation mark.
 * 
 * The marker is placed along the route when a driver is breaking too hard.
 * 
 *
 */
public class WMapBrakingMarkerDisc extends View
{
	/**
	 * Starts at 1 until onMeasure sets the measured width, so a draw before measuring paints a
	 * tiny disc.
	 */
	private int size = 1;
	
	private RectF bounds;
	
	private float density;
	
	private final float inset = 3f;
	
	private Paint fillPaint;
	private Paint ringPaint;
	
	private final float textSizeDp = 12;
	private Paint textPaint;
	
	public WMapBrakingMarkerDisc(Context context) 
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
		// The ring is drawn with FILL style, so this stroke width has no effect on the output.
		ringPaint.setStrokeWidth(density*inset);
		
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextSize(textSizeDp * density);
		textPaint.setTextAlign(Align.CENTER);
		textPaint.setColor(Color.BLACK);
		// Asset fonts are skipped in the layout editor preview, which falls back to the default
		// typeface.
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
		// Drawing the white disc over the red one leaves a red ring inset pixels wide; size/2 is
		// integer division, so with size 41 the inner radius is 17.
		canvas.drawCircle(size/2f, size/2f, size/2 - inset, fillPaint);
		
		// Baseline is half the text size below the centre, which roughly centres the glyph
		// vertically; with size 40 and text size 24 it lands at 32.
		int yPos = (int) ((size/2) + (textPaint.getTextSize() / 2f));
		
		// The 4 pixel shift left is applied even though the text is already centre aligned.
		canvas.drawText("!", (size/2 - 4), yPos, textPaint);
	}

	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// calculate size
		size = getMeasuredWidth();
		
		// update the shape and bounds
		bounds.set(inset, inset, size - inset, size - inset);
		// Forces a square using the measured width, so the height spec is ignored.
		setMeasuredDimension(size, size);
	}
	
	/**
	 * Constructor
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public WMapBrakingMarkerDisc(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		
		setupReusables(context);
	}

	/**
	 * Constructor
	 * @param context
	 * @param attrs
	 */
	public WMapBrakingMarkerDisc(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		setupReusables(context);
	}
}
