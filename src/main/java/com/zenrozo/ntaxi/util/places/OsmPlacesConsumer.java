/*
 * Fetches points of interest near a coordinate from the osmdroid bonus-pack Nominatim provider and
 * returns one new Place per point found, logging each description. Failures go to the optional
 * listener set through setGooglePlaceCommunicationOutListener.
 */
package com.zenrozo.ntaxi.util.places;

import android.util.Log;

import com.zenrozo.ntaxi.models.Place;

import java.util.ArrayList;

import org.osmdroid.bonuspack.location.NominatimPOIProvider;
import org.osmdroid.bonuspack.location.POI;
import org.osmdroid.util.GeoPoint;

public class OsmPlacesConsumer {

	public interface CommunicationOutListener {
		public void onCommunicationOut();
	}

	private CommunicationOutListener communicationOutListener;

	public void setGooglePlaceCommunicationOutListener(
			CommunicationOutListener communicationOutListener) {
		this.communicationOutListener = communicationOutListener;
	}

	/** The Google Places API key */
	public static final String CLIENT_SECRET = "YOUR_GOOGLE_API_KEY";

	public ArrayList<Place> getPlaceList(double Lat, double Lon) {
		ArrayList<Place> places = new ArrayList<Place>();
		try {
			NominatimPOIProvider poiProvider = new NominatimPOIProvider("");
			// Asks for at most 50 points in the bar/escola categories within a distance of 0.1
			// around the point.
			ArrayList<POI> pois = poiProvider.getPOICloseTo(new GeoPoint(Lat,
					Lon), "bar/escola", 50, 0.1);

			for (POI poi : pois) {
				Log.d("TAG",poi.mDescription);
				Place place = new Place();
				places.add(place);
			}
		} catch (Exception ex) {
			// Reached by any exception; the places added so far are still returned.
			if (communicationOutListener != null) {
				communicationOutListener.onCommunicationOut();
			}
			ex.printStackTrace();
		}
		return places;
	}
}
