/*
 * reverseGeocode starts from a Place holding the given coordinates and fills its other fields only
 * from the first result; valid becomes true only when that result has been read through. On a JSON
 * error the fields set so far stay but valid stays false. The call blocks on the network, and the
 * listener must be set before it to hear of IO failures.
 */
package com.zenrozo.ntaxi.util.map;

import com.zenrozo.ntaxi.global.Global;
import com.zenrozo.ntaxi.util.places.GooglePlacesConsumer;

import com.zenrozo.ntaxi.models.Place;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reverse geocoding through the Google Geocoding web API. It never returns null: a point it cannot
 * resolve gives an invalid Place, and a network failure also tells the error listener (on the
 * caller's background thread).
 */
public class Geocoder {

	public interface ScareUserInterface {
		void scare();
	}

	private ScareUserInterface onErrorListener;

	public void setOnErrorListener(ScareUserInterface onErrorListener) {
		this.onErrorListener = onErrorListener;
	}

	public Place reverseGeocode(double lat, double lng, String apiKey) {
		Place place = new Place();
		place.setLat(lat);
		place.setLng(lng);
		try {
			// Locale.US keeps a decimal point in %f, e.g. "1.500000,2.250000"; a comma locale
			// would corrupt the latlng pair.
			URL url = new URL(GooglePlacesConsumer.BASE_URL + "geocode/json?latlng=" + String.format(Locale.US, "%f,%f", lat, lng)
					+ "&key=" + URLEncoder.encode(apiKey, "UTF-8"));
			InputStream in = url.openConnection().getInputStream();
			JSONObject json = new JSONObject(Global.get().getStringFromBuffer(in));
			in.close();
			JSONArray results = json.optJSONArray("results");
			// Any status but OK, or no results, returns the Place still invalid.
			if (!"OK".equals(json.optString("status")) || results == null || results.length() == 0) {
				return place;
			}
			JSONObject result = results.getJSONObject(0);
			// The formatted address is only a fallback: a route component below replaces it with
			// the street name.
			place.setStreet(result.optString("formatted_address"));
			String neighborhood = null, city = null;
			JSONArray components = result.getJSONArray("address_components");
			for (int i = 0; i < components.length(); i++) {
				JSONObject component = components.getJSONObject(i);
				// Matching quoted names in the array's JSON text avoids partial hits, so
				// "\"locality\"" does not match sublocality, while the sublocality check leaves
				// its quote open so every sublocality level matches; the first neighborhood and
				// city win, but a later route or number overwrites.
				String types = component.getJSONArray("types").toString();
				String name = component.getString("long_name");
				if (types.contains("\"route\"")) {
					place.setStreet(name);
				} else if (types.contains("\"street_number\"")) {
					// Keeps the leading digits: "123A" gives "0123", so 123, while "s/n" gives
					// "0", so 0; the added zero keeps parseInt away from an empty string.
					place.setNumber(Integer.parseInt("0" + name.replaceAll("\\D.*", "")));
				} else if (neighborhood == null && (types.contains("\"sublocality") || types.contains("\"neighborhood\""))) {
					neighborhood = name;
				} else if (city == null && (types.contains("\"locality\"") || types.contains("\"administrative_area_level_2\""))) {
					city = name;
				}
			}
			place.setNeighborhood(neighborhood);
			place.setCity(city);
			place.setValid(true);
		} catch (IOException e) {
			if (onErrorListener != null) {
				onErrorListener.scare();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return place;
	}
}
