/*
 * Tracks a booked taxi ride on an osmdroid map. The screen first polls the ride-information
 * service until a driver takes the ride. It then polls ride status every 15 s, moving the taxi
 * marker, drawing an OSRM route and sounding a horn as the taxi nears. The isRouting flag decides
 * which of the two callbacks, onRideAccepted or onRideStatus, acts on replies; rideProblems and
 * the cancel and conclude results clear it. Dialogs held in the shared askDialog field let the
 * rider confirm arrival, cancel, and rate driver and car, and finishRide writes the driver and car
 * JSON into the local myorder row before closing. A reply naming a different driver hands control
 * to AcceptNewCabActivity.
 */
package com.zenrozo.ntaxi.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zenrozo.ntaxi.R;
import com.zenrozo.ntaxi.database.DatabaseHelper;
import com.zenrozo.ntaxi.database.DatabaseUtil;
import com.zenrozo.ntaxi.global.Global;
import com.zenrozo.ntaxi.models.Car;
import com.zenrozo.ntaxi.models.Driver;
import com.zenrozo.ntaxi.models.Place;
import com.zenrozo.ntaxi.util.CoordinateUtil;
import com.zenrozo.ntaxi.util.ServiceConsumer;
import com.zenrozo.ntaxi.util.ServiceConsumer.OnServiceResponse;
import com.zenrozo.ntaxi.util.dialog.BaseDialog;
import com.zenrozo.ntaxi.util.dialog.RateDialog;
import com.zenrozo.ntaxi.util.map.MarkerAnimation;
import com.zenrozo.ntaxi.util.map.RouteLoader;
import com.zenrozo.ntaxi.util.map.TaxiOverlayView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapFault;
import org.oliveira.mediacache.lazylist.ImageLoader;
import org.osmdroid.api.IMapController;
import org.osmdroid.bonuspack.routing.OSRMRoadManager;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.bonuspack.routing.RoadManager;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;

/**
 * Implements OnMapReadyCallback, but the map on screen is an osmdroid MapView set up in onCreate;
 * onMapReady repeats the same setupMap and last-location centering that onStart runs.
 */
public class FollowOrderActivity extends FragmentActivity implements OnMapReadyCallback {

	private static final double MAP_PADDING = 3.0;

	private RelativeLayout wrapperFollowDetail;
	private RelativeLayout layout_connection;
	private LinearLayout wrapperLoading;
	private ToggleButton btnDriver;

	private ToggleButton btnCar;
	private ToggleButton btnShare;
	private ToggleButton btnAddress;
	private Button btnEndRide;
	private Button btnCancel;
	private View shareLayout;
	private View carLayout;
	private View addressLayout;
	private RelativeLayout bottomBar;

	private View driverLayout;
	private ImageView driverImage;
	private TextView driverName;
	private RatingBar driverRating;
	private TextView addressDetail;
	private ImageView carImage;
	private TextView carName;
	private RatingBar carRating;
	private TextView carModel;
	private TextView carYear;
	private Button driverCall;
	private Button driverMessage;
	private Button shareTwitter;
	private Button shareFacebook;
	private Button shareEmail;
	private Button shareSMS;
	/**
	 * Kept as a field, unlike the per-call handlers in findRide, because rideStatus must reach the
	 * waiting request in order to replace it.
	 */
	private Handler handlerRideInfo = new Handler();

	private Driver driver;
	private Car car;

	private Place place;

	/**
	 * Both come from the launching intent: rideId keys the cancel, conclude and rating requests
	 * and the myorder update, while activationCode is sent with each status request.
	 */
	private String rideId;
	private String activationCode;
	/**
	 * Set once the camera has been centered between rider and taxi; nothing here clears it, so
	 * later updates leave the camera to the route zoom.
	 */
	private boolean mapCentered;
	/**
	 * When true, scheduled lookups and status polls still run but send nothing, which ends both
	 * chains because each next link is scheduled only from a reply callback.
	 */
	private boolean destroyService;
	/**
	 * Static, so the timer stays reachable after this activity is gone; onDestroy cancels it when
	 * it is set.
	 */
	public static CountDownTimer countDownNear;

	/**
	 * False while the ride is being looked up, when only onRideAccepted acts on replies, and true
	 * once a driver is found, when only onRideStatus does. rideProblems, the cancel result and the
	 * conclude result set it false, which makes the status callbacks drop further replies.
	 */
	private boolean isRouting = false;
	/**
	 * Cleared only in onDestroy and set again in onResume; while false, status polls send nothing
	 * and dialogs are built but not shown.
	 */
	private boolean isActive = true;
	/**
	 * Set the first time the taxi is close enough to blink; nothing here resets it, so the
	 * near-taxi horn runs at most once per activity.
	 */
	private boolean lockCountdown = false;
	/**
	 * Shared counter: -1 before the first lookup, which selects the 3 s delay in findRide. During
	 * lookup it counts non-empty replies with no driver, and during routing it counts consecutive
	 * status failures. Both phases treat five or more as their limit.
	 */
	private int countFind = -1;

	/**
	 * Holds whichever yes/no dialog was built last (cancel, arrival or rating prompt); confirmEnd
	 * checks it to avoid stacking a second arrival prompt, and rideProblems dismisses it.
	 */
	private BaseDialog askDialog = null;
	private RateDialog rateDialog = null;
	/**
	 * The default rates of 5 stand until the rating dialog reports values; finishRide stores them
	 * into the saved driver and car JSON.
	 */
	private float driverRate = 5.0f;
	private float carRate = 5.0f;

	private Marker taxiMarker;
	/**
	 * Set after the first proximity-triggered arrival prompt, so RouterTask asks only once.
	 */
	private boolean firstCall;
	/**
	 * Time the arrival prompt was last shown; it starts at 0, so needShowDialog lets the first
	 * server-triggered prompt through.
	 */
	private long alertTime;

	/**
	 * Used by watchForMetersDistance, whose test passes when the taxi is within twice this value,
	 * 100 m.
	 */
	private static final int MINIMUN_METERS_DISTANCE = 50;
	private static final int DRIVER = 0;
	private static final int CAR = 1;
	private static final int SHARE = 2;
	private static final int ADDRESS = 3;
	/** The amount of time we wait for the ride accepted. */
	private static final int ACCEPTED_DELAY = 30000;
	/** The amount of time we wait before the first ride lookup. */
	private static final int BASE_UI_DELAY = 3000;
	/** The amount of time between ride status requests. */
	private static final int STATUS_DELAY = 15000;

