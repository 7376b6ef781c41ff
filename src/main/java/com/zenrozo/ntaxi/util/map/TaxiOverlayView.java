/*
 * onMeasure sizes the view from the labels alone, ignoring the parent's specs, and onDraw fills
 * that size with a 42 dp rounded bubble and a 10 dp tip ending at the bottom centre.
 */
package com.zenrozo.ntaxi.util.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/** The taxi pin: a bubble with the distance and time labels on two lines, pointing down. */
public class TaxiOverlayView extends View {

	private final String distanceLabel, timeLabel;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;

	public TaxiOverlayView(Context context, String distanceLabel, String timeLabel) {
		super(context);
		this.distanceLabel = distanceLabel;
		this.timeLabel = timeLabel;
		density = context.getResources().getDisplayMetrics().density;
		paint.setTextSize(13 * density);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float text = Math.max(paint.measureText(distanceLabel), paint.measureText(timeLabel));
		// Width is the wider label plus 8 dp each side: at density 2 with labels of 60 and 80 px
		// this gives 112 by 104 px.
		setMeasuredDimension((int) (text + 16 * density), (int) (52 * density));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth(), bubble = 42 * density;
		paint.setColor(Color.rgb(255, 204, 0));
		canvas.drawRoundRect(new RectF(0, 0, w, bubble), 6 * density, 6 * density, paint);
		Path tip = new Path();
		tip.moveTo(w / 2 - 8 * density, bubble);
		tip.lineTo(w / 2, getHeight());
		tip.lineTo(w / 2 + 8 * density, bubble);
		tip.close();
		canvas.drawPath(tip, paint);
		// The shared paint switches to black for the text and gets the bubble colour back at the
		// start of each draw; the text y values are baselines, centred by Align.CENTER.
		paint.setColor(Color.BLACK);
		canvas.drawText(distanceLabel, w / 2, 18 * density, paint);
		canvas.drawText(timeLabel, w / 2, 35 * density, paint);
	}
}
