/*
 * Holds the order being built in its fields and fills them from the starting intent. The user
 * changes options and payment in child screens, and onActivityResult writes their results back. On
 * confirm, every field goes to LoadActivity and this screen closes. Coupons load in the background
 * only when app-credit payment is enabled, and a place JSON's coordinates override the ones in the
 * extras.
 */
package com.zenrozo.ntaxi.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenrozo.ntaxi.AbstractController;
import com.zenrozo.ntaxi.R;
import com.zenrozo.ntaxi.adapters.CupomSpinnerAdapter;
import com.zenrozo.ntaxi.global.Global;
import com.zenrozo.ntaxi.models.parse.Cupom;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reviews an order before it is dispatched: options, payment, coupon and whether the driver may
 * call. Started by PreOrderActivity (a new place) or FavoriteActivity (a stored one, as "place").
 */
public class OrderActivity extends AbstractController {

	/**
	 * Request codes that let onActivityResult tell an options result from a payment result; both
	 * payment screens share PAYMENT.
	 */
	private static final int OPTIONS = 1;
	private static final int PAYMENT = 2;

	/**
	 * "001" is the cash code: it is the default, what the cash button sets, and the one value
	 * shown as the cash label instead of as text.
	 */
	private String method = "001";
	/**
	 * Card id from the payment screen; null for cash.
	 */
	private String card;
	/**
	 * The stored place as a JSON string, passed unchanged to LoadActivity.
	 */
	private String place;
	private String observations;
	private String carType = "";
	private String destiny = "";
	private ArrayList<String> bring = new ArrayList<String>();
	private double latitude, longitude;

	private TextView paymentLabel;
	private CheckBox canCall;
	private Spinner cupons;
	private CupomSpinnerAdapter cupomAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_screen);
		// The screen stays on while this activity is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		paymentLabel = (TextView) findViewById(R.id.payment_label);
		canCall = (CheckBox) findViewById(R.id.can_call);
		cupons = (Spinner) findViewById(R.id.coupon);

		Bundle b = getIntent().getExtras();
		if (b != null) {
			place = b.getString("place");
			observations = b.getString("observations");
			if (b.getString("payment") != null)
				method = b.getString("payment");
			if (b.getString("cartype") != null)
				carType = b.getString("cartype");
			if (b.getString("destiny") != null)
				destiny = b.getString("destiny");
			// The length check matters because splitting an empty string would give one empty
			// entry; "a,b" gives [a, b].
			if (b.getString("bring") != null && b.getString("bring").length() > 0)
				bring = new ArrayList<String>(Arrays.asList(b.getString("bring").split(",")));
			// getDouble gives 0 when the extra is missing.
			latitude = b.getDouble("latitude");
			longitude = b.getDouble("longitude");
		}
		// A parse failure is ignored, and any coordinate already read from the place keeps its new
		// value.
		if (place != null) {
			try {
				JSONObject json = new JSONObject(place);
				latitude = json.getDouble("lat");
				longitude = json.getDouble("lng");
			} catch (JSONException e) {
			}
		}
		// Any other method is a card label and is shown as it is.
		paymentLabel.setText(method.equals("001") ? getString(R.string.payment_cash) : method);

		// PreOrderActivity finished itself, so back returns to the map.
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btn_options).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(OrderActivity.this, OrderOptionsActivity.class);
				// The options screen opens with the current choices.
				intent.putExtra("cartype", carType);
				intent.putExtra("destiny", destiny);
				intent.putExtra("bring", bring);
				startActivityForResult(intent, OPTIONS);
			}
		});
		findViewById(R.id.pay_cash).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Resets both the code and the card id so no earlier card goes with a cash order.
				method = "001";
				card = null;
				paymentLabel.setText(R.string.payment_cash);
			}
		});
		// The int given here is sent to CardChoiceActivity as an int extra named method; it does
		// not change the String method field.
		findViewById(R.id.pay_card).setOnClickListener(choosePayment(2));
		findViewById(R.id.pay_voucher).setOnClickListener(choosePayment(3));

		Button payApp = (Button) findViewById(R.id.pay_app);
		// App-credit payment and coupons appear only when the useCreditApp resource is true;
		// otherwise cupomAdapter stays null and the spinner gets no adapter.
		if (getResources().getBoolean(R.bool.useCreditApp)) {
			payApp.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startActivityForResult(new Intent(OrderActivity.this, CardChoiceAppActivity.class), PAYMENT);
				}
			});
			cupomAdapter = new CupomSpinnerAdapter(this, android.R.layout.simple_spinner_item, new ArrayList<Cupom>());
			cupons.setAdapter(cupomAdapter);
			// The spinner starts empty and is filled when loadCupons finishes.
			loadCupons();
		} else {
			payApp.setVisibility(View.GONE);
			cupons.setVisibility(View.GONE);
		}

		findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(OrderActivity.this, LoadActivity.class);
				intent.putExtra("method", method);
				intent.putExtra("card", card);
				// With no adapter or no coupons the spinner returns null here, so no cupomId extra
				// is sent.
				if (cupons.getSelectedItem() != null)
					intent.putExtra("cupomId", ((Cupom) cupons.getSelectedItem()).getObjectId());
				intent.putExtra("observations", observations);
				intent.putExtra("cartype", carType);
				intent.putExtra("destiny", destiny);
				intent.putExtra("bring", bring);
				intent.putExtra("latitude", latitude);
				intent.putExtra("longitude", longitude);
				intent.putExtra("cancall", canCall.isChecked());
				// place is added only when the order started from one.
				if (place != null)
					intent.putExtra("place", place);
				startActivity(intent);
				// Finishing here keeps back on the next screen from returning to this review.
				finish();
			}
		});
	}

	private View.OnClickListener choosePayment(final int kind) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(OrderActivity.this, CardChoiceActivity.class);
				intent.putExtra("method", kind);
				startActivityForResult(intent, PAYMENT);
			}
		};
	}

	/** The logged-in Parse user's coupons that can still be used. */
	private void loadCupons() {
		new AsyncTask<Void, Void, List<Cupom>>() {
			@Override
			protected List<Cupom> doInBackground(Void... params) {
				List<Cupom> result = new ArrayList<Cupom>();
				// Without a logged-in Parse user no query runs and the list is empty.
				if (Global.get().parseUser == null)
					return result;
				try {
					result = Cupom.valid(Global.get().parseUser).find();
				} catch (Exception e) {
					// On a failed query the list stays empty, so the spinner shows nothing.
					e.printStackTrace();
				}
				return result;
			}

			@Override
			protected void onPostExecute(List<Cupom> result) {
				// onPostExecute runs on the main thread, where the adapter may be changed.
				cupomAdapter.setCupons(result);
			}
		}.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled options screen leaves the current choices.
		if (requestCode == OPTIONS && resultCode == RESULT_OK) {
			carType = data.getStringExtra("cartype");
			destiny = data.getStringExtra("destiny");
			bring = data.getStringArrayListExtra("bring");
		} else if (requestCode == PAYMENT && resultCode == CardChoiceActivity.RESULT_CARD) {
			// method now holds the card's label, which is both sent as the method and shown; the
			// card id travels separately.
			method = data.getStringExtra("card");
			card = data.getStringExtra("card_id");
			paymentLabel.setText(method);
		}
	}
}