	/**
	 * Delay of 50 s before a declined server-triggered arrival prompt is checked again.
	 */
	private static final long REACHED_RESEND = 50000;
	/**
	 * Runs the two-minute horn started when the ride is handed to a different driver; nothing here
	 * cancels it.
	 */
	public static CountDownTimer countDownCab;

	/**
	 * lastDriver holds the first non-empty driver name seen, and the lock keeps it from being
	 * overwritten, so checkNewTaxi can spot a later reply that names someone else.
	 */
	private boolean lockDriverVerification = false;
	private String lastDriver = "";
	private String observation = "";
	private String addressNumber = "";

	/**
	 * {@link OnServiceResponse} for ride accepted events.
	 */
	private OnServiceResponse onRideAccepted = new OnServiceResponse() {

		@Override
		public void onResponse(String networkResponse) {
			// Replies that arrive after routing started, such as a late lookup reply, are ignored.
			if (!isRouting) {
				try {
					JSONObject response = new JSONObject(networkResponse);
					checkNewTaxi(response);
					// A started flag that is present but false means a driver accepted and is on
					// the way: the counter is reset for status failures and the screen switches to
					// routing.
					if (response.has("started") && !response.getBoolean("started")) {
						countFind = 0;
						isRouting = true;
						rideFounded(response);
					} else if (response.has("canceled") && response.getBoolean("canceled")) {
						onRideAccepted.onError(new Exception());
					} else if ((response.has("completed") && response.getBoolean("completed")) || (response.has("started") && response.getBoolean("started"))) {
						isRouting = true;
						rideFounded(response);
						confirmEnd(true);
					} else {
						// An empty object is turned into a JSONException so it takes the same
						// failure path as unparsable text; any other object means no driver yet,
						// and the count of such replies decides when findRide gives up.
						if (response.length() == 0) {
							throw new JSONException((String) null);
						} else {
							countFind++;
							findRide();
						}
					}
				} catch (JSONException e) {
					onError(e);
				}
			}
		}

		@Override
		public void onError(Exception e) {
			if (!isRouting) {
				// Only after five counted polls does a parse failure become fault "88", and the
				// lookup goes on. Before that it reaches rideProblems(null), which shows the
				// ride-canceled dialog.
				if (e instanceof JSONException && countFind >= 5) {
					SoapFault fault = new SoapFault();
					fault.faultcode = "88";
					rideProblems(fault);
					findRide();
				} else if (e instanceof SocketException || e instanceof SocketTimeoutException) {
					findRide();
				} else if (e instanceof SoapFault) {
					// Service faults are passed on unchanged, and no further lookup is scheduled
					// on this path.
					rideProblems((SoapFault) e);
				} else {
					rideProblems(null);
				}
			}
		}
	};

