/*
 * Thin osmdroid OverlayItem subclass whose two constructors pass the optional uid, the title, the
 * snippet or description and the point unchanged to the base item.
 */
package com.zenrozo.ntaxi.util.overlay;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

public class CustomOverlay extends OverlayItem {

	public CustomOverlay(String aTitle, String aSnippet, IGeoPoint aGeoPoint) {
		super(aTitle, aSnippet, aGeoPoint);
	}

	public CustomOverlay(String aUid, String aTitle, String aDescription,
			IGeoPoint aGeoPoint) {
		super(aUid, aTitle, aDescription, aGeoPoint);
	}


}
