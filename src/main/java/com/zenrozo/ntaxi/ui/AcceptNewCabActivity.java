/*
 * Shows the driver and car offered for a ride, first from intent extras and then from server data,
 * and lets the passenger accept or refuse it. After onCreate, a chain of delayed rideInformation
 * requests runs on statusHandler: each reply either ends the chain on a server cancellation or
 * schedules the next poll 15 seconds later. onDestroy drops any poll still waiting. Accepting
 * forwards the ride extras to FollowOrderActivity; refusing sends rideCancel and, on success,
 * deletes the last local ride record.
 */
package com.zenrozo.ntaxi.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrozo.ntaxi.AbstractController;
import com.zenrozo.ntaxi.R;
import com.zenrozo.ntaxi.database.DatabaseUtil;
import com.zenrozo.ntaxi.models.Car;
import com.zenrozo.ntaxi.models.Driver;
import com.zenrozo.ntaxi.util.ServiceConsumer;
import com.zenrozo.ntaxi.util.ToastCustom;
import com.zenrozo.ntaxi.util.dialog.BaseDialog;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapFault;

public class AcceptNewCabActivity extends AbstractController implements View.OnClickListener {

	/**
	 * Milliseconds between status polls: 15000 is 15 seconds.
	 */
	private static final int STATUS_DELAY = 15000;

	private TextView txtCarName;
	private TextView txtCarModel;
	private TextView txtCarYear;
	private TextView txtDriverName;

	private ImageView imgCar;
	private ImageView imgDriver;

	private RatingBar carRating;
	private RatingBar driverRating;

	private Button btnYes;
	private Button btnNo;