	/**
	 * {@link OnServiceResponse} for ride status events.
	 */
	private OnServiceResponse onRideStatus = new OnServiceResponse() {

		String driverName = "";

		@Override
		public void onResponse(String networkResponse) {
			// Acts only during routing; once isRouting is cleared, the waiting reply is dropped
			// and the chain stops.
			if (isRouting) {
				try {
					JSONObject response = new JSONObject(networkResponse);
					checkNewTaxi(response);
					// getBoolean throws when canceled, completed or started is missing, so a reply
					// without them is handled as a failure by onError.
					if (response.getBoolean("canceled")) {
						rideProblems(null);
					} else {
						// Any driver message in the reply pops up as a dialog.
						showMessage(response.getString("message"));
						// When started or completed, polling goes on and confirmEnd(true) asks
						// about arrival, at most once every five minutes and not while an earlier
						// prompt is showing.
						if (response.getBoolean("completed") || response.getBoolean("started")) {
							rideStatus();
							confirmEnd(true);
						} else {
							// Only the car position is refreshed from cardata; the other driver
							// and car details stay as first received. setMapOverlays then moves
							// the marker and may redraw the route.
							if (response.has("cardata")) {
								Car updateCar = new Car(response.getJSONObject("cardata"));
								car.setPoint(updateCar.getPoint());
								car.setLat(updateCar.getLat());
								car.setLng(updateCar.getLng());
								setMapOverlays();
							}
							// A good reply hides the connection banner and clears the failure
							// count.
							layout_connection.setVisibility(View.INVISIBLE);
							countFind = 0;
							rideStatus();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					onError(e);
				}
			}
		}

		@Override
		public void onError(Exception e) {
			if (isRouting) {
				Log.e("ServiceConsumer", "Server problems: " + countFind);
				SoapFault fault = new SoapFault();
				fault.faultcode = "88";
				// From the fifth failure in a row on, each failure still keeps polling:
				// rideProblems with fault 88 only dismisses dialogs and clears isRouting, so
				// isRouting is set back before the next poll. The connection banner stays up until
				// a good reply hides it, and countFind stays at five or more until then.
				if (countFind >= 5) {
					rideProblems(fault);
					isRouting = true;
					rideStatus();
					layout_connection.setVisibility(View.VISIBLE);
				} else {
					// Below five, the failure is counted and the poll is retried after the usual
					// 15 s.
					countFind++;
					rideStatus();
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads the intent before the layout is set; a missing or malformed extra calls finish.
		getExtras();
		setContentView(R.layout.follow_screen);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// Tile requests sent by osmdroid carry this user agent.
		OpenStreetMapTileProviderConstants.setUserAgentValue("com.zenrozo.ntaxi.exampletaxi");
		map = (MapView) findViewById(R.id.map_view);
		map.setTileSource(TileSourceFactory.MAPNIK);
		mapController = map.getController();
		// Used by RouterTask to fetch the road between the rider's place and the car.
		roadManager = new OSRMRoadManager(this);
		setUpMapIfNeeded();

		wrapperFollowDetail = (RelativeLayout) findViewById(R.id.wrapper_follow_detail);
		btnDriver = (ToggleButton) findViewById(R.id.btn_follow_driver);
		btnCar = (ToggleButton) findViewById(R.id.btn_follow_car);
		btnShare = (ToggleButton) findViewById(R.id.btn_follow_share);
		btnAddress = (ToggleButton) findViewById(R.id.btn_follow_address);
		wrapperLoading = (LinearLayout) findViewById(R.id.wrapper_loading_ride);
		bottomBar = (RelativeLayout) findViewById(R.id.bottom_bar);
		btnCancel = (Button) findViewById(R.id.btn_cancel_call);
		btnEndRide = (Button) findViewById(R.id.btn_end_ride);

		// The four detail panels are inflated without a parent and swapped into
		// wrapperFollowDetail by showDetails.
		driverLayout = inflater.inflate(R.layout.follow_driver_detail, null, false);
		driverImage = (ImageView) driverLayout.findViewById(R.id.driver_image);
		driverName = (TextView) driverLayout.findViewById(R.id.driver_name);
		driverRating = (RatingBar) driverLayout.findViewById(R.id.driver_rating);
		driverCall = (Button) driverLayout.findViewById(R.id.btn_call_driver);
		driverMessage = (Button) driverLayout.findViewById(R.id.btn_message_driver);

		carLayout = inflater.inflate(R.layout.follow_car_detail, null, false);
		carImage = (ImageView) carLayout.findViewById(R.id.car_image);
		carName = (TextView) carLayout.findViewById(R.id.car_name);
		carRating = (RatingBar) carLayout.findViewById(R.id.car_rating);
		carModel = (TextView) carLayout.findViewById(R.id.car_model);
		carYear = (TextView) carLayout.findViewById(R.id.car_year);

		addressLayout = inflater.inflate(R.layout.follow_address_detail, null, false);
		addressDetail = (TextView) addressLayout.findViewById(R.id.address_detail);
		layout_connection = (RelativeLayout) findViewById(R.id.layout_connection);

		shareLayout = inflater.inflate(R.layout.follow_share_detail, null, false);
		shareTwitter = (Button) shareLayout.findViewById(R.id.share_on_twitter);
		shareFacebook = (Button) shareLayout.findViewById(R.id.share_on_facebook);
		shareEmail = (Button) shareLayout.findViewById(R.id.share_on_email);
		shareSMS = (Button) shareLayout.findViewById(R.id.share_on_sms);

		// The four toggles act as tabs: checking one shows its panel and unchecks the others, see
		// showDetails.
		btnDriver.setOnCheckedChangeListener(onDriver);
		btnCar.setOnCheckedChangeListener(onCar);
		btnShare.setOnCheckedChangeListener(onShare);
		btnAddress.setOnCheckedChangeListener(onAddress);
		driverCall.setOnClickListener(onCallDriver);
		driverMessage.setOnClickListener(onMessageDriver);
		btnCancel.setOnClickListener(onCancel);
		btnEndRide.setOnClickListener(onEndRide);
		shareTwitter.setOnClickListener(onShareButton);
		shareFacebook.setOnClickListener(onShareButton);
		shareEmail.setOnClickListener(onShareButton);
		shareSMS.setOnClickListener(onShareButton);
	}

	/** No-op; the map is configured in {@link #onCreate(Bundle)}. */
	private void setUpMapIfNeeded() {}

	/**
	 * Hides the built-in zoom controls and enables multi-touch on the map.
	 */
	private void setupMap() {
		map.setBuiltInZoomControls(false);
		map.setMultiTouchControls(true);
	}

	private void playHorn() {
		// Each horn gets its own MediaPlayer, released when playback completes, plus a one-second
		// vibration.
		MediaPlayer playHorn = MediaPlayer.create(this, R.raw.horn);
		playHorn.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(1000);
		playHorn.start();
	}

	/**
	 * Instance 1 stores the timer in countDownNear and 2 in countDownCab; any other value does
	 * nothing. Both tick and finish sound the horn, so a 60000/20000 timer sounds about every 20 s
	 * and once more at the end.
	 */
	private void startHornCountdown(long milli, long elapes, int instance) {
		switch (instance) {
		case 1:
			countDownNear = new CountDownTimer(milli, elapes) {
				@Override
				public void onTick(long millisUntilFinished) {
					playHorn();
				}

				@Override
				public void onFinish() {
					playHorn();
				}
			};
			countDownNear.start();
			break;
		case 2:
			countDownCab = new CountDownTimer(milli, elapes) {
				@Override
				public void onTick(long millisUntilFinished) {
					playHorn();
				}

				@Override
				public void onFinish() {
					playHorn();
				}
			};
			countDownCab.start();
			break;
		default:
			break;
		}
	}

	private boolean needShowDialog() {
		// True when more than 300000 ms, five minutes, have passed since alertTime.
		return System.currentTimeMillis() - alertTime > 300000;
	}

	private void getExtras() {
		boolean fail = false;
		if (getIntent().getExtras() != null) {
			// Sets the shared image cache that showDetails uses for driver and car pictures.
			Global.get().cache = new ImageLoader(this, "uptaxi");
			try {
				activationCode = getIntent().getExtras().getString("activationCode");
				rideId = getIntent().getExtras().getString("rideId");
				String mPlace = getIntent().getExtras().getString("place");
				// Without a place extra, the Place is rebuilt from the address extra, a
				// URL-encoded JSON object read for street, addressnumber, lat and lng.
				if(mPlace == null){
					place = new Place();
					place.setValid(true);
					place.setNeighborhood(getIntent().getExtras().getString("address"));
					String codAdrees = getIntent().getExtras().getString("address");
					JSONObject object = null;
					try {
						object = new JSONObject(URLDecoder.decode(codAdrees,"UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					place.setStreet((String) object.get("street"));
					try {
						place.setNumber((int)(object.get("addressnumber")));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					place.setLat((double) object.get("lat"));
					place.setLng((double) object.get("lng"));
					// addressNumber is the text the address panel shows: the street, a comma, then
					// the number.
					addressNumber = object.get("street") + "," + object.get("addressnumber");
					observation = getIntent().getExtras().getString("observation");
				}else{
					// With a place extra, the Place is parsed from its JSON and the same
					// street,number text is built.
					place = new Place(new JSONObject(getIntent().getExtras().getString("place")));
					addressNumber = place.getStreet() + "," + String.valueOf(place.getNumber());
					observation = getIntent().getExtras().getString("observation");
				}
			} catch (JSONException e) {
				fail = true;
				e.printStackTrace();
			}
		} else {
			fail = true;
		}
		// A JSONException while reading, or no extras at all, ends the activity.
		if (fail) {
			finish();
		}
	}

	private void findRide() {
		// A new Handler is made on each call. The first lookup waits BASE_UI_DELAY (3 s) because
		// countFind is still -1, and later ones wait ACCEPTED_DELAY (30 s). Example with replies
		// that carry no started, canceled or completed flag: requests go out at countFind -1, 0,
		// 1, 2, 3, 4 and 5, and the run after countFind reaches 6 reports fault 11.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (countFind <= 5) {
					if (!destroyService) {
						try {
							JSONObject v1_rideInformation = new JSONObject();
							// The lookup is keyed by the auth code in Global, not by rideId.
							v1_rideInformation.put("authenticationcode", Global.get().authCode);
							new ServiceConsumer(FollowOrderActivity.this, "rideInformation", v1_rideInformation, onRideAccepted).consume(false);
						} catch (Exception e) {
							onRideAccepted.onError(e);
						}
					}
				} else {
					// More than five polls with no driver: fault 11 reports the ride as not found.
					SoapFault error = new SoapFault();
					error.faultcode = "11";
					rideProblems(error);
				}
			}
		}, countFind < 0 ? BASE_UI_DELAY : ACCEPTED_DELAY);
	}

	/**
	 * Each call schedules exactly one status request 15 s later, and the chain goes on only
	 * through the onRideStatus callbacks. A call replaces the request still waiting, so a second
	 * call, such as the one in onResume, does not start a second chain.
	 */
	private void rideStatus() {
		handlerRideInfo.removeCallbacksAndMessages(null);
		handlerRideInfo.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Skipped after onDestroy or when there is no ride id; skipping ends the chain
				// because no callback follows.
				if (rideId != null && isActive) {
					try {
						JSONObject v1_rideInformation = new JSONObject();
						v1_rideInformation.put("activationcode", activationCode);
						if (!destroyService) {
							new ServiceConsumer(FollowOrderActivity.this, "rideInformation", v1_rideInformation, onRideStatus).consume(false);
						}
					} catch (Exception e) {
						onRideStatus.onError(e);
					}
				}
			}
		}, STATUS_DELAY);
	}

	private void checkNewTaxi(JSONObject response) {
		// Empty replies are ignored here; onRideAccepted treats them as failures.
		if (response.length() != 0) {
			// Until the lock is set, lastDriver is taken from this reply, so the first named
			// driver never counts as a change.
			if (!lockDriverVerification) {
				try {
					lastDriver = response.getJSONObject("driverinfo").getString("drivername");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (!"".equals(lastDriver)) {
					lockDriverVerification = true;
				}
			}
			try {
				// A different name means the ride passed to another driver. The two-minute horn,
				// every 10 s, starts, and the new driver and car details go to
				// AcceptNewCabActivity with the original activation code, place and observation.
				// This activity then finishes. A missing driverinfo or cardata field stops the
				// hand-off through the JSONException catch.
				if (!lastDriver.equals(response.getJSONObject("driverinfo").getString("drivername"))) {
					lastDriver = response.getJSONObject("driverinfo").getString("drivername");
					startHornCountdown(120000, 10000, 2);
					Intent it = new Intent(this, AcceptNewCabActivity.class);
					it.putExtra("rideId", response.getString("ride_id"));
					it.putExtra("driverName", response.getJSONObject("driverinfo").getString("drivername"));
					it.putExtra("imgDriver", response.getJSONObject("driverinfo").getString("driverpictureurl"));
					it.putExtra("brand", response.getJSONObject("cardata").getString("brand"));
					it.putExtra("carModel", response.getJSONObject("cardata").getString("model"));
					it.putExtra("carYear", response.getJSONObject("cardata").getString("year"));
					it.putExtra("imgCar", response.getJSONObject("cardata").getString("carpictureurl"));
					it.putExtra("activationCode", getIntent().getExtras().getString("activationCode"));
					it.putExtra("place",place.toJson().toString());
					it.putExtra("observation", observation);
					it.putExtra("carRating", response.getJSONObject("cardata").getString("rating"));
					it.putExtra("driverRating", response.getJSONObject("driverinfo").getString("rating"));
					startActivity(it);
					finish();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void showMessage(final String message) {
		// Null or empty messages show nothing.
		if (message != null && message.length() > 0) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Failures while building or showing the dialog are dropped.
					try {
						final BaseDialog dialog = new BaseDialog(FollowOrderActivity.this, R.drawable.ic_refresh, R.string.driver_message, message, R.string.dialog_ok_button);
						dialog.setPositive(new BaseDialog.OnPositive() {
							@Override
							public void choice() {
								dialog.dismiss();
							}
						});
						dialog.show();
					} catch (Exception e) {
						/* just in case */
					}
				}
			});
		}
	}

	private void blockUI() {
		// Shows the cancel and end-ride buttons once a driver is known.
		btnCancel.setVisibility(View.VISIBLE);
		btnEndRide.setVisibility(View.VISIBLE);
	}

	private void rideFounded(JSONObject response) {
		try {
			// driver and car must be set before setMapOverlays, which reads car, and before the
			// click below, whose panel reads driver.
			driver = new Driver(response.getJSONObject("driverinfo"));
			car = new Car(response.getJSONObject("cardata"));
			wrapperLoading.setVisibility(View.GONE);
			bottomBar.setVisibility(View.VISIBLE);
			blockUI();
			setMapOverlays();
			// Starts the status chain that onRideStatus keeps alive.
			rideStatus();
			// performClick toggles the driver tab on, so onDriver opens the driver panel.
			btnDriver.performClick();
		} catch (Exception e) {
			// Any failure leaves the loading view up; the exception is only printed.
			e.printStackTrace();
		}
	}

	private void rideProblems(final SoapFault error) {
		// Clearing isRouting makes onRideStatus drop replies, so status polling stops; any open
		// prompt or rating dialog is closed before the outcome is shown.
		isRouting = false;
		if (askDialog != null) {
			if (askDialog.isShowing()) {
				askDialog.dismiss();
			}
		}
		if (rateDialog != null) {
			if (rateDialog.isShowing()) {
				rateDialog.dismiss();
			}
		}

		// Ride not found: mark the last order as concluded
		if (error != null && error.faultcode.equals("11")) {
			DatabaseUtil.setLastConcluded(FollowOrderActivity.this);
			showProblems(R.string.ride_not_found, false);
		} else if (error == null) {
			showProblems(R.string.ride_canceled, true);
		} else if (error != null && !error.faultcode.equals("88")) {
			DatabaseUtil.deleteLastOne(FollowOrderActivity.this);
			Intent it = new Intent(this, MainActivity.class);
			startActivity(it);
			finish();
		}
	}

	private void showProblems(int message, final boolean isFinishCall) {
		// Confirming calls finishRide with isFinishCall. While the activity is inactive the dialog
		// is not shown, so nothing here finishes it.
		final BaseDialog dialog = new BaseDialog(FollowOrderActivity.this, R.drawable.ic_cab, R.string.button_call_taxi, message, R.string.dialog_ok_button);
		dialog.setPositive(new BaseDialog.OnPositive() {
			@Override
			public void choice() {
				dialog.dismiss();
				if (isFinishCall) {
					finishRide(true);
				} else {
					finishRide(false);
				}
			}
		});
		if (isActive) {
			dialog.show();
		}
	}

	private void saveKey(String key) {
		// Stores one string under keySet in the private facebook preferences; getKey returns null
		// when none is stored.
		SharedPreferences.Editor pref = getSharedPreferences("facebook", Context.MODE_PRIVATE).edit();
		pref.putString("keySet", key);
		pref.commit();
	}

	private String getKey() {
		SharedPreferences pref = getSharedPreferences("facebook", Context.MODE_PRIVATE);
		return pref.getString("keySet", null);
	}

    private boolean watchForMetersDistance(int meters) {
		try {
			boolean sended = false;
			// Measures from the rider marker to the taxi marker in metres with
			// Location.distanceTo.
			LatLng destino = new LatLng(userMarker.getPosition().getLatitude(), userMarker.getPosition().getLongitude());
			LatLng origem = new LatLng(taxiMarker.getPosition().getLatitude(), taxiMarker.getPosition().getLongitude());

			Location locDestino = new Location("start");
			locDestino.setLatitude(destino.latitude);
			locDestino.setLongitude(destino.longitude);

			Location locOrigem = new Location("end");
			locOrigem.setLatitude(origem.latitude);
			locOrigem.setLongitude(origem.longitude);

			// |d - meters| <= meters holds for any d from 0 to 2*meters. With meters 50: d of 80
			// gives 30, true; d of 120 gives 70, false.
			float metros = Math.abs(locOrigem.distanceTo(locDestino) - meters);
			if (metros <= meters) {
				sended = true;
			}
			return sended;
		} catch (Exception e) {
			// Any failure, such as a marker not yet created, counts as near and returns true.
			return true;
		}
	}

	/** The {@link OnServiceResponse} for cancel ride event. */
	private OnServiceResponse onCancelRide = new OnServiceResponse() {

		@Override
		public void onResponse(String networkResponse) {
			// Both pollers stop while the cancel result is handled. Any failure other than fault
			// "11" turns status polling back on, with isRouting set again.
			isRouting = false;
			destroyService = true;
			try {
				JSONObject response = new JSONObject(networkResponse);
				// A reply with success deletes the last order and closes without saving; anything
				// else goes to onError.
				if (response.has("success")) {
					DatabaseUtil.deleteLastOne(FollowOrderActivity.this);
					finishRide(false);
				} else {
					onCancelRide.onError(new Exception());
				}
			} catch (JSONException e) {
				onError(e);
			}
		}

		@Override
		public void onError(Exception e) {
			e.printStackTrace();
			if (e instanceof SoapFault && ((SoapFault) e).faultcode.equals("11")) {
				rideProblems((SoapFault) e);
			} else {
				// The ride goes on: onResponse cleared isRouting, and status polling needs it.
				isRouting = true;
				destroyService = false;
				rideStatus();
				ServiceConsumer.showCommunicationOutAlert(FollowOrderActivity.this, null);
			}
		}
	};

    private void confirmCancel() {
        askDialog = new BaseDialog(this, R.drawable.ic_refresh, -1, R.string.confirm_cancel_ride, R.string.dialog_yes_button, R.string.dialog_no_button,
                R.layout.choice_dialog_red_green);
        askDialog.setPositive(new BaseDialog.OnPositive() {
            @Override
            public void choice() {
                // Stops both polling chains from sending before the cancel is requested;
                // onCancelRide turns status polling back on if the cancel fails.
                destroyService = true;
                JSONObject v1_cancelRide = new JSONObject();
                try {
                    v1_cancelRide.put("ride_id", rideId);
                    v1_cancelRide.put("message", "");
                    new ServiceConsumer(FollowOrderActivity.this, "rideCancel", v1_cancelRide, onCancelRide).consume(true);
                } catch (Exception e) {
                    onCancelRide.onError(e);
                }
                askDialog.dismiss();
            }
        });
        askDialog.setNegative(new BaseDialog.OnNegative() {
            @Override
            public void choice() {
                askDialog.cancel();
            }
        });
        if (isActive) {
            askDialog.show();
        }
    }


	private OnServiceResponse onFinishRide = new OnServiceResponse() {
		@Override
		public void onResponse(String networkResponse) {

			// The global place number is cleared as soon as any conclude reply arrives, before it
			// is parsed.
			Global.get().place.setNumber(0);

			// From here on, onRideStatus drops any status reply.
			isRouting = false;
			try {
				JSONObject response = new JSONObject(networkResponse);
				if (response.has("success")) {
					wantEvaluate();
				} else {
					// Any reply without success is treated as a failure.
					onFinishRide.onError(new Exception());
				}
			} catch (JSONException e) {
				onError(e);
			}
		}

		@Override
		public void onError(Exception e) {
			if (e instanceof SoapFault && ((SoapFault) e).faultcode.equals("11")) {
				rideProblems((SoapFault) e);
			} else {
				ServiceConsumer.showCommunicationOutAlert(FollowOrderActivity.this, null);
			}
		}
	};

	// Reached taxi dialog
	private void confirmEnd(final boolean isFromServer) {
		Log.e(getClass().getName(), "confirmEnd?");
		boolean isShowing = false;
		if (askDialog != null) {
			isShowing = askDialog.isShowing();
		}
		// A server-triggered prompt appears only if no arrival prompt is showing and
		// needShowDialog allows it; the end-ride button always builds a new one.
		if ((!isShowing && needShowDialog()) || !isFromServer) {
			askDialog = new BaseDialog(FollowOrderActivity.this, R.drawable.ic_refresh, R.string.dialog_cab_reached, R.string.confirm_end_ride, R.string.dialog_yes_button,
					R.string.dialog_no_button, R.layout.choice_dialog_red_green);
			askDialog.setPositive(new BaseDialog.OnPositive() {
				@Override
				public void choice() {
					askDialog.dismiss();
					JSONObject v1_endRide = new JSONObject();
					try {
						v1_endRide.put("ride_id", rideId);
						v1_endRide.put("message", "");
						// Yes sends rideConclude for this ride; on success onFinishRide offers
						// rating.
						new ServiceConsumer(FollowOrderActivity.this, "rideConclude", v1_endRide, onFinishRide).consume(true);
					} catch (Exception e) {
						onFinishRide.onError(e);
					}
				}
			});

			askDialog.setNegative(new BaseDialog.OnNegative() {
				@Override
				public void choice() {
					// Declining a server-triggered prompt schedules another check after 50 s, but
					// needShowDialog blocks it until five minutes have passed. Shown at t 0 and
					// declined, the re-check at t 50 s sees 50000 ms, below 300000, and shows
					// nothing.
					Handler postEnd = new Handler();
					postEnd.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (isFromServer) {
								confirmEnd(true);
							}
						}
					}, REACHED_RESEND);
					askDialog.cancel();
				}
			});
			if (isActive) {
				// alertTime is set only when the prompt is actually shown.
				alertTime = System.currentTimeMillis();
				askDialog.show();
			}
		}
	}

