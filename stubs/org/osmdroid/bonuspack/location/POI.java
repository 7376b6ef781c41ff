/*
 * Stand-in for osmbonuspack's POI (osmbonuspack is not served by any registry): a point of
 * interest's description.
 */
package org.osmdroid.bonuspack.location;

public class POI {
    public String mDescription;
}
