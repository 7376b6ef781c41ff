/*
 * Shows places near the coordinates held in the shared Global place and lets the user pick one as
 * the pickup address. loadData fetches the list on a background task into the places field and
 * fills the list on the UI thread, or shows an error dialog when the fetch yields null. Picking an
 * item stores it in current and runs GeocodeTask, which replaces the Global place with that
 * place's details and then moves on to PreOrderActivity when the profile is activated.
 */
package com.zenrozo.ntaxi.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.zenrozo.ntaxi.AbstractController;
import com.zenrozo.ntaxi.R;
import com.zenrozo.ntaxi.adapters.StringAdapter;
import com.zenrozo.ntaxi.global.Global;
import com.zenrozo.ntaxi.models.Place;
import com.zenrozo.ntaxi.models.Profile;
import com.zenrozo.ntaxi.util.DialogUtil;
import com.zenrozo.ntaxi.util.MenuFeature;
import com.zenrozo.ntaxi.util.ToastCustom;
import com.zenrozo.ntaxi.util.dialog.BaseDialog;
import com.zenrozo.ntaxi.util.dialog.ConsumingDialog;
import com.zenrozo.ntaxi.util.places.GooglePlacesConsumer;

import java.util.ArrayList;

public class PlacesActivity extends AbstractController implements GooglePlacesConsumer.CommunicationOutListener {
	public static final int RESULT_PLACES_OK = 10012;
	private ListView placeList;
	private Button back;
	private Button refresh;
	private ArrayList<Place> places;

	private ConsumingDialog progress = null;
	private Place current;
	
	private View.OnClickListener onBack = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}

	};

	private View.OnClickListener onRefresh = new View.OnClickListener() {
		public void onClick(View v) {
			loadData();
		}
	};

	private AdapterView.OnItemClickListener onAddressClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			current = places.get(pos);
			new GeocodeTask().execute();

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.places_screen);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		placeList = (ListView) findViewById(R.id.places_list);
		back = (Button) findViewById(R.id.btn_back);
		refresh = (Button) findViewById(R.id.btn_refresh);
		// The refresh button is hidden, so loading starts from onCreate below, though its listener
		// is still wired to loadData.
		refresh.setVisibility(View.GONE);

		refresh.setOnClickListener(onRefresh);
		back.setOnClickListener(onBack);
		loadData();
	}


	private void loadData() {
		// The dialog covers the fetch and is dismissed in onPostExecute before the result is
		// checked.
		progress = new ConsumingDialog(this, -1);
		progress.show();
		
		AsyncTask<String,Void,Void> task = new AsyncTask<String, Void, Void>(){

			@Override
			protected Void doInBackground(String... params) {
				GooglePlacesConsumer placesConsumer = new GooglePlacesConsumer();
				// The consumer reports a lost connection through onCommunicationOut on this
				// activity, which shows the network dialog.
				placesConsumer.setGooglePlaceCommunicationOutListener(PlacesActivity.this);
				places = placesConsumer.getPlaceList(Global.get().place.getLat(), Global.get().place.getLng());
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				progress.dismiss();
				if(places != null) setData();
				else showErrorDialog();
				super.onPostExecute(result);
			}
		};

		task.execute("");
	}

	private void showErrorDialog() {
		BaseDialog dialog = new BaseDialog(this, 
				R.drawable.ic_refresh, 
				-1,
				R.string.error_list_address,
				R.string.dialog_ok_button);
		dialog.show();
	}

	private void setData() {
		placeList.setAdapter(new StringAdapter(this, R.layout.simple_item, places));
		// The click listener is set only once data is present, so a tap always has a matching
		// entry in places.
		placeList.setOnItemClickListener(onAddressClick);
	}

	public void onCommunicationOut() {

		DialogUtil.getShutDownNetWork(this).show();
	}

	class GeocodeTask extends AsyncTask<Void, Void, String> {
		private ConsumingDialog consumeDialog;
		@Override
		protected void onPreExecute() {
			consumeDialog = new ConsumingDialog(PlacesActivity.this, -1);
			consumeDialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			Global.get().place  = GooglePlacesConsumer.getSinglePlace(current.getId());
			// The coordinates come from the chosen list item and overwrite those of the fetched
			// details.
			Global.get().place.setLat(current.getLat());
			Global.get().place.setLng(current.getLng());
			// An invalid place or a null street reaches onPostExecute as null and shows the error toast.
			return !Global.get().place.isValid() ? null : Global.get().place.getStreet();
		}

		@Override
		protected void onPostExecute(String result) {
			consumeDialog.dismiss();
			if(result != null) {
				Intent intent = new Intent(PlacesActivity.this, PreOrderActivity.class);
				// The observation is the observation_place string, a space and the chosen place's
				// neighborhood.
				intent.putExtra("observations", getResources().getString(R.string.observation_place) +" "+ current.getNeighborhood());
				// Without a profile, or with an activation value of 0 or less, the user is sent to
				// the profile flow instead and this screen stays open.
				if (Global.get().profile != null && Global.get().profile.getActivated() > 0) {
					startActivity(intent);
					finish();
				} else 	
					Profile.callTaxiNeedProfile(PlacesActivity.this, new MenuFeature(PlacesActivity.this, 0));
			} else {
				ToastCustom.makeText(PlacesActivity.this, R.string.error_get_address);
			}
		}
	}
}