	/**
	 * Written by LoadImage on its background thread and read in onPostExecute on the main thread.
	 */
	private Bitmap mapCar = null;
	private Bitmap mapDriver = null;
	private Driver driver = null;
	/**
	 * Made with the activity on the main thread, so the queued poll runnables run there.
	 */
	private Handler statusHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.accept_new_cab);

		// capture button clicks
		btnYes = (Button) findViewById(R.id.btn_confirm_call_taxi);
		btnYes.setOnClickListener(this);

		btnNo = (Button) findViewById(R.id.btn_cancel_c_all);
		btnNo.setOnClickListener(this);

		carRating = (RatingBar) findViewById(R.id.car_rating);
		driverRating = (RatingBar) findViewById(R.id.driver_rating);
		imgCar = (ImageView) findViewById(R.id.car_image);
		imgDriver = (ImageView) findViewById(R.id.driver_image);
		txtCarName = (TextView) findViewById(R.id.car_name);
		txtCarModel = (TextView) findViewById(R.id.car_model);
		txtCarYear = (TextView) findViewById(R.id.car_year);
		txtDriverName = (TextView) findViewById(R.id.driver_name);

		// Details from the intent come first; the zero-delay poll is only posted, so it runs after
		// onCreate returns.
		loadDetails();
		searchForRide(0);
	}

	private void loadDetails() {
		Intent it = getIntent();
		if (it != null) {
			String extra = it.getStringExtra("driverName");
			if (extra != null)
				txtDriverName.setText(extra);

			extra = it.getStringExtra("brand");
			if (extra != null)
				txtCarName.setText(extra);

			extra = it.getStringExtra("carModel");
			if (extra != null)
				txtCarModel.setText(extra);

			extra = it.getStringExtra("carYear");
			if (extra != null)
				txtCarYear.setText(extra);

			extra = it.getStringExtra("driverRating");
			// Float.parseFloat rejects text such as "4,5", which then shows 5 stars; an absent
			// extra keeps the layout's rating.
			if (extra != null) {
				try {
					driverRating.setRating(Float.parseFloat(extra));
				} catch (NumberFormatException e) {
					driverRating.setRating(5f);
				}
			}

			extra = it.getStringExtra("carRating");
			if (extra != null) {
				try {
					carRating.setRating(Float.parseFloat(extra));
				} catch (NumberFormatException e) {
					carRating.setRating(5f);
				}
			}

			// initialize the loader
			LoadImage loadImage = new LoadImage();
			// The driver url goes first and the car url second, the order doInBackground reads
			// them in.
			loadImage.execute(new String[] {it.getStringExtra("imgDriver"), it.getStringExtra("imgCar")});
		}
	}

	/**
	 * Downloads the driver picture (first url) and the car picture (second url)
	 */
	private class LoadImage extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... urls) {

			URL imageUrlCar = null;
			URL imageUrlDriver = null;

			try {
				imageUrlDriver = new URL(urls[0]);
				imageUrlCar = new URL(urls[1]);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				// A malformed url ends the task with both bitmaps left as they were, so no picture
				// changes.
				return null;
			}
			try {
				// The car is fetched first, so an IOException there skips the driver; decodeStream
				// gives null for data it cannot decode.
				mapCar = BitmapFactory.decodeStream(imageUrlCar.openConnection().getInputStream());
				mapDriver = BitmapFactory.decodeStream(imageUrlDriver.openConnection().getInputStream());
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Both pictures must have loaded; one alone is not shown.
			if (mapCar != null && mapDriver != null) {
				imgCar.setImageBitmap(mapCar);
				imgDriver.setImageBitmap(mapDriver);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_confirm_call_taxi:
			// Accepting passes the ride extras on, closes this screen and stops the shared
			// countdown if one exists.
			Intent intent = new Intent(v.getContext(), FollowOrderActivity.class);
			intent.putExtra("activationCode", getIntent().getStringExtra("activationCode"));
			intent.putExtra("rideId", getIntent().getStringExtra("rideId"));
			intent.putExtra("place", getIntent().getStringExtra("place"));
			intent.putExtra("observation", getIntent().getStringExtra("observation"));
			startActivity(intent);
			finish();
			if (FollowOrderActivity.countDownCab != null)
				FollowOrderActivity.countDownCab.cancel();
			break;

		case R.id.btn_cancel_c_all:
			// Refusing stops the shared countdown and then asks the server to cancel.
			if (FollowOrderActivity.countDownCab != null)
				FollowOrderActivity.countDownCab.cancel();
			cancelRide();
			break;
		}
	}

	private void cancelRide() {
		JSONObject protocol = new JSONObject();
		String rideId = "";
		try {
			Intent it = getIntent();

			if (it != null)
				rideId = it.getStringExtra("rideId");

			// getStringExtra gives null for a missing rideId, and org.json's put with a null value
			// removes the key, so the request then carries no ride_id.
			protocol.put("ride_id", rideId);
			protocol.put("message", "");
			new ServiceConsumer(this, "rideCancel", protocol, onCancelRide).consume(true);
		} catch (Exception e) {
			// Failures while building or sending end in the same alert as a failed server reply.
			onCancelRide.onError(e);
		}
	}

	private ServiceConsumer.OnServiceResponse onCancelRide = new ServiceConsumer.OnServiceResponse() {
		public void onResponse(String response) {
			try {
				JSONObject data = new JSONObject(response);
				// success
				if (data.has("success")) {
					// The local ride record is deleted before the screen closes.
					DatabaseUtil.deleteLastOne(AcceptNewCabActivity.this);
					AcceptNewCabActivity.this.finish();
				}
				// maybe error
				else {
					// A reply without a success key also ends in the alert, and the screen stays
					// open.
					onCancelRide.onError(new Exception());
				}
			} catch (JSONException e) {
				onError(e);
			}
		}

		public void onError(Exception e) {
			e.printStackTrace();
			ServiceConsumer.showCommunicationOutAlert(AcceptNewCabActivity.this, null);
		}
	};

	/**
	 * Closes the screen whatever the server answers.
	 */
	private ServiceConsumer.OnServiceResponse onRideCancelFinish = new ServiceConsumer.OnServiceResponse() {
		public void onResponse(String response) {
			AcceptNewCabActivity.this.finish();
		}

		public void onError(Exception e) {
			AcceptNewCabActivity.this.finish();
		}
	};

	private void cancelRide(boolean isFromServer) {
		try {
			// The last local ride is marked concluded before the request. With isFromServer, the
			// record is kept until the user confirms the dialog in onFinishFromServer; otherwise
			// it is deleted at once.
			DatabaseUtil.setLastConcluded(this);
			JSONObject protocol = new JSONObject();
			protocol.put("ride_id", getIntent().getExtras().getString("rideId"));
			protocol.put("message", "");
			if (isFromServer)
				new ServiceConsumer(this, "rideCancel", protocol, onFinishFromServer).consume(true);
			else {
				DatabaseUtil.deleteLastOne(this);
				new ServiceConsumer(this, "rideCancel", protocol, onRideCancelFinish).consume(true);
			}
		} catch (JSONException e) {
			// Only a JSON failure is caught here, shown as a toast, and the screen stays open.
			Toast.makeText(this, R.string.error_order_taxi, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (FollowOrderActivity.countDownCab != null)
			FollowOrderActivity.countDownCab.cancel();
		// A null token removes every pending poll, so no request starts after the screen is gone.
		statusHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * The local record is deleted and the screen closed only when the user taps OK; on error
	 * nothing happens and the screen stays.
	 */
	private ServiceConsumer.OnServiceResponse onFinishFromServer = new ServiceConsumer.OnServiceResponse() {
		public void onResponse(String response) {
			// inform about cancellation
			final BaseDialog dialog = new BaseDialog(AcceptNewCabActivity.this, R.drawable.ic_cab, R.string.button_call_taxi, R.string.ride_canceled,
					R.string.dialog_ok_button);
			dialog.setPositive(new BaseDialog.OnPositive() {
				public void choice() {
					dialog.dismiss();
					DatabaseUtil.deleteLastOne(AcceptNewCabActivity.this);
					AcceptNewCabActivity.this.finish();
				}
			});
			dialog.show();
		}

		public void onError(Exception e) {
		}
	};

	private ServiceConsumer.OnServiceResponse onLoadData = new ServiceConsumer.OnServiceResponse() {
		public void onResponse(String response) {

			try {
				// A server cancellation ends the polling; after new driver details, or none, the
				// next poll is scheduled.
				JSONObject data = new JSONObject(response);

				// canceled by server
				if (data.has("canceled") && data.getBoolean("canceled")) {
					// Returning without calling searchForRide ends the polling chain.
					cancelRide(true);
					return;
				} else if (data.has("driverinfo")) {
					try{
						// Any failure while filling the views is ignored, so polling goes on.
						populateData(data);
					}catch(Exception e){
						
					}
				}

				// searching ride after
				searchForRide(STATUS_DELAY);

			} catch (Exception e) {
				onError(e);
			}
		}

		public void onError(Exception e) {
			// Any parse or service error shows a toast and closes the screen, which also stops
			// polling since searchForRide checks isFinishing.
			showErrorToast(e);
			AcceptNewCabActivity.this.finish();
		}
	};

	private void searchForRide(int delay) {
		// The Handler is made with the screen, on the main thread, so the delayed request starts
		// there. A finishing screen polls no more, and onDestroy removes the poll still waiting.
		if (isFinishing())
			return;
		// A new poll is posted only after the previous reply, so the chain keeps a single poll
		// pending at a time.
		statusHandler.postDelayed(new Runnable() {
			public void run() {
			try {
				JSONObject protocol = new JSONObject();
				protocol.put("activationcode", getIntent().getStringExtra("activationCode"));

				new ServiceConsumer(AcceptNewCabActivity.this, "rideInformation", protocol, onLoadData).consume(false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}}, delay);

	}

	private void showErrorToast(Exception e) {
		int errorMessage = R.string.error_order_taxi;

		if (e instanceof SoapFault) {
			// A SOAP fault with code "11" gives the not-found message; every other error gets the
			// generic one.
			if (((SoapFault) e).faultcode.equals("11"))
				errorMessage = R.string.error_notfound_taxi;
		}

		ToastCustom.makeText(this, errorMessage);
	}

	private void populateData(JSONObject json) throws Exception {
		// Both driverinfo and cardata are needed; a missing cardata throws before any view
		// changes.
		driver = new Driver(json.getJSONObject("driverinfo"));
		Car car = new Car(json.getJSONObject("cardata"));

		try {
			txtDriverName.setText(driver.getName());
			driverRating.setRating(driver.getRate());
			txtCarName.setText(car.getBrand());
			txtCarModel.setText(car.getModel());
			txtCarYear.setText(car.getYear());
			carRating.setRating(car.getRate());

			// initialize the loader
			LoadImage loadImage = new LoadImage();
			// New pictures replace the current ones only if both downloads succeed.
			loadImage.execute(new String[] {driver.getPicture(), car.getPicture()});
		} catch (Exception e) {

		}
	}
}