	private void wantEvaluate() {
		askDialog = new BaseDialog(FollowOrderActivity.this, R.drawable.ic_cab, -1, R.string.want_to_rate, R.string.evaluate_now, R.string.evaluate_after, R.layout.choice_dialog_red_green);
		// Rate now opens RateDialog; rate later finishes through finishRide(true) with the default
		// rates of 5.
		askDialog.setPositive(new BaseDialog.OnPositive() {
			@Override
			public void choice() {
				rateRide();
				askDialog.dismiss();
			}
		});
		askDialog.setNegative(new BaseDialog.OnNegative() {
			@Override
			public void choice() {
				askDialog.cancel();
				finishRide(true);
			}
		});
		if (isActive) {
			askDialog.show();
		}
	}

	/**
	 * Unchecking hides the whole detail area; checking another toggle unchecks this one through
	 * showDetails.
	 */
	private OnCheckedChangeListener onDriver = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				showDetails(DRIVER);
			} else {
				hideDetails();
			}
		}
	};

	private OnCheckedChangeListener onAddress = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				showDetails(ADDRESS);
			} else {
				hideDetails();
			}
		}
	};

	private OnCheckedChangeListener onCar = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				showDetails(CAR);
			} else {
				hideDetails();
			}
		}
	};

	private OnCheckedChangeListener onShare = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				showDetails(SHARE);
			} else {
				hideDetails();
			}
		}
	};

	private OnClickListener onCancel = new OnClickListener() {
		@Override
		public void onClick(View v) {
			confirmCancel();
		}
	};

	private OnClickListener onEndRide = new OnClickListener() {
		@Override
		public void onClick(View v) {
			confirmEnd(false);
		}
	};

	private OnClickListener onCallDriver = new OnClickListener() {
		@Override
		public void onClick(View v) {
			driver.callDriver(FollowOrderActivity.this);
		}
	};

	private OnClickListener onMessageDriver = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opens the message screen for this ride id.
			Intent it = new Intent(FollowOrderActivity.this, MessageActivity.class);
			it.putExtra("rideId", rideId);
			startActivity(it);
		}
	};

	private OnClickListener onShareButton = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent browserIntent = null;
			// Ids without a case fall to default and start nothing.
			switch (v.getId()) {
			case R.id.share_on_twitter:
				String tweetUrl = "https://twitter.com/intent/tweet?text=";
				// The tweet text string resource is appended to the intent URL as it is.
				tweetUrl = tweetUrl + getText(R.string.twitter_text);
				browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(tweetUrl));
				startActivity(browserIntent);
				break;
			case R.id.share_on_email:
				browserIntent = new Intent(FollowOrderActivity.this, SendEmailActivity.class);
				startActivity(browserIntent);
				break;
			case R.id.share_on_sms:
				browserIntent = new Intent(FollowOrderActivity.this, SendSMSActivity.class);
				startActivity(browserIntent);
				break;
			default:
				break;
			}
		}
	};

	private void rateRide() {
		// Both ratings start at 5. onRate stores them and sends the driver rating; onDriverRate
		// sends the car rating only after that succeeds, and onCarRate finishes the ride.
		rateDialog = new RateDialog(this, new RateDialog.OnRateComplete() {
			@Override
			public void onRate(float rateDriver, float rateCar) {
				driverRate = rateDriver;
				carRate = rateCar;
				JSONObject driverRating = new JSONObject();
				try {
					driverRating.put("ride_id", rideId);
					driverRating.put("rating", driverRate);
					new ServiceConsumer(FollowOrderActivity.this, "driverRating", driverRating, onDriverRate).consume(true);
				} catch (Exception e) {
					onDriverRate.onError(new Exception());
				}
			}
		}, 5, 5);
		if (isActive) {
			rateDialog.show();
		}
	}

	/** The {@link OnServiceResponse} for driver rate event. */
	private OnServiceResponse onDriverRate = new OnServiceResponse() {

		@Override
		public void onResponse(String networkResponse) {
			JSONObject carRating = new JSONObject();
			try {
				carRating.put("ride_id", rideId);
				carRating.put("rating", carRate);
				new ServiceConsumer(FollowOrderActivity.this, "carRating", carRating, onCarRate).consume(true);
			} catch (Exception e) {
				onDriverRate.onError(new Exception());
			}
		}

		@Override
		public void onError(Exception e) {
			// A failed rating shows a server error whose OK calls finishRide(false), closing
			// without saving the rates.
			showProblems(R.string.server_error, false);
		}
	};

	/** The {@link OnServiceResponse} for car rate event. */
	private OnServiceResponse onCarRate = new OnServiceResponse() {

		@Override
		public void onResponse(String networkResponse) {
			// Both ratings sent: save them with the order and close.
			finishRide(true);
		}

		@Override
		public void onError(Exception e) {
			showProblems(R.string.server_error, false);
		}
	};

	private void showDetails(int instance) {
		// Only one panel is in the wrapper at a time.
		wrapperFollowDetail.removeAllViews();
		switch (instance) {
		case DRIVER:
			wrapperFollowDetail.addView(driverLayout);
			if (driver != null) {
				driverName.setText(driver.getName());
				driverRating.setRating(driver.getRate());
				if (driver.getPicture() != null) {
					try {
						Global.get().cache.display(driver.getPicture(), driverImage);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					driverImage.setImageResource(R.drawable.ic_driver_placeholder);
				}
			}
			// Unchecking the other toggles fires their listeners, which call hideDetails; the
			// VISIBLE call at the end must stay after these, or the new panel would be left
			// hidden.
			btnCar.setChecked(false);
			btnShare.setChecked(false);
			btnAddress.setChecked(false);
			break;
		case ADDRESS:
			wrapperFollowDetail.addView(addressLayout);
			StringBuffer fullAddress = new StringBuffer();
			fullAddress.append(addressNumber);
			// The observation is appended after a dash only when it is present and not empty.
			if (!"".equals(observation) && null != observation) {
				fullAddress.append(" - ");
				fullAddress.append(observation);
			}
			addressDetail.setText(fullAddress.toString());
			btnDriver.setChecked(false);
			btnCar.setChecked(false);
			btnShare.setChecked(false);
			break;
		case CAR:
			wrapperFollowDetail.addView(carLayout);
			if (car != null) {
				carName.setText(car.getDetail());
				carRating.setRating(car.getRate());
				carModel.setText(car.getModel());
				carYear.setText(car.getYear());
				if (car.getPicture() != null) {
					try {
						Global.get().cache.display(car.getPicture(), carImage);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					carImage.setImageResource(R.drawable.ic_car_placeholder);
				}
			}
			btnDriver.setChecked(false);
			btnShare.setChecked(false);
			btnAddress.setChecked(false);
			break;
		case SHARE:
			wrapperFollowDetail.addView(shareLayout);
			btnDriver.setChecked(false);
			btnCar.setChecked(false);
			btnAddress.setChecked(false);
			break;
		default:
			break;
		}
		wrapperFollowDetail.setVisibility(View.VISIBLE);
	}

	private void finishRide(boolean isFinishCall) {
		// With isFinishCall false the activity closes without touching the database.
		if (isFinishCall) {
			try {
				String driverJson = "";
				if (driver != null) {
					driver.setRate(driverRate);
					// URL encoding leaves no double quotes in the JSON, so it can sit inside the
					// quoted SQL literal below.
					driverJson = URLEncoder.encode(driver.toJSON().toString(), "UTF-8");
				}
				String carJson = "";
				if (car != null) {
					car.setRate(carRate);
					carJson = URLEncoder.encode(car.toJSON().toString(), "UTF-8");
				}
				// rideId is quoted and escaped by sqlEscapeString; a null id becomes NULL, and in
				// SQL ride_id = NULL matches no row, so nothing is updated.
				String rideIdValue = rideId == null ? "NULL" : DatabaseUtils.sqlEscapeString(rideId);
				DatabaseHelper.getInstance(this).insert("UPDATE myorder SET driver = \"" + driverJson + "\", car = \"" + carJson + "\" WHERE ride_id = " + rideIdValue);
				// Marks the last order concluded even when no row was updated.
				DatabaseUtil.setLastConcluded(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// finish runs whether or not saving failed.
		finish();
	}

	private void hideDetails() {
		wrapperFollowDetail.setVisibility(View.GONE);
	}

    private void setMapOverlays() {

		// The Handler is bound to the calling thread's looper; route figures are fetched on a new
		// thread and the marker work is posted back through it.
		final Handler handler = new Handler();
		new Thread(new Runnable() {

			private String distance, routeTime;

			@Override
			public void run() {

				final List<LatLng> carPoint = new ArrayList<LatLng>();
				com.google.android.maps.GeoPoint userPoint = place.getPoint();
				com.google.android.maps.GeoPoint dirverPoint = car.getPoint();
				final LatLng userMarkerPoint = new LatLng(place.getLat(), place.getLng());
				final LatLng driverMarkerPoint = new LatLng(car.getLat(), car.getLng());
				// Route time and distance come from RouteLoader only when both points exist;
				// otherwise both stay null and the rider's place is added once more to the point
				// list.
				if (userPoint != null && dirverPoint != null) {
					routeTime = RouteLoader.getDistanceTime(dirverPoint, userPoint);
					distance = RouteLoader.getDistance(dirverPoint, userPoint);
				} else {
					carPoint.add(new LatLng(place.getLat(), place.getLng()));
				}

				// A null or unparsable distance counts as 1000 km in isBlinkNeeded, so no alert.
				// The alert also needs an existing taxi marker, so it cannot fire on the first
				// update.
				if (isBlinkNeeded(distance)) {
					if (taxiMarker != null && !lockCountdown) {
						lockCountdown = true;
						new AsynkAlert().execute();
					}
				}

				handler.post(new Runnable() {

					@Override
					public void run() {
						// The rider's pin is created once and never moved.
						if (userMarker == null) {
							userMarker = new Marker(map);
							userMarker.setPosition(new GeoPoint(userMarkerPoint.latitude, userMarkerPoint.longitude));
							userMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
							userMarker.setIcon(ContextCompat.getDrawable(FollowOrderActivity.this, com.zenrozo.ntaxi.R.drawable.pin_user));
							map.getOverlays().add(userMarker);
							userMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {

								@Override
								public boolean onMarkerClick(Marker marker, MapView mapView) {
									return false;
								}
							});
							map.invalidate();
						}

						// The taxi icon is redrawn on every update with the distance and time
						// labels.
						TaxiOverlayView overlayView = new TaxiOverlayView(FollowOrderActivity.this, distance + "KM", routeTime + "min");
						if (taxiMarker == null) {
							taxiMarker = new Marker(map);
							taxiMarker.setPosition(new GeoPoint(driverMarkerPoint.latitude, driverMarkerPoint.longitude));
							taxiMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
							taxiMarker.setIcon(MarkerAnimation.createDrawable(FollowOrderActivity.this, overlayView));
							taxiMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {

								@Override
								public boolean onMarkerClick(Marker marker, MapView mapView) {
									return false;
								}
							});
							map.getOverlays().add(taxiMarker);
							map.invalidate();
						} else {
							taxiMarker.setPosition(new GeoPoint(driverMarkerPoint.latitude, driverMarkerPoint.longitude));
							taxiMarker.setIcon(MarkerAnimation.createDrawable(FollowOrderActivity.this, overlayView));
						}


						// The box points are the rider and the taxi, plus the extra rider point
						// when route figures were missing.
						carPoint.add(userMarkerPoint);
						carPoint.add(driverMarkerPoint);

						// The Integer bounds serve as sentinels beyond any latitude or longitude,
						// so the first point replaces them.
						double lowestLatitude = Integer.MAX_VALUE;
						double lowestLongitude = Integer.MAX_VALUE;
						double highestLatitude = Integer.MIN_VALUE;
						double highestLongitude = Integer.MIN_VALUE;
						for (LatLng point : carPoint) {
							lowestLatitude = Math.min(point.latitude, lowestLatitude);
							lowestLongitude = Math.min(point.longitude, lowestLongitude);
							highestLatitude = Math.max(point.latitude, highestLatitude);
							highestLongitude = Math.max(point.longitude, highestLongitude);
						}

						// mapCentered is true once the map has been centered, so the camera
						// centers only on the first update.
						if (isActive && !mapCentered) {
							// Centers on the midpoint of the box at zoom 15; for example, rider at
							// 10.0, 20.0 and taxi at 10.2, 20.4 give 10.1, 20.3.
							mapController.animateTo(new GeoPoint((highestLatitude + lowestLatitude) / 2,
									(highestLongitude + lowestLongitude) / 2));
							mapController.setZoom(15);
							mapCentered = true;
						}
						if (taxiMarker != null) {
							taxiMarker.setPosition(new GeoPoint(driverMarkerPoint.latitude, driverMarkerPoint.longitude));
						}
						// RouterTask redraws the route only when the car moved.
						new RouterTask().execute();
					}
				});
			}
		}).start();
    }

    private Marker userMarker;

    /**
     * origem is fixed at the rider's place on the first run, while destino follows the car.
     */
    class RouterTask extends AsyncTask<Void, Void, Road> {

        @Override
        protected Road doInBackground(Void... voids) {
            Road road = null;
            if(origem == null) {
                origem = new GeoPoint(place.getLat(), place.getLng());
            }
            // A road is fetched only when destino is unset or differs exactly from the car's
            // current coordinates; otherwise null is returned and onPostExecute does nothing.
            if(destino == null || destino.getLatitude() != car.getLat() || destino.getLongitude() != car.getLng()) {
                destino = new GeoPoint(car.getLat(), car.getLng());
                if(origem != null && destino != null) {
                    ArrayList<GeoPoint> waypoints = new ArrayList<>();
                    waypoints.add(origem);
                    waypoints.add(destino);
                    road = roadManager.getRoad(waypoints);
                }
            }
            return road;
        }

        @Override
        protected void onPostExecute(Road road) {
            if(road != null) {
                // The old route overlay is removed before the new one is added, so only one route
                // is on the map.
                if (polyline != null) {
                    map.getOverlays().remove(polyline);
                    map.invalidate();
                }
                polyline = RoadManager.buildRoadOverlay(road, ContextCompat.getColor(FollowOrderActivity.this, R.color.route_collor), 9.0f);
                map.getOverlays().add(polyline);
                if(taxiMarker != null) {
                    taxiMarker.setPosition(destino);
                }
                // Zooms to the route's bounding box, then steps one zoom level out.
                map.zoomToBoundingBox(road.mBoundingBox, false);
                map.invalidate();
                mapController.zoomOut();

                // The proximity check runs only after a route is drawn, and once it has prompted
                // it never runs again; a true result means the taxi is within 100 m.
                if(!firstCall) {
                    if (watchForMetersDistance(MINIMUN_METERS_DISTANCE)) {
                        confirmEnd(true);
                        firstCall = true;
                    }
                }
            }
        }
    }

    /**
     * doInBackground does nothing; onPostExecute, which AsyncTask runs on the main thread, starts
     * the one-minute horn that sounds every 20 s.
     */
    class AsynkAlert extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			startHornCountdown(60000, 20000, 1);
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		setupMap();
		getLastKnowLocation();
    }

	@Override
	protected void onStart() {
		super.onStart();
		// Same setup as onMapReady: hides the zoom buttons and centers on the last known device
		// position.
		setupMap();
		getLastKnowLocation();
	}

	private Location getLocationByProvider(String provider) {
		Location location = null;
		LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);
		// Any exception, including a refused location permission, yields null.
		try {
			if (locationManager.isProviderEnabled(provider)) {
				location = locationManager.getLastKnownLocation(provider);
			}
		} catch (Exception ex) {
		}
		return location;
	}

	private void setLocation(LatLng latLng) {
		mapController.setCenter(new GeoPoint(latLng.latitude, latLng.longitude));
		mapController.setZoom(17);
	}

	private void getLastKnowLocation() {
		Location gpslocation = getLocationByProvider(LocationManager.GPS_PROVIDER);
		Location networkLocation = getLocationByProvider(LocationManager.NETWORK_PROVIDER);
		// Each available fix is passed to CoordinateUtil; for centering, GPS wins over network, at
		// zoom 17.
		if (gpslocation != null || networkLocation != null) {
			if (gpslocation != null) {
				CoordinateUtil.getCoordinatesFromLocation(gpslocation);
			}
			if (networkLocation != null) {
				CoordinateUtil.getCoordinatesFromLocation(networkLocation);
			}
		}
		if (gpslocation != null) {
			setLocation(new LatLng(gpslocation.getLatitude(), gpslocation.getLongitude()));
		} else if (networkLocation != null) {
			setLocation(new LatLng(networkLocation.getLatitude(), networkLocation.getLongitude()));
		}
	}

	private boolean isBlinkNeeded(String mDistanceToTravel) {
		boolean blink = false;
		int minimumDistance;
		try {
			// The threshold in metres comes from a string resource; text that is not an integer
			// falls back to 300.
			minimumDistance = Integer.parseInt(getString(R.string.min_distance_blink_overlay));
		} catch (NumberFormatException e) {
			e.printStackTrace();
			minimumDistance = 300;
		}

		// A null distance keeps the default 1000; comma decimals become dots so Float can parse
		// them.
		String distanceToTravel = "1000";
		try {
			distanceToTravel = mDistanceToTravel.replace(",", ".");
		} catch (NullPointerException e) {
		}

		float distToTravel = 1000;
		try {
			distToTravel = Float.parseFloat(distanceToTravel);
		} catch (NumberFormatException e) {
		}
		// The distance is treated as kilometres: "0,25" gives 250 m and blinks with the 300 m
		// fallback; "1,2" gives 1200 m and does not.
		if (distToTravel * 1000 <= minimumDistance) {
			blink = true;
		}
		return blink;
	}

	@Override
	protected void onResume() {
		super.onResume();
		isActive = true;
		// Registers this activity as MessageWatcherService's current context.
		com.zenrozo.ntaxi.MessageWatcherService.registredContext = this;
		rideStatus();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		setUpMapIfNeeded();
		// The ride lookup chain starts when the window is attached, not in onCreate.
		findRide();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Stops later status polls from sending and dialogs from showing; only countDownNear is
		// cancelled, and countDownCab keeps running.
		isActive = false;
		if (countDownNear != null) {
			countDownNear.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Back does nothing; this screen is closed from its dialogs, the cancel result and the
	 * new-driver hand-off.
	 */
	@Override
	public void onBackPressed() {
	}

    /**
     * map, mapController and roadManager are set in onCreate; polyline is the route now drawn, and
     * origem and destino are the rider's place and the car position RouterTask last routed
     * between.
     */
    MapView map;
    IMapController mapController;
    RoadManager roadManager;
    Polyline polyline;
    GeoPoint origem;
    GeoPoint destino;
}
