/*
 * Lets the user pick a location in one of two ways: typing street, number, neighbourhood and city
 * to geocode up to three matches, or choosing from nearby places fetched from Google Places around
 * the global place. On success both paths finish with a RESULT_OK intent carrying "observations",
 * "lat" and "lng". Picking a place runs GeocodeTask, which replaces Global's place with the
 * details fetched for that place's id. isSearching stops a second search from starting while one
 * runs, and touching any input field hides the suggestions and brings back the search button.
 * loadData runs on every onStart.
 */
package com.zenrozo.ntaxi.ui;

import android.app.Activity;
import android.content.Intent;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.zenrozo.ntaxi.R;
import com.zenrozo.ntaxi.adapters.AddressAdapter;
import com.zenrozo.ntaxi.adapters.StringAdapter;
import com.zenrozo.ntaxi.global.Global;
import com.zenrozo.ntaxi.models.Place;
import com.zenrozo.ntaxi.util.DialogUtil;
import com.zenrozo.ntaxi.util.dialog.BaseDialog;
import com.zenrozo.ntaxi.util.dialog.ConsumingDialog;
import com.zenrozo.ntaxi.util.places.GooglePlacesConsumer;
import com.dd.CircularProgressButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Address extends Activity implements GooglePlacesConsumer.CommunicationOutListener {

	CircularProgressButton button;
	EditText sreet;EditText number;EditText neighbourhood;EditText city;
	/**
	 * Set in SerachTask.onPreExecute and cleared in onPostExecute; clicks in between are ignored.
	 */
	boolean isSearching = false;

	ListView listSugestion;
	LinearLayout llSugestion;
	/**
	 * Written by SerachTask in the background; sugestionClick indexes it by list position, since
	 * it is the same list the adapter shows.
	 */
	List<android.location.Address> addresses = null;

	AddressAdapter addressAdapter;

	Geocoder geocoder;	
	private ListView placeList;
	private ArrayList<Place> places;
	private Place current;
	private ConsumingDialog progress = null;
	
	View.OnTouchListener focus = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			button.setVisibility(View.VISIBLE);
			llSugestion.setVisibility(View.GONE);
			// Returning false leaves the touch unconsumed, so the field still takes focus and the
			// cursor.
			return false;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.address_screen);

		button = (CircularProgressButton) findViewById(R.id.btn_search);
		listSugestion = (ListView) findViewById(R.id.sugestion_list);
		llSugestion = (LinearLayout) findViewById(R.id.llSugestion);
		placeList = (ListView) findViewById(R.id.places_list);
		
		sreet = (EditText) findViewById(R.id.sreet);
		number = (EditText) findViewById(R.id.number);
		neighbourhood = (EditText) findViewById(R.id.neighbourhood);
		city = (EditText) findViewById(R.id.city);

		button.setIndeterminateProgressMode(true);
		
		sreet.setOnTouchListener(focus);
		number.setOnTouchListener(focus);
		neighbourhood.setOnTouchListener(focus);
		city.setOnTouchListener(focus);

		geocoder = new Geocoder(this, Locale.getDefault());
		
		scrollView = (ScrollView) findViewById(R.id.first_wrapper);

		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isSearching) {
					// The four fields are joined with single spaces, so an empty one leaves a
					// double space, as in "Main 12  Springfield".
					String search = sreet.getText() + " " + number.getText() + " " + neighbourhood.getText() + " " + city.getText();
					new SerachTask().execute(search);
				}
			}
		});
		
		button.requestFocus();
		
		placeList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
              // Disallow the touch request for parent scroll on touch of child view
              scrollView.requestDisallowInterceptTouchEvent(true);
              return false;
            }
          });
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Since this runs on each onStart, coming back to the screen fetches the place list again
		// behind a progress dialog.
		loadData();
	}
	
	private void setData() {
		placeList.setAdapter(new StringAdapter(this, R.layout.simple_item, places));
		placeList.setOnItemClickListener(onAddressClick);
	}

	
	private AdapterView.OnItemClickListener onAddressClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {			
			// GeocodeTask reads this chosen place on its background thread.
			current = places.get(pos);
			new GeocodeTask().execute();
		}
	};
	class SerachTask extends AsyncTask<String, Void, List<android.location.Address>> {

		@Override
		protected void onPreExecute() {
			button.setProgress(CircularProgressButton.INDETERMINATE_STATE_PROGRESS);
			// Set on the UI thread before the background work starts, so the click guard takes
			// effect at once.
			isSearching = true;
		}

		@Override
		protected List<android.location.Address> doInBackground(String... params) {
			// With no query, null is returned and the addresses field is left as it was.
			if (params.length > 0) {
				try {
					// Asks for at most 3 matches. On IOException the field is emptied, so no
					// earlier search's list is shown.
					addresses = geocoder.getFromLocationName(params[0], 3);
				} catch (IOException e) {
					e.printStackTrace();
					addresses = null;
				}
				return addresses;
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<android.location.Address> result) {
			super.onPostExecute(result);
			button.setProgress(CircularProgressButton.IDLE_STATE_PROGRESS);
			isSearching = false;
			// Any match opens the suggestion list; exactly one also shows its first line in a
			// toast. None hides the suggestions.
			if (result != null && result.size() > 0) {
				llSugestion.setVisibility(View.VISIBLE);
				listSugestion.setAdapter(new AddressAdapter(Address.this, R.layout.simple_item, result));
				listSugestion.setOnItemClickListener(sugestionClick);
				// The search button stays hidden while suggestions show; the focus listener brings
				// it back.
				button.setVisibility(View.GONE);
			} else {
				llSugestion.setVisibility(View.GONE);
			}
			if (result != null && result.size() == 1) {
				Toast.makeText(Address.this, result.get(0).getAddressLine(0), Toast.LENGTH_LONG).show();
			}
		}
	}

	private AdapterView.OnItemClickListener sugestionClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			android.location.Address addres = addresses.get(position);
			Intent intent = new Intent(Address.this, MainActivity.class);
			// The observation is the localized place prefix followed by the match's feature name.
			intent.putExtra("observations", getResources().getString(R.string.observation_place) + " " + addres.getFeatureName());
			intent.putExtra("lat", addres.getLatitude());
			intent.putExtra("lng", addres.getLongitude());

			Address.this.setResult(RESULT_OK, intent);
			Address.this.finish();
		}
	};

	@Override
	public void onCommunicationOut() {
		// Shown when GooglePlacesConsumer reports that it lost communication.
		DialogUtil.getShutDownNetWork(this).show();	
	}
	
	/**
	 * Assigned in onCreate and used by the place list's touch listener.
	 */
	private ScrollView scrollView;

	private void loadData() {
		progress = new ConsumingDialog(this, -1);
		progress.show();
		
		new AsyncTask<String, Void, Void>() {

			@Override
			protected Void doInBackground(String... params) {
				GooglePlacesConsumer placesConsumer = new GooglePlacesConsumer();
				placesConsumer.setGooglePlaceCommunicationOutListener(Address.this);
				// A null list is treated as a failure and leads to the error dialog.
				places = placesConsumer.getPlaceList(Global.get().place.getLat(), Global.get().place.getLng());
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {				
				progress.dismiss();
				if (places != null) {
					setData();
				} else {
					showErrorDialog();
				}
				super.onPostExecute(result);
			}
		}.execute("");
	}
	/**
	 * Displays an error messages for list address problems.
	 */
	private void showErrorDialog() {
		BaseDialog dialog = new BaseDialog(this, R.drawable.ic_refresh, -1, R.string.error_list_address, R.string.dialog_ok_button);
		dialog.show();
	}

	class GeocodeTask extends AsyncTask<Void, Void, String> {

		private ConsumingDialog consumeDialog;
		
		@Override
		protected void onPreExecute() {
			consumeDialog = new ConsumingDialog(Address.this, -1);
			consumeDialog.show();
		}
		
		@Override
		protected String doInBackground(Void... params) {
			// The global place is replaced by the details for the chosen id, and its coordinates
			// are then overwritten with the list entry's.
			Global.get().place = GooglePlacesConsumer.getSinglePlace(current.getId());
			Global.get().place.setLat(current.getLat());
			Global.get().place.setLng(current.getLng());
			if (!Global.get().place.isValid()) {
				// Returns null for an invalid place, which onPostExecute treats as a cancel.
				return null;
			}
			return Global.get().place.getStreet();
		}
		
		@Override
		protected void onPostExecute(String result) {
			consumeDialog.dismiss();
			if (result != null) {
				Intent intent = new Intent(Address.this, MainActivity.class);
				// The street result only signals success; the intent carries the neighbourhood and
				// coordinates of the chosen entry.
				intent.putExtra("observations", getResources().getString(R.string.observation_place) + " " + current.getNeighborhood());
				intent.putExtra("lat", current.getLat());
				intent.putExtra("lng", current.getLng());
				Address.this.setResult(RESULT_OK, intent);
				
			} else {
				// Global's place has already been replaced even when the result is canceled.
				Address.this.setResult(RESULT_CANCELED);
			}
			Address.this.finish();
		}
	}
}
