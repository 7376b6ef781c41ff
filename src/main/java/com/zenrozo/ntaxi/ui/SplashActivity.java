/*
 * Runs the startup checks and preloading that come before the main screen. It first stores device
 * details in the shared Global object. It then requires an active network connection and an
 * enabled GPS provider, registers for push messages and obtains a session key. After that it loads
 * the country list and, when a profile country code is stored, that country's messages. On success
 * it opens MainActivity, starts LocationService and finishes itself; each failure shows a
 * BaseDialog offering retry, a settings screen or quitting, and any return from a settings screen
 * reruns the checks through onActivityResult.
 */
package com.zenrozo.ntaxi.ui;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.zenrozo.ntaxi.AbstractController;
import com.zenrozo.ntaxi.LocationService;
import com.zenrozo.ntaxi.R;
import com.zenrozo.ntaxi.database.DatabaseUtil;
import com.zenrozo.ntaxi.gcm.GCMRegistrar;
import com.zenrozo.ntaxi.global.Global;
import com.zenrozo.ntaxi.util.CountryComparator;
import com.zenrozo.ntaxi.util.CountryLoader;
import com.zenrozo.ntaxi.util.MessageLoader;
import com.zenrozo.ntaxi.util.ServiceConsumer;
import com.zenrozo.ntaxi.util.SessionSaveController;
import com.zenrozo.ntaxi.util.dialog.BaseDialog;
import com.zenrozo.ntaxi.util.dialog.BaseDialog.OnNegative;
import com.zenrozo.ntaxi.util.dialog.BaseDialog.OnPositive;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.HeaderProperty;
import org.oliveira.mediacache.lazylist.ImageLoader;

public class SplashActivity extends AbstractController {

	/**
	 * onActivityResult never compares these codes, so returning from any of the three settings
	 * screens leads to the same recheck.
	 */
	private static final int LOCATION_REQUEST_CODE = 1;

	private static final int INTERNET_REQUEST_CODE = 2;

	private static final int GOOGLE_REQUEST_CODE = 3;

	// Asyntask
	private AsyncTask<Void, Void, Void> mRegisterTask;

	/**
	 * Written on the country task's background thread when a profile ISO code exists, and read in
	 * onPostExecute so that only getMessages opens the main screen in that case.
	 */
	private boolean haveIsoCode;

