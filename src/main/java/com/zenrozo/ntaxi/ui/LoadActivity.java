/*
 * Sends a ride request to the "dispatch" service while a waiting screen shows a running
 * chronometer, a fading cab image and rotating phrases. onCreate queues the phrases, builds the
 * screen, copies the order details from the intent extras into fields and into Global.get().place,
 * then dispatches. On success dispatchResponse publishes the ride id, place and request to Global,
 * stores the order locally and opens AcceptRideActivity. For method "701" or a coupon it first
 * starts a chain of Parse lookups (company, payment form, card, coupon) that ends in savePayment.
 * A failure shows a dialog that either closes the screen or retries the dispatch.
 */
package com.zenrozo.ntaxi.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrozo.ntaxi.AbstractController;
import com.zenrozo.ntaxi.R;
import com.zenrozo.ntaxi.database.DatabaseUtil;
import com.zenrozo.ntaxi.events.CancelRide;
import com.zenrozo.ntaxi.global.FailReason;
import com.zenrozo.ntaxi.global.Global;
import com.zenrozo.ntaxi.models.Phrase;
import com.zenrozo.ntaxi.models.Place;
import com.zenrozo.ntaxi.models.Request;
import com.zenrozo.ntaxi.models.parse.Cupom;
import com.zenrozo.ntaxi.models.parse.FormaPagamento;
import com.zenrozo.ntaxi.models.parse.Pagamento;
import com.zenrozo.ntaxi.phrase.PhraseQueue;
import com.zenrozo.ntaxi.util.DateFormatter;
import com.zenrozo.ntaxi.util.ParseUtil;
import com.zenrozo.ntaxi.util.ServiceConsumer;
import com.zenrozo.ntaxi.util.Util;
import com.zenrozo.ntaxi.util.dialog.BaseDialog;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadActivity extends AbstractController {

	private Chronometer chronometer;
	private Phrase phrase = new Phrase();
	private TextView txtRandomPhrase, txtRandomPhraseTitle;
	private Typeface type;
	/**
	 * Defaults stay in place unless setFromFavorite finds a non-null extra with the matching key.
	 */
	private String method = "001", card = "", observations = "", carType = "",
			destiny = "", cupomId=null;
	private ArrayList<String> bringWithMe = new ArrayList();
	/**
	 * Set to 1 by setFromFavorite when extras exist but lack the key; with no extras at all they
	 * stay 0.
	 */
	private double latitude, longitude;
	private boolean driverCanCall = true;
	private Place place;
	private Request request;
	/**
	 * Holds the server's fail_reason so onError(null) can pick the matching message.
	 */
	private int erro;
	private String emoteRideId;
	/**
	 * Filled from the dispatch response only when the payment chain runs; savePayment sends it
	 * with the payment.
	 */
	private long remoteRideId=0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The four title/text pairs go into the shared PhraseQueue before the first phrase is
		// taken for display.
		PhraseQueue.getInstance().addInOrder(
				getString(R.string.random_phrase2_title),
				getString(R.string.random_phrase2));
		PhraseQueue.getInstance().addInOrder(
				getString(R.string.random_phrase3_title),
				getString(R.string.random_phrase3));
		PhraseQueue.getInstance().addInOrder(
				getString(R.string.random_phrase4_title),
				getString(R.string.random_phrase4));
		PhraseQueue.getInstance().addInOrder(
				getString(R.string.random_phrase5_title),
				getString(R.string.random_phrase5));
		phrase = PhraseQueue.getInstance().getAndChangeCurrentPhrase();

		// Must run before anything touches the chronometer, which setLoad creates and
		// showAcceptRide later uses.
		setLoad();
		// Captured after setFromFavorite, which can replace Global.get().place from the extras;
		// the dispatch and the local record use this reference.
		setFromFavorite();
		place = Global.get().place;
		if (method != null)
			callDispatch(dispatchResponse);
		else
			invalidDataDialog();
	}

	/**
	 * Callback given to ServiceConsumer; a reply whose "success" is false goes to onError(null),
	 * and any exception while handling the reply goes to onError(e).
	 */
	private ServiceConsumer.OnServiceResponse dispatchResponse = new ServiceConsumer.OnServiceResponse() {

		@Override
		public void onResponse(String response) {
			try {
				JSONObject obj = new JSONObject(response);
				if (obj.getBoolean("success")) {
					// Cleared on every success so the payment never carries an id from an earlier
					// response.
					remoteRideId = 0;
					// Stored as 1 or 0 because buildOrder casts index 5 to Integer.
					int drivercall = driverCanCall ? 1 : 0;
					// savePayment reads place and rideId back from Global, so both must be set
					// before the payment chain starts.
					Global.get().place = place;
					Global.get().request = request;
					Global.get().rideId = obj.getString("ride_id");
					String address = URLEncoder.encode(place.toJson()
							.toString(), "UTF-8");
					String inserted = DateFormatter.format(
							"E dd/MM/yyyy - HH:mm", new Date());
					// Order must match the indexes read in buildOrder; index 8 (bring) is always
					// an empty string here.
					final Object[] params = { address, place.getNumber(),
							place.getComplement(), method, observations,
							drivercall, carType, destiny, "", Global.get().rideId,
							inserted, latitude, longitude, place.getStreet(),
							card };

					DatabaseUtil.insertValueAndRetain(LoadActivity.this,
							buildOrder(params), "myorder",
							place.getStreet(), Integer.toString(place.getNumber()),
							place.getComplement());
					// The chain runs retriveCompany, then retrivePayments, then optionally
					// retriveCard and retriveCupom, and ends in savePayment. A missing
					// companyIdParse or remoteRideId throws, and the ride is cancelled with
					// CancelRide(0).
					if (method.equals("701") || cupomId!=null) {
						try{
							String companyIdParse = obj.getString("companyIdParse");
							remoteRideId = obj.getLong("remoteRideId");
							retriveCompany(companyIdParse);
						}catch (Exception e){
							e.printStackTrace();
							Log.d(ParseUtil.TAG, "ride save fail");
							EventBus.getDefault().post(new CancelRide(0));
						}

					}
					// Called without waiting for the Parse lookups, which finish in their own
					// callbacks.
					showAcceptRide(response);
				} else {
					erro = obj.getInt("fail_reason");
					onError(null);

				}
			} catch (Exception e) {
				onError(e);
			}
		}

		// A coupon whose company has the same objectId as empresa is attached; a lookup error or a
		// mismatch still saves the payment, only without a coupon.
		private void retriveCupom(final ParseObject empresa,
								  final FormaPagamento forma, final ParseObject cartao) {
			ParseQuery<Cupom> q = ParseQuery.getQuery(Cupom.class);
			q.getInBackground(cupomId, new GetCallback<Cupom>() {
				@Override
				public void done(Cupom object, ParseException e) {
					Cupom c = null;
					if (e == null) {
						if(object.getEmpresa()!=null && object.getEmpresa().getObjectId().equals(empresa.getObjectId())){
							c = object;
						}else{
							Log.d(ParseUtil.TAG, "Cupom  da empresa : "+object.getEmpresa()+" nao válido para empresa "+empresa);
						}

					}
					savePayment(empresa, forma, cartao, c);
				}

			});
		}

		// Uses the cached payment forms in Global when present, otherwise queries all
		// FormaPagamento. A "CRED_APP" form needs the card first; any other form, including a null
		// match, goes to the coupon lookup or straight to savePayment.
		private void retrivePayments(final ParseObject empresa) {
			if (Global.get().formaPagamentosList != null) {
				FormaPagamento pgto = Util.getFormaPagamento(method, Global.get().formaPagamentosList);
				if(pgto != null && pgto.getNome().equals("CRED_APP")) {
					retriveCard(empresa, pgto);
				}else{
					if(cupomId==null) {
						savePayment(empresa, pgto, null, null);
					}else {
						retriveCupom(empresa, pgto, null);
					}
				}
			} else {
				ParseQuery<FormaPagamento> query = ParseQuery
						.getQuery(FormaPagamento.class);
				query.findInBackground(new FindCallback<FormaPagamento>() {
							@Override
							public void done(List<FormaPagamento> objects,
											 ParseException e) {
								if (e == null) {
									FormaPagamento formaPagamento = Util.getFormaPagamento(
											method, objects);
									if(formaPagamento != null && formaPagamento.getNome().equals("CRED_APP")){
										retriveCard(empresa,formaPagamento);
									}else {
										if(cupomId==null) {
											savePayment(empresa, formaPagamento, null, null);
										}else {
											retriveCupom(empresa, formaPagamento, null);
										}
									}

								} else {
									Log.d(ParseUtil.TAG, "ride save fail "
											+ e.toString());
									EventBus.getDefault()
											.post(new CancelRide(0));
								}
							}
						});
			}
		}

		// Looks up the Cartao object by the id from the "card" extra; a lookup error cancels the
		// ride instead of saving a payment.
		private void retriveCard(final ParseObject empresa, final FormaPagamento forma) {
			ParseQuery<ParseObject> query = ParseQuery.getQuery("Cartao");

			Pagamento pg = new Pagamento();
			query.getInBackground(card, new GetCallback<ParseObject>() {

				@Override
				public void done(ParseObject object, ParseException e) {
					if (e == null) {
						if(cupomId==null) {
							savePayment(empresa, forma, object, null);
						}else{
							retriveCupom(empresa,forma,object);
						}


					} else {
						Log.d(ParseUtil.TAG, "ride save fail "
								+ e.toString());
						EventBus.getDefault().post(new CancelRide(0));
					}

				}

			});
		}

		// Finds the first Empresa whose codigoAppTaxipro equals the id from the dispatch response;
		// a query error cancels the ride.
		private void retriveCompany(final String companyId) {
			ParseQuery<ParseObject> query = ParseQuery.getQuery("Empresa");
			query.whereEqualTo("codigoAppTaxipro", companyId);
			query.getFirstInBackground(new GetCallback<ParseObject>() {

				@Override
				public void done(ParseObject object, ParseException e) {
					if (e == null) {
						retrivePayments(object);

					} else {
						Log.d(ParseUtil.TAG, "ride save fail "
								+ e.toString());
						EventBus.getDefault().post(new CancelRide(0));
					}

				}

			});
		}

		// Street and coordinates come from Global.get().place, not the local field. Card, coupon
		// and form are set only when non-null.
		private void savePayment(ParseObject empresa,
								 FormaPagamento forma, ParseObject cartao, Cupom cupom) {

			Pagamento pagamento = new Pagamento();
			pagamento.setFields(empresa, remoteRideId, Global.get().rideId, Global
							.get().place.getStreet(), Global.get().place
							.getLat(), Global.get().place.getLng(),
					Global.get().parseUser);
			if(cartao!=null){
				pagamento.setCartao(cartao);
			}
			if(cupom!=null){
				pagamento.setCupom(cupom);
			}
			if(forma!=null){
				pagamento.setFormaPagamento(forma);
			}
			ParseUtil.getInstance().saveRide(
					pagamento);
		}

		@Override
		public void onError(Exception e) {
			if (e == null)
				alertUser(erro);
			else
				alertFailCommunication();
		}
	};

	/**
	 * OK closes the activity, so no retry is offered for a reason given by the server.
	 */
	private void alertUser(int erro) {
		final BaseDialog dialog = new BaseDialog(this, R.drawable.ic_refresh,
				R.string.dialog_title_sorry, FailReason.getReason(erro),
				R.string.dialog_ok_button);
		dialog.setPositive(new BaseDialog.OnPositive() {
			@Override
			public void choice() {
				dialog.dismiss();
				finish();
			}
		});
		dialog.show();
	}

	private void alertFailCommunication() {
		final BaseDialog dialog = new BaseDialog(this, R.drawable.ic_refresh,
				R.string.dialog_title_sorry,
				R.string.error_order_taxi,
				R.string.dialog_ok_button);
		// OK repeats callDispatch with the same fields, which builds a fresh Request each time.
		dialog.setPositive(new BaseDialog.OnPositive() {
			@Override
			public void choice() {
				dialog.dismiss();
				callDispatch(dispatchResponse);
			}
		});
		dialog.show();
	}

	/**
	 * Shown when method is null, in which case no dispatch is made.
	 */
	private void invalidDataDialog() {
		final BaseDialog dialog = new BaseDialog(this, R.drawable.ic_refresh,
				R.string.dialog_title_invalid,
				R.string.dialog_text_invalid_cab, R.string.dialog_ok_button);
		dialog.show();
	}

	/**
	 * Each string extra only replaces its field when present. Place JSON that fails to parse is
	 * ignored, leaving Global.get().place unchanged. cancall defaults to true when the key is
	 * absent.
	 */
	private void setFromFavorite() {
		Bundle b = getIntent().getExtras();
		if (b != null) {
			String prePlace = b.getString("place");
			if (prePlace != null) {
				try {
					Global.get().place = new Place(new JSONObject(prePlace));
				} catch (JSONException d) {
				}
			}
			if (b.getString("method") != null)
				method = b.getString("method");
			if (b.getString("card") != null)
				card = b.getString("card");
			if (b.getString("cupomId") != null)
				cupomId = b.getString("cupomId");
			if (b.getString("observations") != null)
				observations = b.getString("observations");
			if (b.getString("cartype") != null)
				carType = b.getString("cartype");
			if (b.getString("destiny") != null)
				destiny = b.getString("destiny");
			if (b.getStringArrayList("bring") != null)
				bringWithMe = b.getStringArrayList("bring");
			latitude = b.getDouble("latitude", 1);
			longitude = b.getDouble("longitude", 1);
			driverCanCall = b.getBoolean("cancall", true);
		}
	}

	/**
	 * The response parameter is the raw dispatch response string.
	 */
	private void showAcceptRide(String response) {
		Intent it = new Intent(this, AcceptRideActivity.class);
		Bundle b = null;
		try {
			it.putExtra("activationCode", Global.get().profile
					.getActivationCode());
			it.putExtra("rideId", Global.get().rideId);
			it.putExtra("place", Global.get().place.toJson().toString());
			it.putExtra("number", place.getNumber());
			it.putExtra("complement", place.getComplement());
			it.putExtra("observation", observations);
			if (response.length() > 0)
				it.putExtra("request", response);
			b = new Bundle();
			b.putString("method", method);
			b.putString("carType", carType);
			b.putStringArrayList("bringWithMe", bringWithMe);
			b.putString("destiny", destiny);
			it.putExtra("bundle", b);
			it.putExtra(
					"carsNear",
					new JSONObject(response.toString())
							.getString("cars_near"));
		} catch (JSONException f) {
		}
		chronometer.postInvalidate();
		startActivity(it);
		finish();
	}

	/**
	 * Features are added in the order method, carType, bringWithMe, destiny. The request is also
	 * kept in AcceptRideActivity.lastRequest. Any exception while building the protocol goes to
	 * onError(e), which offers a retry.
	 */
	private void callDispatch(ServiceConsumer.OnServiceResponse onResponse) {
		JSONObject protocol = new JSONObject();
		place.setNumber(place.getNumber());
		place.setComplement(place.getComplement());
		request = new Request(place, observations);
		request.setFeature(method);
		request.setFeature(carType);
		request.setFeature(bringWithMe);
		request.setFeature(destiny);

		try {
			protocol.put("request", request.toJson());
			AcceptRideActivity.lastRequest = request;
			protocol.put("customeruser", Global.get().profile.toJson());
			new ServiceConsumer(this, "dispatch", protocol, onResponse)
					.consume(false);
		} catch (final Exception e) {
			onResponse.onError(e);
		}
	}

	private void setLoad() {
		setContentView(R.layout.taxi_call_screen);
		initChronometer();
		ImageView loadImage = (ImageView) findViewById(R.id.cab_image);
		// Fades the cab image from opaque to transparent over 3000 ms, repeating without end.
		AlphaAnimation anim = new AlphaAnimation(1.f, 0.f);
		anim.setInterpolator(new LinearInterpolator());
		anim.setRepeatCount(Animation.INFINITE);
		anim.setDuration(3000);
		startTimer();
		loadImage.startAnimation(anim);
	}

	private void initChronometer() {
		type = Typeface.createFromAsset(getAssets(), "dsdigi.TTF");
		chronometer = (Chronometer) findViewById(R.id.chronometer1);
		chronometer.setTypeface(type);
	}

	private void startTimer() {
		initChronometer();
		chronometer.start();
		// Each tick saves the chronometer base to Global.lastChronometerTime. The interval comes
		// from the time_random_phrases resource, with 10 used if it is not a number.
		chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
			@Override
			public void onChronometerTick(Chronometer cArg) {
				Global.get().lastChronometerTime = cArg.getBase();
				int timeToChange;
				try {
					timeToChange = Integer.parseInt(getString(R.string.time_random_phrases));
				} catch (NumberFormatException e) {
					e.printStackTrace();
					timeToChange = 10;
				}
				randomPrases(timeToChange);
			}
		});
	}

	/**
	 * Works in whole elapsed seconds. With timeToChange 10 the phrase advances at 10 s, 20 s and
	 * so on, and second 0 is skipped so the first phrase shows for a full interval. timeToChange
	 * must be non-zero, because it is the divisor. If the queue throws
	 * ArrayIndexOutOfBoundsException, the previous phrase stays on screen.
	 */
	private void randomPrases(int timeToChange) {
		long time = (SystemClock.elapsedRealtime() - chronometer.getBase()) / 1000;
		txtRandomPhrase = (TextView) findViewById(R.id.txtRandomPhrases);
		txtRandomPhrase.setText(phrase.getPhrase());
		txtRandomPhraseTitle = (TextView) findViewById(R.id.txtTitleRanPhr);
		txtRandomPhraseTitle.setText(phrase.getTitle());

		if (time != 0 && time % timeToChange == 0 ) {
			try {
				phrase = PhraseQueue.getInstance()
						.getAndChangeCurrentPhrase();
				txtRandomPhrase.setText(phrase.getPhrase());
				txtRandomPhraseTitle.setText(phrase.getTitle());
			} catch (ArrayIndexOutOfBoundsException exc) {
				exc.printStackTrace();
			}

		}
	}

	/**
	 * Casts follow the order of params built in onResponse, and a wrong type there throws
	 * ClassCastException. car and driver are always empty, and favorite and completed are always
	 * 1.
	 */
	private ContentValues buildOrder(Object[] params) {
		ContentValues valores = new ContentValues();
		valores.put("address", (String) params[0]);
		valores.put("car", "");
		valores.put("driver", "");
		valores.put("number", (Integer) params[1]);
		valores.put("complement", (String) params[2]);
		valores.put("payment", (String) params[3]);
		valores.put("observation", (String) params[4]);
		valores.put("drivercall", (Integer) params[5]);
		valores.put("cartype", (String) params[6]);
		valores.put("destiny", (String) params[7]);
		valores.put("bring", (String) params[8]);
		valores.put("favorite", 1);
		valores.put("completed", 1);
		valores.put("ride_id", (String) params[9]);
		valores.put("inserted", (String) params[10]);
		valores.put("latitude", (Double) params[11]);
		valores.put("longitude", (Double) params[12]);
		valores.put("street", (String) params[13]);
		valores.put("card_id", (String) params[14]);
		return valores;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
