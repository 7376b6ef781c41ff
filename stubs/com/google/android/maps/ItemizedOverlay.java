/*
 * Stand-in for the retired Google Maps v1 add-on's ItemizedOverlay (the add-on is not served by any
 * registry): keeps the items the subclass hands out through size() and createItem() at populate(),
 * and the focused index; the add-on's map renderer is not here, so draw() paints nothing.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> {
    private final ArrayList<Item> items = new ArrayList<Item>();
    private int lastFocusedIndex = -1;

    /**
     * defaultMarker is ignored here; the add-on draws it for items that have no marker of their
     * own.
     */
    public ItemizedOverlay(Drawable defaultMarker) {
    }

    protected static Drawable boundCenterBottom(Drawable balloon) {
        balloon.setBounds(-balloon.getIntrinsicWidth() / 2, -balloon.getIntrinsicHeight(),
                balloon.getIntrinsicWidth() / 2, 0);
        return balloon;
    }

    protected static Drawable boundCenter(Drawable balloon) {
        if (balloon != null) {
            balloon.setBounds(-balloon.getIntrinsicWidth() / 2, -balloon.getIntrinsicHeight() / 2,
                    balloon.getIntrinsicWidth() / 2, balloon.getIntrinsicHeight() / 2);
        }
        return balloon;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    protected final void populate() {
        items.clear();
        for (int i = 0; i < size(); i++) {
            items.add(createItem(i));
        }
    }

    protected void setLastFocusedIndex(int i) {
        lastFocusedIndex = i;
    }

    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    protected boolean onTap(int index) {
        lastFocusedIndex = index;
        return true;
    }
}
