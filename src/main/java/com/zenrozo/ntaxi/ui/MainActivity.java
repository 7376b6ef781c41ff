/*
 * Shows the rider's main map screen on an osmdroid MapView: it centres the map on a device
 * location, turns the map centre into an address label, and polls a remote "availability" service
 * for nearby taxis, which it draws as markers. Lifecycle callbacks start the location lookups, and
 * these lead to setLocation, which animates the map and starts a GeocodeTask that writes
 * Global.get().place and the label. The radar toggle drives the polling: getCabs calls loadTaxis,
 * whose response fills taxisToProcess, which addTaxisToMap drains one marker every 100 ms, while
 * watchForCabs calls getCabs again every 30 s as long as the toggle stays checked. Touching the
 * map collapses the address bar, and releasing it expands the bar and looks up the new centre.
 * Shared flags such as isLocating, isLocatingTaxi, isWaiting and isTouch keep these asynchronous
 * steps from overlapping.
 */
package com.zenrozo.ntaxi.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zenrozo.ntaxi.R;
import com.zenrozo.ntaxi.database.DatabaseUtil;
import com.zenrozo.ntaxi.global.Global;
import com.zenrozo.ntaxi.models.Profile;
import com.zenrozo.ntaxi.models.Taxi;
import com.zenrozo.ntaxi.phrase.PhraseQueue;
import com.zenrozo.ntaxi.util.CoordinateUtil;
import com.zenrozo.ntaxi.util.DialogUtil;
import com.zenrozo.ntaxi.util.MenuFeature;
import com.zenrozo.ntaxi.util.ResizeAnimation;
import com.zenrozo.ntaxi.util.ServiceConsumer;
import com.zenrozo.ntaxi.util.ToastCustom;
import com.zenrozo.ntaxi.util.Util;
import com.zenrozo.ntaxi.util.dialog.BaseDialog;
import com.zenrozo.ntaxi.util.map.Geocoder;
import com.zenrozo.ntaxi.util.map.LatLngInterpolator;
import com.zenrozo.ntaxi.util.map.MarkerAnimation;
import com.zenrozo.ntaxi.util.map.TouchableWrapper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class MainActivity extends FragmentActivity implements
		LocationListener, Geocoder.ScareUserInterface, 
		OnMapReadyCallback, TouchableWrapper.UpdateMapAfterUserInterection{
	
	/**
	 * Passed to MenuFeature in onResume as this screen's menu position.
	 */
	public static final int MENU_POSITION = 0;

	/**
	 * NORMAL_ZOOM is applied by setLocation when asked to zoom; ADDRESS is the request code used
	 * to start Addressv2 and matched again in onActivityResult.
	 */
	public static final int 
		NORMAL_ZOOM = 17,
		ADDRESS = 9988;

	/**
	 * Applied when the radar is switched on, so more of the surrounding taxis fit on screen.
	 */
	private static final int RADAR_ZOOM = 15;

	// minimum press duration (ms) that counts as a map interaction
	private static final long SCROLL_TIME = 20L;
	
	MapView map;
	
	IMapController mapController;

	/**
	 * Written on the UI thread in onPreExecute and possibly replaced in doInBackground, so it
	 * holds the point the last lookup used.
	 */
	LatLng currentPoint;

	private MapFragment mapFragment;
	private ToggleButton btnRadar;
	private Button btnFavorites;
	private Button btnSetAddress;
	private Button btnCallTaxi;
	private Button btnPlaces;
	
	private TextView labelAddress;
	
	private LinearLayout wrapperAddressBar;
	
	private int taxiCount, taxiLenght;

	/**
	 * Queue of taxis from the latest response still waiting for a marker; onTaxiLoad only refills
	 * it when it is empty, and addTaxisToMap takes from the front.
	 */
	private ArrayList<Taxi> taxisToProcess = new ArrayList<Taxi>();
	/**
	 * Taxis that got a new marker; removeCabs keeps only the markers whose taxi is in this list,
	 * so clearing it removes them all.
	 */
	private ArrayList<Taxi> taxis = new ArrayList<Taxi>();

	/**
	 * Links each taxi to its marker, so a later response moves the existing marker instead of
	 * adding a second one; lookups rely on Taxi's equals and hashCode.
	 */
	private HashMap<Taxi, Marker> listOverlay = new HashMap<Taxi, Marker>();

	/**
	 * Non-null while an address-bar resize runs; expandBar and colapseBar do nothing while it is
	 * set, but setAddressBarState replaces it.
	 */
	private ResizeAnimation currentAnimation = null;

	private LocationManager locationManager = null;
	
	/**
	 * Full bar width, captured on the first collapse because getWidth returns 0 before layout;
	 * collapseWidth comes from a dimension resource in onResume.
	 */
	private int baseAddressBarWidth = 0;
	private int collapseWidth = 0;
	
	private MenuFeature menu;
	
	/**
	 * True from a press on the map until a release counted as an interaction.
	 */
	private boolean isTouch = false;
	
	private boolean lastStateExpand = true;
	
	/**
	 * True while a GeocodeTask runs; it blocks a second lookup in setLocation and blocks the
	 * call-taxi button, since the place is being rewritten.
	 */
	private boolean isLocating = false;
	
	/**
	 * True while a taxi request is pending; getCabs does nothing while it is set.
	 */
	private boolean isLocatingTaxi = false;
	
	/**
	 * Only the first location fix after this is set moves the map; onLocationChanged clears it, so
	 * continuous updates do not keep recentring.
	 */
	private boolean isWaiting = false;
	
	/**
	 * False while the radar is on, so location fixes keep the radar zoom.
	 */
	private boolean applyZoom = true;
	
	/**
	 * Observations forwarded to PreOrderActivity; onResume resets it unless the screen is
	 * returning from an address edit.
	 */
	public String obs = "";
	
	/**
	 * Set by onActivityResult for ADDRESS, which Android runs before onResume, so that onResume
	 * keeps the chosen address and observations instead of relocating.
	 */
	public boolean editAddress = false;

	private long lastTouched = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_screen);
		OpenStreetMapTileProviderConstants.setUserAgentValue("com.example.cabapp");
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// With the EXIT extra set, the activity finishes without building the map.
		if (getIntent().getBooleanExtra("EXIT", false)) {
			finish();
		} else {
			setUpMapIfNeeded();

			map = (MapView) findViewById(R.id.map_view);
			map.setTileSource(TileSourceFactory.MAPNIK);
			mapController = map.getController();
			btnRadar = (ToggleButton)findViewById(R.id.btn_bottom_radar);
			btnFavorites = (Button)findViewById(R.id.btn_bottom_star);
			btnSetAddress = (Button)findViewById(R.id.btn_set_address);
			btnPlaces = (Button)findViewById(R.id.btn_places);
			btnCallTaxi = (Button)findViewById(R.id.btn_call_taxi);
			labelAddress = (TextView)findViewById(R.id.label_address);
			wrapperAddressBar = (LinearLayout) findViewById(R.id.wrapper_address_bar);
			
			btnCallTaxi.setOnClickListener(onCallTaxiClick);
			btnRadar.setOnClickListener(onRadarClick);
			btnFavorites.setOnClickListener(onFavoritesClick);
			btnSetAddress.setOnClickListener(onSetAddressClick);
			btnPlaces.setOnClickListener(onPlacesClick);
			
			// Runs after mapController is assigned, because setLocation animates through it.
			getLastKnowLocation();
			
			setUpMap();
			
			// The radar starts on, and getCabs begins the 30 s polling loop.
			btnRadar.setChecked(true);
			getCabs();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	private void setUpMapIfNeeded() {
	}

	private void setUpMap() {
		map.setBuiltInZoomControls(false);
		map.setMultiTouchControls(true);
		addFavoritesToMap();
		// A press records its time and collapses the bar; a release counts as interaction only
		// after more than SCROLL_TIME ms. A press of 20 ms or less skips the release handling, so
		// isTouch stays true and the bar stays collapsed until the next press.
		map.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
					lastTouched = SystemClock.uptimeMillis();
					onTapMap();
					break;
				case MotionEvent.ACTION_UP:
					long now = SystemClock.uptimeMillis();
					if (now - lastTouched > SCROLL_TIME) {
						onUpdateMapAfterUserInterection();
					}
					break;
				}
				// Returning false lets the MapView still handle the event for panning and zooming.
				return false;
			}
		});
	}
	
	private void watchForPendingRides(){
		// With a pending ride, a dialog that cannot be cancelled offers to resume it in
		// FollowOrderActivity; rideId is stored as an int and passed on as a string.
		if(DatabaseUtil.havePendingRides(MainActivity.this) == 1){
			final BaseDialog dialog = new BaseDialog(MainActivity.this,
					R.drawable.ic_refresh, R.string.alert, R.string.pending_ride2, R.string.dialog_ok_button);
			dialog.setCancelable(false);
			dialog.setPositive(new BaseDialog.OnPositive() {
				@Override
				public void choice() {
					Bundle extras = DatabaseUtil.getFollowExtras(MainActivity.this);
					final Intent intent = new Intent(MainActivity.this, FollowOrderActivity.class);
					intent.putExtra("activationCode", extras.getString("activationCode"));
					intent.putExtra("address", extras.getString("address"));
					intent.putExtra("rideId", Integer.toString(extras.getInt("rideId")));
					intent.putExtra("observation", extras.getString("observation"));
					intent.putExtra("payment", extras.getString("payment"));
					intent.putExtra("complement", extras.getString("complement"));
					try{
						// Coordinates are stored as strings; if parsing fails, the intent goes
						// without lat and lng.
						intent.putExtra("lat", Double.valueOf(extras.getString("lat")));
						intent.putExtra("lng", Double.valueOf(extras.getString("lng")));	
					} catch(Exception ecex){}					
					// The auth code is stored globally before the server call; FollowOrderActivity
					// starts only on a response, and errors are ignored.
					Global.get().authCode = extras.getString("authcode");
					ServiceConsumer.getIdFromServerAuth(MainActivity.this, Global.get().authCode, new ServiceConsumer.OnServiceResponse() {
						
						@Override
						public void onResponse(String response) {
							startActivity(intent);
						}
						
						@Override
						public void onError(Exception e) {
						}
					});
					// The dialog closes right away, without waiting for the server.
					dialog.dismiss();
				}
			});
			dialog.show();
		}
		else{
			// Without a pending ride, the stored auth code is still restored into Global.
			Bundle extras = DatabaseUtil.getFollowExtras(MainActivity.this);
			Global.get().authCode = extras.getString("authcode");
		}
	}
	
	/**
	 * Static, so any Context can use it; the intent is started only on the yes button.
	 */
	public static void confirmCall(final Context context, final Intent intent){
		final BaseDialog dialog = new BaseDialog(context,R.drawable.ic_cab, 
				R.string.button_call_taxi, 
				R.string.confirm_call, 
				R.string.dialog_yes_button, 
				R.string.dialog_no_button,
				R.layout.choice_dialog_red_green);
		dialog.setPositive(new BaseDialog.OnPositive() {
			@Override
			public void choice() {
				dialog.dismiss();
				context.startActivity(intent);
			}
		});
		dialog.setNegative(new BaseDialog.OnNegative() {
			@Override
			public void choice() {
				dialog.cancel();			
			}
		});
		dialog.show();
	}
	
	/**
	 * After targetTime ms, performClick unchecks the radar and runs onRadarClick's off branch,
	 * which removes the markers.
	 */
	private void turnOfRadar(long targetTime){
		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(btnRadar.isChecked()){
					btnRadar.performClick();
				}
			}
		}, targetTime);
	}
	
	/**
	 * Converts the fix to a LatLng, and always asks for an address lookup.
	 */
	private void setLocation(Location location, boolean zoom) {
		int[] coords = CoordinateUtil.getCoordinatesFromLocation(location);
		GeoPoint point = new GeoPoint(coords[0], coords[1]);
		setLocation(new LatLng(location.getLatitude(), location.getLongitude()), zoom, true);
	}
	
	private void setLocation(LatLng point, boolean zoom, boolean geotask) {
		mapController.animateTo(new GeoPoint(point.latitude, point.longitude));
		// Skipped while another lookup runs, so two tasks never write Global.get().place at once.
		if(!isLocating && geotask){
			new GeocodeTask().execute(point);
		}
		if (zoom) {
			mapController.setZoom(NORMAL_ZOOM);
		}
	}
	
	/**
	 * Each call that is not blocked sends one request and schedules one more poll in 30 s, so
	 * there is one chain of polls.
	 */
	private void getCabs() {
		if (!isLocatingTaxi) {
			loadTaxis();
			watchForCabs(30000);
		}
	}
	
	private void getLastKnowLocation() {
		int[] params = null;
		int[] params2 = null;
		Location gpslocation = getLocationByProvider(LocationManager.GPS_PROVIDER);
		Location networkLocation = getLocationByProvider(LocationManager.NETWORK_PROVIDER);
		if (gpslocation != null || networkLocation != null) {
			if (gpslocation != null) {
				params = CoordinateUtil.getCoordinatesFromLocation(gpslocation);
			}
			if (networkLocation != null) {
				params2 = CoordinateUtil.getCoordinatesFromLocation(networkLocation);
			}
		}
		// The GPS fix takes precedence over the network fix; with neither, the map stays where it
		// is.
		if (gpslocation != null) {
			setLocation(new LatLng(gpslocation.getLatitude(), gpslocation.getLongitude()), true, true);
		} else if (networkLocation != null) {
			setLocation(new LatLng(networkLocation.getLatitude(), networkLocation.getLongitude()), true, true);
		}
		// Leaves the next live fix free to recentre the map.
		isWaiting = true;
	}
	
	private void getCurrentLocation() {
		locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		if (locationManager != null) {
			// Removing first keeps repeated calls from registering this listener twice.
			locationManager.removeUpdates(this);
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				// A minimum time and distance of 0 deliver every fix; onLocationChanged filters
				// them through isWaiting.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
			}
			if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
			}
		}
	}

	/**
	 * Returns null when the provider is disabled, has no last fix, or the lookup throws.
	 */
	private Location getLocationByProvider(String provider) {
		Location location = null;
		LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		try {
			if (locationManager.isProviderEnabled(provider)) {
				location = locationManager.getLastKnownLocation(provider);
			}
		} catch (Exception ex) {}
		return location;
	}
	
	/**
	 * Grows the bar from collapseWidth to baseAddressBarWidth and shows its controls at the end;
	 * if a touch is in progress then, it runs again, otherwise it looks up the centre's address.
	 */
	private void expandBar(){
		if(currentAnimation == null){
			currentAnimation = new ResizeAnimation(
					wrapperAddressBar, 
					collapseWidth,
					baseAddressBarWidth);
			
			wrapperAddressBar.setAnimation(currentAnimation);
			
			currentAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					currentAnimation = null;
					lastStateExpand = true;
					btnPlaces.setVisibility(View.VISIBLE);
	            	btnSetAddress.setVisibility(View.VISIBLE);
	            	labelAddress.setVisibility(View.VISIBLE);
	            	
	            	if(isTouch){
	            		expandBar();	
	            	} else {
	            		new GeocodeTask().execute();	
	            	}
				}
			});
			
			currentAnimation.start();
			}	
	}
	
	/**
	 * Captures the full width, hides the controls and shrinks the bar; if the touch has ended by
	 * then, it expands the bar again.
	 */
	private void colapseBar(){
		if(currentAnimation == null){
			if(baseAddressBarWidth <= 0){
				baseAddressBarWidth = wrapperAddressBar.getWidth();
			}
			btnPlaces.setVisibility(View.GONE);
			btnSetAddress.setVisibility(View.GONE);
			labelAddress.setVisibility(View.GONE);
			
			currentAnimation = new ResizeAnimation(
					wrapperAddressBar, 
					baseAddressBarWidth,
					collapseWidth);
			
			wrapperAddressBar.setAnimation(currentAnimation);
			
			currentAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					currentAnimation = null;	
					if(!isTouch){
						expandBar();
					}
				}
			});
			
			currentAnimation.start();	
		}
	}
	
	/**
	 * Starts a resize even while another one runs, replacing currentAnimation; true expands, false
	 * collapses.
	 */
	private void setAddressBarState(boolean state){
			if(baseAddressBarWidth <= 0){
				baseAddressBarWidth = wrapperAddressBar.getWidth();
			}
			
			btnPlaces.setVisibility(state ? View.VISIBLE : View.GONE);
			btnSetAddress.setVisibility(state ? View.VISIBLE : View.GONE);
			labelAddress.setVisibility(state ? View.VISIBLE : View.GONE);
			
			lastStateExpand = state;
			
			if(state){
				currentAnimation = new ResizeAnimation(
					wrapperAddressBar, 
					collapseWidth,
					baseAddressBarWidth);	
			} else {
				currentAnimation = new ResizeAnimation(
						wrapperAddressBar, 
						baseAddressBarWidth,
						collapseWidth);	
			}
			
			wrapperAddressBar.setAnimation(currentAnimation);
			
			currentAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					if(!isTouch && !lastStateExpand){
						// touch already released: reuse the animation to expand the bar again
						ResizeAnimation resize = (ResizeAnimation) animation;
						lastStateExpand = true;
						btnPlaces.setVisibility(View.VISIBLE);
		            	btnSetAddress.setVisibility(View.VISIBLE);
		            	labelAddress.setVisibility(View.VISIBLE);
		            	
		            	resize.setFromWidth(collapseWidth);
		            	resize.setToWidth(baseAddressBarWidth);
		            	resize.start();	
						
					} else {
						// Settled: the address is looked up only when the bar ended expanded and
						// no lookup is running, so a collapse with the finger still down does not
						// look one up.
						currentAnimation = null;	
						if(lastStateExpand && !isLocating){
							new GeocodeTask().execute();
						}
					}
				}
			});
			
			currentAnimation.start();	
	}
	
	@Override
	public void onMapReady(GoogleMap googleMap) {
	}

	/**
	 * Needs a profile with getActivated above 0, else Profile.callTaxiNeedProfile handles it; with
	 * a profile, the click does nothing until the place is valid and no lookup is running.
	 */
	private View.OnClickListener onCallTaxiClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(Global.get().profile != null && (Global.get().profile.getActivated() > 0)){
				if(Global.get().place.isValid() && !isLocating){
					Intent intent = new Intent(MainActivity.this, PreOrderActivity.class);
					if(obs != null && obs.length() > 0){
						intent.putExtra("observations", obs);
					}
					confirmCall(MainActivity.this, intent);
				}	
			} else {
				Profile.callTaxiNeedProfile(MainActivity.this, menu);
			}
		}
	};

	/**
	 * ToggleButton flips its checked state before calling this listener, so isChecked gives the
	 * new state; this is why performClick elsewhere switches the radar off.
	 */
	private View.OnClickListener onRadarClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(btnRadar.isChecked()){
				applyZoom = false;
				mapController.setZoom(RADAR_ZOOM);
				getCabs();
			} else {
				applyZoom = true;
				// Emptying both lists before removeCabs makes it remove every taxi marker.
				taxis.clear();
				taxisToProcess.clear();
				removeCabs();
			}
		}
	};
	
	private View.OnClickListener onFavoritesClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			menu.setCurrentPosition(FavoriteActivity.MENU_POSITION);
		}
	};
	
	private View.OnClickListener onSetAddressClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The next live fix recentres the map and looks up its address.
			isWaiting = true;
			getCurrentLocation();
		}
	};
	
	private View.OnClickListener onPlacesClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Addressv2 opens only for a valid place; its result comes back under ADDRESS.
			if(Global.get().place.isValid()){
				startActivityForResult(new Intent(
					MainActivity.this, Addressv2.class), ADDRESS);		
			}	
		}
	};
	
	/**
	 * Builds a new map instead of removing entries while iterating, which would throw
	 * ConcurrentModificationException.
	 */
	private void removeCabs(){
		HashMap<Taxi, Marker> newHash = new HashMap<Taxi, Marker>();
		for (Map.Entry<Taxi, Marker> entry : listOverlay.entrySet()) {
			Taxi key = entry.getKey();
			if(!taxis.contains(key)){
				entry.getValue().remove(map);
			} else {
				newHash.put(key, entry.getValue());
			}
		}
		listOverlay = new HashMap<Taxi, Marker>(newHash);
	}
	
	// places one pending taxi every 100 ms until the queue is empty
	private void addTaxisToMap() {
		if (taxisToProcess != null && !taxisToProcess.isEmpty()) {
			Handler mHandler = new Handler();
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Unchecking the radar stops the chain and empties the rest of the queue, which
					// a response arriving after onRadarClick cleared it may have filled again.
					if (taxisToProcess.size() > 0 && btnRadar.isChecked()) {
						// Status 2 uses the busy pin, 99 the normal pin, and 0 or any other value
						// the available pin.
						int icon = R.drawable.pin_cab_avaible;
						Taxi taxi = taxisToProcess.get(0);
						switch (taxi.getStatus()) {
						case 0:
							icon = R.drawable.pin_cab_avaible;
							break;
						case 2:
							icon = R.drawable.pin_cab_busy;
							break;
						case 99:
							icon = R.drawable.pin_cab_normal;
							break;
						default:
							icon = R.drawable.pin_cab_avaible;
							break;
						}
						// A taxi that already has a marker only moves, and its icon stays as first
						// set.
						if (listOverlay.containsKey(taxi)) {
							Marker m = listOverlay.get(taxi);
							MarkerAnimation.animateMarkerToGB(m, taxi.getPoint(), new LatLngInterpolator.Spherical(), map);
						} else {
							Marker m = new Marker(map);
							m.setPosition(new GeoPoint(taxi.getPoint().latitude, taxi.getPoint().longitude));
							m.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
							m.setIcon(ContextCompat.getDrawable(MainActivity.this, icon));
							m.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
								@Override
								public boolean onMarkerClick(Marker marker, MapView mapView) {
									return false;
								}
							});
							listOverlay.put(taxi, m);
							map.getOverlays().add(m);
							map.invalidate();
							taxis.add(taxi);
						}
						taxisToProcess.remove(0);
						taxiCount++;
						// Each step schedules the next, so five queued taxis take about 500 ms to
						// place.
						addTaxisToMap();
					} else {
						taxisToProcess.clear();
					}
				}
			}, 100);
		}
		// Cleared once the first step is scheduled, not when the queue is drained, so a new poll
		// may arrive while draining; onTaxiLoad ignores it while the queue is not empty.
		isLocatingTaxi = false;
	}

	/**
	 * Adds a star marker for each favourite order row; a row whose marker fails is skipped, and
	 * the cursor is closed afterwards.
	 */
	private void addFavoritesToMap() {
		BasicNameValuePair param = new BasicNameValuePair("favorite", "1");
		Cursor data = DatabaseUtil.getMyOrders(this, param, "myorder", new String[]{"latitude", "longitude"}, 40);
		if (data.moveToFirst()) {
			int columnLat = data.getColumnIndex("latitude");
			int columnLng = data.getColumnIndex("longitude");
			do {
				double latitude = data.getDouble(columnLat);
				double longitude = data.getDouble(columnLng);
				try{
					Marker fav = new Marker(map);
					fav.setPosition(new GeoPoint(latitude, longitude));
					fav.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
					fav.setIcon(ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_bottom_star_pressed));
					map.getOverlays().add(fav);
					map.invalidate();
				} catch(Exception ex) {}
			} while (data.moveToNext());
		}
		data.close();
	}
	
	/**
	 * A single delayed check; the loop goes on only because getCabs schedules the next one, and it
	 * stops once the radar is off.
	 */
	private void watchForCabs(long targetTime) {
		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(btnRadar.isChecked()){
					// Cleared so a timed poll is not blocked by a flag left from the previous
					// request.
					isLocatingTaxi = false;
					getCabs();	
				}
			}
		}, targetTime);
	}

	private void loadTaxis() {
		isLocatingTaxi = true;
		JSONObject protocol = new JSONObject();
		// Sends the map centre, not the device location, so the taxis follow where the user has
		// panned.
		LatLng current = new LatLng(map.getMapCenter().getLatitude(), map.getMapCenter().getLongitude());
		try {
			protocol.put("customer_lat", current.latitude);
			protocol.put("customer_lng", current.longitude);
		} catch (JSONException e) {
			onTaxiLoad.onError(e);
			return;
		} finally {
			ServiceConsumer service = new ServiceConsumer(this, "availability", protocol, onTaxiLoad);
			service.consume(false);
			service = null;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		setUpMapIfNeeded();
		// Rebuilt on each resume because onStop sets menu to null.
		menu = new MenuFeature(this, MENU_POSITION);
		// Returning from an address edit keeps the chosen place and observations; otherwise the
		// screen relocates and clears the queued phrases.
		if(editAddress){
			editAddress = false;	
		} else {
			obs = "";
			isWaiting = true;
			getCurrentLocation();
			if(PhraseQueue.getInstance().getAllInQueue().size() > 0){
				PhraseQueue.getInstance().clear();
			}
			getLastKnowLocation();
			getCurrentLocation();	
		}
		collapseWidth = getResources().getDimensionPixelSize(R.dimen.address_bar_collapsed_width);
		watchForPendingRides();
		
		// onPause switched the radar off, so it is switched back on here and polling restarts.
		if(!btnRadar.isChecked()){
			btnRadar.setChecked(true);
			getCabs();	
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Turning the radar off removes the markers and ends the polling chain.
		if(btnRadar.isChecked()){
			btnRadar.performClick();
		}
		// The updates register again through getCurrentLocation: in onResume, or, after an address
		// picked in Addressv2, from the GPS button.
		if(locationManager != null){
			locationManager.removeUpdates(this);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Only the fix asked for through isWaiting is used; applyZoom decides whether it resets
		// the zoom to NORMAL_ZOOM.
		if (location != null && isWaiting) {
			isWaiting = false;
			setLocation(location, applyZoom);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result with lat and lng for request code 10012 recentres the map and looks up the
		// address.
		if(resultCode == RESULT_OK && requestCode == 10012){
			setLocation(new LatLng(
				data.getExtras().getDouble("lat"), 
				data.getExtras().getDouble("lng")), true, true);
		}
		// geotask is false here, and the label is filled from Global.get().place instead of a new
		// lookup.
		if(resultCode == RESULT_OK && requestCode == ADDRESS){
			editAddress = true;	
			if(data.getExtras().getString("observations") != null){
				obs = "";
				obs = data.getExtras().getString("observations");	
			}
			setLocation(new LatLng(
				data.getExtras().getDouble("lat"), 
				data.getExtras().getDouble("lng")), true, false);
			
			labelAddress.setText(Global.get().place.getStreet());
			labelAddress.requestFocus();
		}
	}

	/**
	 * Called by the Geocoder on an error, which may come from GeocodeTask's background thread, so
	 * the dialog is shown on the UI thread.
	 */
	@Override
	public void scare() {
		runOnUiThread(new Runnable() {		
			@Override
			public void run() {
				DialogUtil.getShutDownNetWork(MainActivity.this).show();	
			}
		});
	}
	
	private ServiceConsumer.OnServiceResponse endRide = new ServiceConsumer.OnServiceResponse() {
		@Override
		public void onResponse(String response) {
			DatabaseUtil.setLastConcluded(MainActivity.this);
		}
		@Override
		public void onError(Exception e) {}
 	};	
	
	/**
	 * A response is parsed only when the queue is empty; each entry of "cars" becomes a Taxi, and
	 * addTaxisToMap runs even for an empty list so isLocatingTaxi is cleared.
	 */
	private ServiceConsumer.OnServiceResponse onTaxiLoad = new ServiceConsumer.OnServiceResponse() {
		@Override
		public void onResponse(String result) {
			try {
				if (taxisToProcess.size() == 0) {
					JSONObject json = new JSONObject(result);
					JSONArray array = json.getJSONArray("cars");
					int lenght = array.length();
					if (lenght > 0) {
						taxiLenght = lenght;
						for (int x = 0; x < lenght; x++) {
							taxisToProcess.add(new Taxi(array.getJSONObject(x)));
						}
					}
					addTaxisToMap();
				}
			} catch (JSONException e) {
				onError(e);
			}
		}
		@Override
		public void onError(Exception e) {
			// Clears isLocatingTaxi so a later getCabs can send a new request.
			btnRadar.performClick();
			isLocatingTaxi = false;
		}
	};
	
	@Override
	public void onProviderDisabled(String provider) {}
	@Override
	public void onProviderEnabled(String provider) {}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
	
	@Override
	public void onUpdateMapAfterUserInterection() {
		isTouch = false;
		setAddressBarState(true);
	}
	
	@Override
	public void onTapMap() {
		isTouch = true;
		setAddressBarState(false);
	}
	
	class GeocodeTask extends AsyncTask<LatLng, Void, String> {
		@Override
		protected void onPreExecute() {
			isLocating = true;
			labelAddress.setText(R.string.address_searching);
			// The map centre is read here on the UI thread, and the background step only uses this
			// snapshot, or the point given, which the map is still moving to.
			currentPoint = new LatLng(map.getMapCenter().getLatitude(), map.getMapCenter().getLongitude());
		}
		@Override
		protected String doInBackground(LatLng... params) {
			// An explicit point takes precedence over the centre snapshot.
			if(params.length > 0) currentPoint = params[0];
			com.zenrozo.ntaxi.util.map.Geocoder geoCoder =  null;
			if(currentPoint != null){
				geoCoder =  new com.zenrozo.ntaxi.util.map.Geocoder();
				geoCoder.setOnErrorListener(MainActivity.this);
				Global.get().place =  geoCoder.reverseGeocode(currentPoint.latitude, currentPoint.longitude, 
						getText(R.string.maps_api_key).toString());		
			}
			// When currentPoint is null, the earlier place stays in Global and its street is
			// shown.
			return (!Global.get().place.isValid()) ? 
					getText(R.string.invalid_address).toString() : 
						Global.get().place.getStreet();
		}
		@Override
		protected void onPostExecute(String result) {
			// A null street from a valid place shows an error toast instead of the label text.
			if(result != null){
				labelAddress.setText(result);
				labelAddress.requestFocus();
			} else {
				ToastCustom.makeText(MainActivity.this, R.string.error_get_address);
			}
			isLocating = false;
		}
	}

	@Override
	public void onBackPressed() {
		// Leaving goes through Util.confirmQuit instead of closing straight away.
		Util.confirmQuit(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		menu = null;
	}

}
