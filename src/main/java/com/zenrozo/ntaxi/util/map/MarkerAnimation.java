/*
 * animateMarkerToGB reads the osmdroid marker's position as a LatLng, lets the given interpolator
 * pick each frame's point, and writes it back as an osmdroid GeoPoint. createDrawable turns any
 * view into a drawable at its own wanted size.
 */
package com.zenrozo.ntaxi.util.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.google.android.gms.maps.model.LatLng;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class MarkerAnimation {

	private static final long DURATION = 2000L;

	/** Slides the marker from where it is to the target over two seconds, redrawing the map. */
	public static void animateMarkerToGB(final Marker marker, final LatLng finalPosition,
			final LatLngInterpolator latLngInterpolator, final MapView map) {
		final LatLng startPosition = new LatLng(marker.getPosition().getLatitude(), marker.getPosition().getLongitude());
		// The Handler binds to the calling thread's looper, so the call must come from a thread
		// that has one, normally the main thread where the map may be touched.
		final Handler handler = new Handler();
		final long start = SystemClock.uptimeMillis();
		final Interpolator interpolator = new AccelerateDecelerateInterpolator();
		handler.post(new Runnable() {
			@Override
			public void run() {
				// t is clamped at 1 so the last frame lands exactly on the target and the loop
				// stops after it; each later frame is posted 16 ms on.
				float t = Math.min(1f, (SystemClock.uptimeMillis() - start) / (float) DURATION);
				LatLng position = latLngInterpolator.interpolate(interpolator.getInterpolation(t), startPosition, finalPosition);
				marker.setPosition(new GeoPoint(position.latitude, position.longitude));
				map.invalidate();
				if (t < 1) {
					handler.postDelayed(this, 16);
				}
			}
		});
	}

	/** Renders the view, at its own measured size, into a drawable. */
	public static Drawable createDrawable(Context context, View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// layout gives the view the bounds draw uses; a zero measured width or height makes
		// createBitmap throw.
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return new BitmapDrawable(context.getResources(), bitmap);
	}
}
