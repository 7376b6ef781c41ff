/*
 * Animates a view's width from one value to another over 200 ms by rewriting its layout width on
 * each frame.
 */
package com.zenrozo.ntaxi.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ResizeAnimation extends Animation {
	private float toWidth, fromWidth;
	private View view;
		
	
	public ResizeAnimation(View v, float fromWidth, float toWidth) {
		this.toWidth = toWidth;
		this.fromWidth = fromWidth;
		this.view = v;
		setDuration(200);
	}

	public float getToWidth() {
		return toWidth;
	}

	public void setToWidth(float toWidth) {
		this.toWidth = toWidth;
	}

	public float getFromWidth() {
		return fromWidth;
	}

	public void setFromWidth(float fromWidth) {
		this.fromWidth = fromWidth;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Linear blend: from 100 to 300 at interpolatedTime 0.5 gives 200, truncated to whole
		// pixels.
		float width = (toWidth - fromWidth) * interpolatedTime + fromWidth;
		// The view must already have layout params; requestLayout makes the new width take effect.
		ViewGroup.LayoutParams p = view.getLayoutParams();
		p.width = (int) width;
		view.requestLayout();
	}
}