	/**
	 * Closes the splash whenever a dialog goes away without BaseDialog recording a button choice,
	 * so the user is never left on a blank splash.
	 */
	private DialogInterface.OnDismissListener onDismiss = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			if (((BaseDialog) dialog).wasChoosed() == false)
				finish();
		}
	};

	private LocationManager locationManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen);
		// The flag keeps the display on while the network requests run.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Set image cache
		Global.get().cache = new ImageLoader(this, "uptaxi");
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Device details must be in Global before the checks, because checkRequirements can reach
		// callFirstPackage, which sends these fields.
		getDeviceInfo();
		// A passing checkRequirements has already started push setup; on failure an alert is shown
		// and the country load waits for the alert's buttons or a settings return.
		if (checkRequirements())
			getCountrys();
	}

	/*
	 * Register app for push
	 */
	private void setUpGCM() {
		// Make sure the device has the proper dependencies.
		GCMRegistrar.checkDevice(SplashActivity.this);
		// Make sure the manifest was properly set.
		GCMRegistrar.checkManifest(SplashActivity.this);
		// The receiver is registered before GCMRegistrar.register, so the registration result
		// broadcast reaches mHandleMessageReceiver, which then calls getId.
		registerReceiver(mHandleMessageReceiver, new IntentFilter(
				"com.google.android.gcm.demo.app.DISPLAY_MESSAGE"));
		// Get GCM registration id
		Global.get().gcmId = GCMRegistrar.getRegistrationId(this);
		// Check if regid already presents
		if (Global.get().gcmId.equals("")) {
			// Register with GCM
			GCMRegistrar
					.register(SplashActivity.this, "YOUR_GCM_SENDER_ID");
		} else {
			// Device is already registered on GCM Server
			getId();
		}
	}

	/**
	 * The splash finishes after starting MainActivity, so the back key does not return to it.
	 */
	private void showMainScreen() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		startService(new Intent(this, LocationService.class));
		finish();
	}

	/**
	 * GPS is checked only when the network is up, so at most one alert is shown per call; true
	 * means both passed and push setup has begun.
	 */
	private boolean checkRequirements() {
		boolean isOk = true;
		if (checkInternetAccess()) {
			if (checkGpsAccess())
				setUpGCM();
			else {
				isOk = false;
				showGpsAlert();
			}
		} else {
			isOk = false;
			showNetworkAlert();
		}

		return isOk;
	}

	private void getDeviceInfo() {

		TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		WifiManager wifiManager = (WifiManager) this
				.getSystemService(Context.WIFI_SERVICE);

		Global.get().imei = mTelephonyManager.getDeviceId();

		// From API 23 the address is read from the network interface list rather than from
		// WifiManager.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			Global.get().macaddress = getWifiMacAddress();
		else
			Global.get().macaddress = wifiManager.getConnectionInfo()
					.getMacAddress();

		Global.get().model = Build.MODEL;
		Global.get().brand = Build.BRAND;
		Global.get().version = Integer.toString(Build.VERSION.SDK_INT);

	}

	/**
	 * Scans the interfaces for one named wlan0 and formats each byte as two uppercase hex digits
	 * plus a colon, then drops the last colon; bytes 0x0A and 0x1B give "0A:1B". It returns an
	 * empty string when no such interface or hardware address exists, or when any exception
	 * occurs.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static String getWifiMacAddress() {
		try {
			String interfaceName = "wlan0";
			List<NetworkInterface> interfaces = Collections
					.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				if (!intf.getName().equalsIgnoreCase(interfaceName))
					continue;

				byte[] mac = intf.getHardwareAddress();
				if (mac == null)
					return "";

				StringBuilder buf = new StringBuilder();
				for (byte aMac : mac)
					buf.append(String.format("%02X:", aMac));
				// Guards against a zero-length address, which would leave nothing to delete.
				if (buf.length() > 0)
					buf.deleteCharAt(buf.length() - 1);
				return buf.toString();
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		return "";
	}

	private boolean checkInternetAccess() {
		ConnectivityManager connectManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectManager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, so the null check must come
		// first.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Returns false when no LocationManager is available or the GPS provider is disabled; it also
	 * refreshes the locationManager field on each call.
	 */
	private boolean checkGpsAccess() {
		boolean gpsAccess = false;
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (locationManager != null) {
			if (locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER))
				gpsAccess = true;
			else
				gpsAccess = false;
		}
		return gpsAccess;
	}

	/**
	 * A non-empty saved session key is copied into Global as remoteId and as a cookie header for
	 * later requests; an empty key returns false without touching Global.
	 */
	private static boolean hasId(final Context context) {
		boolean hasId;
		final String remoteId = SessionSaveController.getSessionKey(context);
		if (remoteId.length() > 0) {
			Global.get().remoteId = remoteId;
			Global.get().jsessionid = new HeaderProperty("cookie", remoteId);
			hasId = true;
		} else
			hasId = false;
		return hasId;
	}

	// calls the first packet
	private void getId() {
		// A reply only sets Global.remoteId; a reply without sessionkey or with bad JSON opens the
		// retry dialog, whose Yes calls getId again.
		getIdFromServer(SplashActivity.this,
				new ServiceConsumer.OnServiceResponse() {
					public void onResponse(String response) {

						try {
							JSONObject result = new JSONObject(response);
							if (result.has("sessionkey"))
								Global.get().remoteId = result
										.getString("sessionkey");
							else
								onError(new Exception());
						} catch (JSONException e) {
							onError(e);
						}

					}

					public void onError(Exception e) {
						showTryAgainAlert(true);
					}
				});
	}

	/**
	 * With a saved key the handler is never called; only the firstPacket path reports back through
	 * it.
	 */
	public void getIdFromServer(final Context context,
			final ServiceConsumer.OnServiceResponse handler) {
		if (hasId(context)) {
			Global.get().jsessionid = new HeaderProperty("cookie",
					Global.get().remoteId);
		} else {
			callFirstPackage(context, handler, false);
		}
	}

	/**
	 * Sends the firstPacket request with the device fields and push token, fetching the token from
	 * GCMRegistrar when none is stored yet. The overwrite flag is passed straight to consume, and
	 * any exception while building or sending goes to the handler's onError.
	 */
	public static void callFirstPackage(Context context,
			ServiceConsumer.OnServiceResponse onResponse, boolean overwrite) {

		JSONObject body = new JSONObject();

		try {
			body.put("imeimeid", Global.get().imei);
			body.put("macaddress", Global.get().macaddress);
			body.put("model", Global.get().model);
			body.put("brand", Global.get().brand);
			body.put("osversion", Global.get().version);
			if (Global.get().gcmId.equals(""))
				Global.get().gcmId = GCMRegistrar.getRegistrationId(context);
			body.put("token", Global.get().gcmId);
			new ServiceConsumer(context, "firstPacket", body, onResponse)
					.consume(overwrite);
		} catch (Exception e) {
			onResponse.onError(e);
		}
	}

	/**
	 * Parsing, sorting by CountryComparator and flag downloads run off the UI thread;
	 * onPostExecute then decides on the UI thread whether to continue.
	 */
	private void getCountrys() {
		CountryLoader.getCountrys(this,
				new ServiceConsumer.OnServiceResponse() {

					public void onResponse(final String response) {

						new AsyncTask<String, Void, Void>() {

							@Override
							protected Void doInBackground(String... params) {

								try {
									Global.get().preloadCountry = CountryLoader
											.parseCountries(new JSONObject(
													response));
									Collections.sort(
											Global.get().preloadCountry,
											new CountryComparator());
									CountryLoader.downloadFlags(
											Global.get().preloadCountry,
											SplashActivity.this);

									// A stored profile country code means its messages must load
									// before the main screen opens.
									String isoCountry = DatabaseUtil
											.getProfileIsoCode(SplashActivity.this);

									if (isoCountry != null) {
										getMessages(isoCountry);
										haveIsoCode = true;
									}

								} catch (JSONException e) {
									// onPostExecute reports it on the UI thread.
									Global.get().preloadCountry = null;
								}
								return null;
							}

							@Override
							protected void onPostExecute(Void e) {
								// When a profile code was found, getMessages opens the main screen
								// or the retry dialog; otherwise parsed countries open the main
								// screen and a parse failure shows the retry dialog.
								if (!haveIsoCode) {
									if (Global.get().preloadCountry != null) {
										showMainScreen();
									} else {
										// This is the outer response handler's onError, which
										// shows the retry dialog for the country load.
										onError(new Exception());
									}
								}

								super.onPostExecute(e);
							}

						}.execute("");
					}

					public void onError(Exception e) {
						showTryAgainAlert(false);
					}
				});

	}

	private void getMessages(String isoCountry) {
		MessageLoader.consume(SplashActivity.this, isoCountry,
				new ServiceConsumer.OnServiceResponse() {
					public void onResponse(final String response) {
						try {
							Global.get().preloadMessage = MessageLoader
									.parseMessages(new JSONObject(response));
							// An empty message list counts as a failure, as does a missing country
							// list.
							if (Global.get().preloadCountry != null
									&& Global.get().preloadMessage.size() != 0)
								showMainScreen();
							else
								onError(new Exception());
						} catch (Exception e) {
							onError(e);
						}
					}

					public void onError(Exception e) {
						showTryAgainAlert(false);
					}
				});
	}

	/**
	 * The getId flag selects what Yes retries: true repeats the session-key request, false repeats
	 * the country load. Quit closes the splash, and an exception from show() is ignored.
	 */
	private void showTryAgainAlert(final boolean getId) {
		final BaseDialog dialog = new BaseDialog(SplashActivity.this,
				R.drawable.ic_refresh, -1,
				R.string.alert_communication_out, R.string.dialog_yes_button,
				R.string.alert_quit, R.layout.choice_dialog_red_green);

		dialog.setPositive(new OnPositive() {
			@Override
			public void choice() {
				dialog.dismiss();
				if (getId)
					getId();
				else
					getCountrys();
			}
		});
		dialog.setNegative(new OnNegative() {
			@Override
			public void choice() {
				dialog.dismiss();
				finish();
			}
		});
		try {
			dialog.setOnDismissListener(onDismiss);
			dialog.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Settings opens the add-account screen; when it returns, onActivityResult reruns the checks.
	 */
	public void showAccountGoogleAlert() {

		final BaseDialog dialog = new BaseDialog(SplashActivity.this,
				R.drawable.ic_refresh, -1,
				R.string.alert_account_not_setup, R.string.alert_settings,
				R.string.alert_quit, R.layout.choice_dialog_red_green);

		dialog.setPositive(new OnPositive() {
			@Override
			public void choice() {
				dialog.dismiss();
				Intent i = new Intent(Settings.ACTION_ADD_ACCOUNT);
				startActivityForResult(i, GOOGLE_REQUEST_CODE);
			}
		});
		dialog.setNegative(new OnNegative() {
			@Override
			public void choice() {
				dialog.dismiss();
				finish();
			}
		});
		try {
			dialog.setOnDismissListener(onDismiss);
			dialog.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Settings opens the system settings, and Try again reruns the checks, which can show this
	 * alert again. The back key dismisses the alert and closes the splash.
	 */
	private void showNetworkAlert() {
		final BaseDialog dialog = new BaseDialog(SplashActivity.this,
				R.drawable.ic_refresh, -1,
				R.string.alert_internet_off, R.string.alert_settings,
				R.string.alert_try_again,
				R.layout.choice_dialog_black_green) {
			@Override
			public void onBackPressed() {
				dismiss();
				finish();
				super.onBackPressed();
			}
		};

		// This button closes the dialog; the recheck happens in onActivityResult.
		dialog.setPositive(new OnPositive() {
			@Override
			public void choice() {
				dialog.dismiss();
				Intent i = new Intent(Settings.ACTION_SETTINGS);
				startActivityForResult(i, INTERNET_REQUEST_CODE);
			}
		});
		dialog.setNegative(new OnNegative() {
			@Override
			public void choice() {
				dialog.dismiss();
				if (checkRequirements())
					getCountrys();
			}
		});

		try {
			dialog.setOnDismissListener(onDismiss);
			dialog.show();
		} catch (Exception e) {
		}

	}

	/**
	 * Same layout as the network alert, but Settings opens the location source settings screen;
	 * Try again reruns the checks.
	 */
	private void showGpsAlert() {
		final BaseDialog dialog = new BaseDialog(SplashActivity.this,
				R.drawable.ic_refresh, -1,
				R.string.alert_location_off, R.string.alert_settings,
				R.string.alert_try_again,
				R.layout.choice_dialog_black_green) {
			@Override
			public void onBackPressed() {
				dismiss();
				finish();
				super.onBackPressed();
			}
		};

		dialog.setPositive(new OnPositive() {
			@Override
			public void choice() {
				dialog.dismiss();
				Intent i = new Intent(
						Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivityForResult(i, LOCATION_REQUEST_CODE);
			}
		});
		dialog.setNegative(new OnNegative() {
			@Override
			public void choice() {
				dialog.cancel();
				if (checkRequirements())
					getCountrys();
			}
		});
		dialog.setOnDismissListener(onDismiss);
		dialog.show();
	}

	// Private receiver for GCM push
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		// Broadcasts without extras are ignored. With no error flag it requests the session key;
		// on PHONE_REGISTRATION_ERROR it marks push as unsupported and still requests it; any
		// other error not excluded above unregisters the receiver and closes the splash.
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getExtras() != null) {
				if (intent.getExtras().getBoolean("error")) {

					String errId = intent.getExtras().getString("errId");

					// Account errors are ignored here
					if (!errId.equals("ACCOUNT_MISSING")
							&& !errId.equals("AUTHENTICATION_FAILED")) {
						if (errId.equals("PHONE_REGISTRATION_ERROR")) {
							Global.get().supportGCM = false;
							getId();
						} else {
							destroyReceiver();
							finish();
						}
					}

				} else
					getId();
			}
		}
	};

	/**
	 * Can run twice, from the receiver's error branch and from onDestroy; unregisterReceiver
	 * throws when the receiver is not registered, and the catch absorbs that.
	 */
	private void destroyReceiver() {
		try {
			unregisterReceiver(mHandleMessageReceiver);
			GCMRegistrar.onDestroy(SplashActivity.this);
		} catch (Exception e) {
		}

	}

	@Override
	protected void onDestroy() {
		destroyReceiver();

		// Cancel AsyncTask
		if (mRegisterTask != null)
			mRegisterTask.cancel(true);

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs for every request code and result code, so leaving settings without changing
		// anything simply shows the same alert again.
		if (checkRequirements())
			getCountrys();
	}

}
