/*
 * Google Maps itemized overlay whose items come from the mOverlays list: createItem and size read
 * it, and populate() is called after each change so the base class rebuilds its items. addOverlay
 * keeps a single item and addOverlayAndNotCleanIt appends one. When a context was given, a tap
 * switches the tapped item's marker to the selected-cab pin.
 */
package com.zenrozo.ntaxi.util.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.zenrozo.ntaxi.R;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public class TaxiOverlay extends ItemizedOverlay<OverlayItem> {

	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

	private Context context;

	public TaxiOverlay(Context context, Drawable defaultMarker) {
		super(boundCenterBottom(defaultMarker));
		this.context = context;
		populate();
	}

	public TaxiOverlay(Drawable defaultMarker) {
		super(boundCenterBottom(defaultMarker));
		populate();
	}

	public TaxiOverlay(Drawable defaultMarker, ArrayList<OverlayItem> overlays) {
		super(boundCenterBottom(defaultMarker));
		// The caller's list is kept by reference, so it becomes the overlay's backing store.
		mOverlays = overlays;
		populate();
	}

	public void addOverlay(OverlayItem overlay) {
		// Clearing first leaves the overlay holding only this item.
		clear();
		mOverlays.add(overlay);
		populate();
		boundCenter(overlay.getMarker(0));
	}

	
	public void addOverlayAndNotCleanIt(OverlayItem overlay) {
		mOverlays.add(overlay);
		populate();
		boundCenter(overlay.getMarker(0));
	}
	
	public void clear() {
		mOverlays.clear();
		// Resets focus so the base class keeps no index into the emptied list.
		setLastFocusedIndex(-1);
		populate();
	}

	/** Draws the items without their shadow. */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, false);
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

	@Override
	protected boolean onTap(int index) {

		if (context != null) {
			OverlayItem item = mOverlays.get(index);
			Drawable marker = context.getResources().getDrawable(
					R.drawable.pin_cab_select);
			item.setMarker(boundCenterBottom(marker));
		}

		return super.onTap(index);
	}

}
