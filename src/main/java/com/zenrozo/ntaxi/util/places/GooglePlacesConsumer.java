/*
 * Looks up places through Google's Places web service with blocking HTTP GETs and turns the JSON
 * replies into Place objects. getPlaceList runs a nearby search and keeps each result that
 * Place.fromVenue accepts, reporting failures to an optional listener. getSinglePlace fetches one
 * place's details and fills street, number, city and neighborhood from its address components.
 * Both read BASE_URL on each call, so a reassigned value applies to later requests.
 */
package com.zenrozo.ntaxi.util.places;

import com.zenrozo.ntaxi.global.Global;
import com.zenrozo.ntaxi.models.Place;

import java.net.URI;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class GooglePlacesConsumer {

	public interface CommunicationOutListener {
		public void onCommunicationOut();
	}

	private CommunicationOutListener communicationOutListener;

	public void setGooglePlaceCommunicationOutListener(
			CommunicationOutListener communicationOutListener) {
		this.communicationOutListener = communicationOutListener;
	}

	/** Google's web services; CrashReport sets it from google_api_url. */
	public static String BASE_URL = "https://maps.googleapis.com/maps/api/";

	/** The Google Places API key */
	public static final String CLIENT_SECRET = "YOUR_GOOGLE_API_KEY";

	/**
	 * Searches a 500 m radius around the point, so -23.5 and -46.6 become location=-23.5,-46.6.
	 * Any network or JSON failure notifies the listener and returns the places parsed so far,
	 * possibly none, never null.
	 */
	public ArrayList<Place> getPlaceList(double Lat, double Lon) {
		ArrayList<Place> places = new ArrayList<Place>();

		URI serverAddress;
		try {
			serverAddress = new URI(
					BASE_URL + "place/search/json?"
							+ "key=" + CLIENT_SECRET + "&location="
							+ Double.toString(Lat) + "," + Double.toString(Lon)
							+ "&radius=" + "500" + "&sensor=false");

			HttpGet uri = new HttpGet(serverAddress);

			DefaultHttpClient h_client = new DefaultHttpClient();

			HttpResponse h_response = h_client.execute(uri);
			String response = Global.get().getStringFromBuffer(
					h_response.getEntity().getContent());

			JSONObject result = new JSONObject(response);

			// A reply without results yields an empty list and does not notify the listener.
			if (result.has("results")) {
				JSONArray resultList = result.getJSONArray("results");
				int qt = resultList.length();
				for (int x = 0; x < qt; x++) {
					Place place = new Place();
					if (place.fromVenue(resultList.getJSONObject(x))) {
						places.add(place);
					}
				}
			}
		} catch (Exception e) {
			if (communicationOutListener != null) {
				communicationOutListener.onCommunicationOut();
			}
			e.printStackTrace();
		}
		return places;
	}
	
	/**
	 * Returns a Place marked invalid when the request, the expected JSON shape or the vicinity
	 * check fails, and a valid one otherwise; it never returns null.
	 */
	public static Place getSinglePlace(String reference) {
        Place place;
		String url = "";
		url = BASE_URL + "place/details/json";
		url = url + "?language=pt-BR";
		url = url + "&reference=" + reference;
		url = url + "&key=" + CLIENT_SECRET;
		url = url + "&sensor=true";
		
		try {
			HttpGet uri = new HttpGet(url);

			DefaultHttpClient h_client = new DefaultHttpClient();

			HttpResponse h_response = h_client.execute(uri);
			String resultString = Global.get().getStringFromBuffer(h_response.getEntity().getContent());
			
			// Get address_components
			 
			JSONArray address_components = (new JSONObject(resultString))
					.getJSONObject("result").getJSONArray("address_components");
			int x = address_components.length();

			String number = null;
			String street = null;
			String cidade = null;
			String bairro = null;

			// A component may carry several types; when two components share a type, the later one
			// wins.
			for (int i = 0; i < x; i++) {
				JSONArray types = address_components.getJSONObject(i)
						.getJSONArray("types");
				int y = types.length();
				for (int z = 0; z < y; z++) {
					String componentType= types.getString(z);
					if (componentType.equalsIgnoreCase("street_number")) {
						number = address_components.getJSONObject(i).getString("long_name");
					}
					if (componentType.equalsIgnoreCase("route")) {
						street = address_components.getJSONObject(i).getString("long_name");
					}
					if (componentType.equalsIgnoreCase("locality")) {
						cidade = address_components.getJSONObject(i).getString("long_name");
					}
					if (componentType.equalsIgnoreCase("sublocality")) {
						bairro = address_components.getJSONObject(i).getString("long_name");
					}
				}
			}
			// A result without "vicinity" makes the place invalid
			(new JSONObject(resultString))
					.getJSONObject("result").getString("vicinity");
					
			place = new Place();
			
			// Set address

			place.setStreet(street);
			// City and neighborhood are set only when found, so Place keeps its own values
			// otherwise, while street is set even when null.
			if (cidade != null) {
				place.setCity(cidade);
			}
			
			try {
				// A missing or non-numeric street number, such as null or "12-14", falls back to
				// 0.
				place.setNumber(Integer.parseInt(number));
			} catch (Exception e) {
				place.setNumber(0);
			}

			// Set neighborhood
			if (bairro != null) {
				place.setNeighborhood(bairro);

			}
			place.setValid(true);	
		} catch (Exception e) {
			place = new Place();
			place.setValid(false);
		}
		return place;
	}
}
