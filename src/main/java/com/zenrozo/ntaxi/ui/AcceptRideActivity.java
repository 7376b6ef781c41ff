/*
 * Drives the screen a customer sees while a taxi request is pending. It polls the
 * "rideInformation" service with the activation code and shows a loading layout with rotating
 * phrases and a chronometer until a driver is reported, then switches to a driver and car screen
 * with a repeating horn alert. The two layouts take turns through setLoad, which re-inflates the
 * content view, so every view field must be looked up again after each switch. Polling is a chain
 * of delayed Handler posts, each scheduling the next, and the shared cancelAll flag stops the
 * chain. Callbacks built in initServices handle cancellation, requesting another taxi and
 * redispatch, while accepting hands the ride to FollowOrderActivity.
 */
package com.zenrozo.ntaxi.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrozo.ntaxi.AbstractController;
import com.zenrozo.ntaxi.R;
import com.zenrozo.ntaxi.database.DatabaseUtil;
import com.zenrozo.ntaxi.global.Global;
import com.zenrozo.ntaxi.models.Car;
import com.zenrozo.ntaxi.models.Driver;
import com.zenrozo.ntaxi.models.Phrase;
import com.zenrozo.ntaxi.models.Place;
import com.zenrozo.ntaxi.models.Request;
import com.zenrozo.ntaxi.phrase.PhraseQueue;
import com.zenrozo.ntaxi.util.ServiceConsumer;
import com.zenrozo.ntaxi.util.ToastCustom;
import com.zenrozo.ntaxi.util.Util;
import com.zenrozo.ntaxi.util.dialog.BaseDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapFault;

public class AcceptRideActivity extends AbstractController {
	
	/**
	 * Milliseconds between ride-status polls, also used as the retry delay after a failed or
	 * incomplete answer.
	 */
	private static final int DELAY_TIME = 5000;
	private Button acceptTaxi;
	private Button otherTaxi;
	private Button cancelButton;
	private ImageView driverImage;
	private TextView driverName;
	private TextView carName;
	private TextView carModel;
	private TextView carYear;
	private RatingBar driverRating;
	private RatingBar carRating;
	private ImageView carImage;
	/**
	 * When true, no new poll is scheduled and a poll already posted skips its request; set by
	 * stopServices and cleared by the other-taxi, dispatch and cancel-failure callbacks.
	 */
	private boolean cancelAll;
	private Car car;

	/**
	 * Lets repeated polls that report a driver start the horn countdown only once; cleared when
	 * another taxi is requested.
	 */
	private boolean hornAllready;
	private String rideId;
	private CountDownTimer countDown;
	private Chronometer chronometer;
	private TextView txtRandomPhrase;
	private Phrase phrase;
	private TextView txtRandomPhraseTitle;
	private Typeface type;
	
	
	/**
	 * Becomes true once driver data has been shown and stays so until initServices runs again, so
	 * postSearchForRide stops switching layouts based on loadingRide after the first display.
	 */
	private boolean lockThread;
	
	/**
	 * Second guard for startHornCountdown; reset when the user cancels or asks for another taxi so
	 * a new countdown can be armed.
	 */
	private boolean acceptScreenWasCalled = false;
	private boolean cancelOnExit;
	/**
	 * True while a poll found no usable driver data and the loading layout is showing.
	 */
	private boolean loadingRide;
	
	private ServiceConsumer.OnServiceResponse onLoadData;
	private ServiceConsumer.OnServiceResponse onFinishFromServer;
	private ServiceConsumer.OnServiceResponse onOtherResponse;
	private ServiceConsumer.OnServiceResponse onDispatch;
	private ServiceConsumer.OnServiceResponse onRideCancelFinish;
	private ServiceConsumer.OnServiceResponse onRideCancel;
	
	private Place place;
	
	/**
	 * Static, so it is shared by every instance of the activity; onCreate replaces it on a
	 * redispatch and the cancel callback adds denied drivers to it before it is sent for dispatch.
	 */
	protected static Request lastRequest;	
	
	private boolean lockFeature = false;
	
	private BaseDialog askDialog = null;
	private Driver driver = null;
	
	/**
	 * Retry counter for tryRestoreConnectionIfNeeded; starting at -1, the first seventeen calls
	 * retry and the eighteenth shows the alert.
	 */
	private int countFind = -1;
	
	/** Define if is a redispatch request **/
	private boolean retrieveDispatch = false;
	
	/**
	 * Reads the nearby-car count and the redispatch flag, rebuilds lastRequest for a redispatch
	 * and queues phrases, then starts the chronometer, creates the callbacks and fires the first
	 * status request.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		overridePendingTransition(0, 0);
		super.onCreate(icicle);
		// Keeps the display on while this window is visible, so neither the waiting screen nor the
		// driver screen dims.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.taxi_call_screen);
		
		String nearByCars = null;
		Intent it = getIntent();
		if (it != null) {
			// A missing count becomes the empty string, which later selects the singular phrase.
			nearByCars = it.getStringExtra("carsNear");
			if(nearByCars == null) {
				nearByCars = "";
			}
			
			retrieveDispatch = it.getBooleanExtra("retrieveDispatch", false);
		}
		
		if(retrieveDispatch) {
			// The address extra is URL-encoded JSON; decoding or parse failures are only printed,
			// which leaves place null when the Request below is built.
			String encodedAddress = getIntent().getExtras().getString("address");
			try {
				JSONObject jsSon = new JSONObject(URLDecoder.decode(encodedAddress, "UTF-8"));
				place = new Place( jsSon );
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			lastRequest = new Request( place, getIntent().getExtras().getString( "observations") );
		}
		
		if( retrieveDispatch ) {
			// A redispatch queues four fixed title and text pairs in order before the nearby-car
			// phrase is added.
			PhraseQueue.getInstance().addInOrder( getString( R.string.random_phrase2_title ), getString( R.string.random_phrase2 ));
			PhraseQueue.getInstance().addInOrder( getString( R.string.random_phrase3_title ), getString( R.string.random_phrase3 ));
			PhraseQueue.getInstance().addInOrder( getString( R.string.random_phrase4_title ), getString( R.string.random_phrase4 ));
			PhraseQueue.getInstance().addInOrder( getString( R.string.random_phrase5_title ), getString( R.string.random_phrase5 ));
			
			phrase = PhraseQueue.getInstance().getAndChangeCurrentPhrase();
		}
		
		// Because && binds tighter than ||, the test is (non-null and "1") or empty; either case
		// queues the singular nearby-car phrase.
		if(nearByCars != null && nearByCars.equals("1") || nearByCars.equals("")) {
				PhraseQueue.getInstance().addNext( getString( R.string.random_phrase1_title ), getString( R.string.random_phrase1 ));
		} else {
			int carsNearInt = 0;
			try {
				carsNearInt = Integer.parseInt(nearByCars);
			} catch (NumberFormatException exp) {
				exp.printStackTrace();
			}
			
			// Counts above twenty are shown as twenty, so "35" becomes "20"; a non-numeric value
			// leaves carsNearInt at 0, so the raw string is formatted into the plural phrase
			// unchanged.
			if(carsNearInt > 20)
				nearByCars = "20";

			if(nearByCars != null)
				PhraseQueue.getInstance().addNext(getString(R.string.random_phrase1_title), String.format(getString(R.string.random_phrase1_plural), nearByCars));
		}
		
		phrase = new Phrase();
		phrase = PhraseQueue.getInstance().getCurrentPhrase();
		// These views belong to the loading layout set above; setLoad(true) looks them up again
		// after each re-inflation.
		txtRandomPhrase = (TextView) findViewById(R.id.txtRandomPhrases);
		txtRandomPhrase.setText(phrase.getPhrase());
		txtRandomPhraseTitle = (TextView) findViewById(R.id.txtTitleRanPhr);
		txtRandomPhraseTitle.setText(phrase.getTitle());
		
		initChronometer();
		initServices();
		// A zero delay posts the first status request right away through a main-thread Handler,
		// and its answer goes to onLoadData.
		searchForRide(0);
		
	}
	
	/**
	 * Binds the chronometer of whichever layout is current and applies the digital font asset. A
	 * nonzero base stored in Global is restored, so elapsed waiting time survives layout switches;
	 * zero keeps the new view's own base.
	 */
	private void initChronometer() {
		type = Typeface.createFromAsset(getAssets(), "dsdigi.TTF");
		chronometer = (Chronometer) findViewById(R.id.chronometer1);
		if(Global.get().lastChronometerTime != 0)
			chronometer.setBase(Global.get().lastChronometerTime);
		
		chronometer.setTypeface(type);
	}
	
	/**
	 * Request if acepted the ride
	 */
	private void searchForRide(int i) {
		if(!cancelAll){
			
			Handler postEnd = new Handler();
			postEnd.postDelayed(new Runnable() {
				
				public void run() {
					try {
						JSONObject protocol = new JSONObject();
						protocol.put("activationcode", getIntent().getStringExtra("activationCode"));
						new ServiceConsumer(AcceptRideActivity.this,
								"rideInformation", protocol, onLoadData).consume(false);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
			}, i);
		}
	}
	

	/**
	 * After delay ms, asks for ride status again, checking cancelAll both when posting and when
	 * the Runnable runs, so a stopServices call in between suppresses the request. Each outcome
	 * leads on: a canceled ride ends in cancelRide, driver data reposts from populateData2, and
	 * missing data, a display failure or a service error retry after DELAY_TIME. A JSONException
	 * while building the request schedules no further poll.
	 */
	private void postSearchForRide(int delay) {
		Log.i("STATUS CANCELL ALL","STATUS - " + cancelAll);
		if(!cancelAll) {
			Handler postEnd = new Handler();
			postEnd.postDelayed(new Runnable() {

				public void run() {
					if(!cancelAll) {
						try {
							JSONObject protocol = new JSONObject();
							protocol.put("activationcode", getIntent().getExtras().getString("activationCode"));
							new ServiceConsumer(AcceptRideActivity.this,"rideInformation", protocol,new ServiceConsumer.OnServiceResponse() {

								@Override
								public void onResponse(String result) {
									try {
										JSONObject json = new JSONObject(result);
										// Overwritten on every poll, and set to null when the
										// answer has no ride_id.
										rideId = json.has("ride_id")? json.getString("ride_id"): null;

										if(json.has("canceled") && json.getBoolean("canceled")) {
											//cancelRide muda o estado global (boolean)
											cancelRide(true);
										} else {
											if(json.has("driverinfo")) {
												
												// Switches layouts only before lockThread is set;
												// populateData2 calls setLoad(false) itself on every
												// call anyway.
												if(loadingRide && !lockThread) {
													loadingRide = false;
													setLoad(loadingRide);
												}
												
												try {
													// Missing driverinfo or cardata objects throw here,
													// which returns the screen to the loading layout and
													// keeps polling.
													populateData2(json);
												} catch (Exception e) {
													setLoad(true);
													loadingRide = true;
													postSearchForRide(DELAY_TIME);
												}
											} else {
												setLoad(true);
												loadingRide = true;
												postSearchForRide(DELAY_TIME);
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

								@Override
								public void onError(Exception e) {
									// A transport error keeps polling after DELAY_TIME, with no
									// retry limit on this path.
									postSearchForRide(DELAY_TIME);
								}
							}).consume(false);


						} catch (JSONException e1) {

						}
					}
				}
			}, delay);

		}
	}
	
	/**
	 * Retries the poll after DELAY_TIME until countFind passes 15. countFind is never reset here,
	 * so once past the limit every call shows the communication alert; that alert's onError
	 * callback cancels the ride locally and its onResponse does nothing.
	 */
	private void tryRestoreConnectionIfNeeded( Exception e ) {
		if(countFind > 15) {
			ServiceConsumer.showCommunicationOutAlert(AcceptRideActivity.this,
					new ServiceConsumer.OnServiceResponse() {

						@Override
						public void onResponse(String result) {
						}

						@Override
						public void onError(Exception e) {
							cancelRide( false );
						}
					});
		}else {
			countFind++;
			postSearchForRide(DELAY_TIME);
		}
	}
	
	
	
	/**
	 * Only raises the flag; requests already sent still deliver their callbacks.
	 */
	private void stopServices() {
		cancelAll = true;
	}
	
	/**
	 * Asks before cancelling. Yes stops the horn countdown, clears its guard and cancels through
	 * the user path, which deletes the local record and calls rideCancel; no only closes the
	 * dialog.
	 */
	private void confirmCancel() {
		askDialog = new BaseDialog(this,
				R.drawable.ic_refresh,
				-1,
				R.string.confirm_cancel_ride,
				R.string.dialog_yes_button,
				R.string.dialog_no_button, R.layout.choice_dialog_red_green);
		
		askDialog.setPositive(new BaseDialog.OnPositive() {
			public void choice() {
				acceptScreenWasCalled = false;
				countDown.cancel();
				cancelRide(false);
				askDialog.dismiss();
			}
		});
		
		askDialog.setNegative(new BaseDialog.OnNegative() {
			public void choice() {
				askDialog.cancel();
			}
		});
		
		askDialog.show();
	}
	
	/**
	 * Replaces the loading layout with the driver and car layout and rebinds every view field to
	 * it, since the old references belong to the discarded view tree. initActions must follow to
	 * wire the new buttons.
	 */
	protected void initScreen() {
		setContentView(R.layout.accept_ride_screen);
		otherTaxi = (Button) findViewById(R.id.btn_cancel_c_all);
		acceptTaxi = (Button) findViewById(R.id.btn_confirm_call_taxi);
		driverImage = (ImageView) findViewById(R.id.driver_image);
		driverName = (TextView) findViewById(R.id.driver_name);
		carImage = (ImageView) findViewById(R.id.car_image);
		carName = (TextView) findViewById(R.id.car_name);
		carModel = (TextView) findViewById(R.id.car_model);
		carYear = (TextView) findViewById(R.id.car_year);
		cancelButton = (Button) findViewById(R.id.btn_cancel_call);
		driverRating = (RatingBar) findViewById(R.id.driver_rating);
		carRating = (RatingBar) findViewById(R.id.car_rating);
		
	}
	
	/**
	 * Each call creates a new MediaPlayer that releases itself when playback completes, and
	 * vibrates for one second alongside the sound.
	 */
	private void playHorn() {
		final MediaPlayer mp  = MediaPlayer.create(this, R.raw.horn);
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		
		Vibrator mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		mVibrator.vibrate(1000);
		mp.start();
	}

	
	/**
	 * Stops polling, marks the local ride concluded and calls rideCancel with the ride id from the
	 * launching intent extra, not the rideId field updated by polls. A server-side cancel keeps
	 * the local record until the user acknowledges the dialog in onFinishFromServer. A user cancel
	 * deletes it at once, then finishes in onRideCancelFinish, or resumes polling if the call
	 * fails.
	 */
	private void cancelRide(boolean fromServer) {
		stopServices();
		try {
			DatabaseUtil.setLastConcluded(this);
			JSONObject protocol = new JSONObject();
			protocol.put("ride_id", getIntent().getExtras().getString("rideId"));
			protocol.put("message", "");
			
			if (acceptTaxi != null && otherTaxi != null) {
			}
			
			if (fromServer) {
				new ServiceConsumer(this,
						"rideCancel",
						protocol, onFinishFromServer).consume(true);
			} else {
				DatabaseUtil.deleteLastOne(this);
				new ServiceConsumer(this,
						"rideCancel",
						protocol, onRideCancelFinish).consume(true);
			}
			
		} catch (JSONException e) {
			Toast.makeText(this, R.string.error_order_taxi, Toast.LENGTH_SHORT).show();
		}
	}
	
	
	
	/**
	 * Wires the three buttons of the driver screen, so it must run after initScreen on each
	 * switch; before initScreen has ever run the button fields are null.
	 */
	protected void initActions() throws NullPointerException {
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				confirmCancel();
			}
		});
		otherTaxi.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				try {
					if (Util.isNetWorkEnabled(AcceptRideActivity.this)) {
						// Stopping the countdown and clearing hornAllready lets the next driver
						// found arm the horn again.
						countDown.cancel();
						acceptScreenWasCalled = false;
						chronometer.stop();
						// With the stored base reset to 0 before setLoad(true), initChronometer
						// keeps the new view's own base, so the waiting time restarts from zero
						// instead of resuming.
						Global.get().lastChronometerTime = 0;
						hornAllready = false;
						setLoad(true);
						// Polling pauses until onOtherResponse answers, whether or not the new
						// request went through, and sets cancelAll back to false.
						stopServices();
						// Hides the cancel button that setLoad(true) just made visible while the
						// other-taxi request is pending.
						findViewById(R.id.cancel_load).setVisibility(View.INVISIBLE);
						
						JSONObject object = new JSONObject();
						// Sends the id last reported by polling, not the launch extra.
						object.put("rideid", rideId);
						new ServiceConsumer(view.getContext(), "otherTaxi", object, onOtherResponse).consume(true);
					} else {
						showError(null);
					}
				} catch (JSONException e) {
					Toast.makeText(view.getContext(), R.string.error_order_taxi, Toast.LENGTH_SHORT).show();
				}
				
			}
		});
		acceptTaxi.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Stops the horn and polling before the hand-off, so no further poll is sent for
				// this screen.
				countDown.cancel();
				stopServices();
				Intent intent = new Intent(v.getContext(), FollowOrderActivity.class);
				try {
					// A redispatched ride uses the activation code from the stored profile, the
					// polled rideId and the place decoded in onCreate. Otherwise the launch extras
					// are forwarded, with the observation read under the key "observation" instead
					// of "observations".
					if( retrieveDispatch ) {
						intent.putExtra("activationCode", Global.get().profile.getActivationCode());
						intent.putExtra("rideId", rideId );
						intent.putExtra("place", place.toJson().toString());
						intent.putExtra("observation", getIntent().getStringExtra( "observations" ));
					} else {
						intent.putExtra("activationCode", getIntent().getStringExtra("activationCode"));
						intent.putExtra("rideId", getIntent().getStringExtra("rideId"));
						intent.putExtra("place", getIntent().getStringExtra("place"));
						intent.putExtra("observation", getIntent().getStringExtra("observation"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				startActivity(intent);
				finish();
			}
		});
	}
	
	/**
	 * Creates the six response handlers; it must run before the first poll fires, since each
	 * ServiceConsumer receives the current field value.
	 */
	private void initServices() {
		lockThread = false;
		
		onLoadData = new ServiceConsumer.OnServiceResponse() {

			@Override
			public void onResponse(String result) {
				try {
					JSONObject json = new JSONObject(result);
					
					if(json.has("canceled") && json.getBoolean("canceled")) {
						
						// Once a successful other-taxi or dispatch request has set cancelOnExit, a
						// canceled flag in this answer is ignored.
						if(!cancelOnExit) {
							cancelRide(true); //cancelRide muda o estado global (boolean)
						}
					} else {
						if(json.has("driverinfo")) {
							try {
								if(json.has("ride_id")) {
									rideId = json.getString("ride_id");
								}
								
								// The driver layout must be in place before populateData writes to
								// its views.
								setLoad(false);
								populateData(json);
							} catch (Exception e) {
								setLoad(true);
								loadingRide = true;
								postSearchForRide(DELAY_TIME);						
							}
						} else {
							setLoad(true);
							loadingRide = true;
							postSearchForRide(DELAY_TIME);						
						}
					}
				} catch (Exception e) {
					// An unparseable answer goes to onError, which shows an error and closes the
					// activity.
					onError(e);
				}
			}

			@Override
			public void onError(Exception e) {
				showError(e);
				finish();
				
			}
		};
		onOtherResponse = new ServiceConsumer.OnServiceResponse() {

			@Override
			public void onResponse(String result) {
				
				try {
					// Tests only that the success key is present, not its value; on success
					// polling resumes for the new taxi.
					if(new JSONObject(result).has("success"))
					{
						cancelOnExit = true;
						cancelAll = false;
						postSearchForRide(DELAY_TIME);
					} else {
						onError(new Exception());
					}
				} catch (JSONException e) {
					onError(e);
				}
			}

			@Override
			public void onError(Exception e) {
				e.printStackTrace();
				// No other taxi was asked for, so polling resumes and shows the ride as it is.
				cancelAll = false;
				showError(e);
				postSearchForRide(DELAY_TIME);
			}
		};
		
		// On success, builds a Request from the number, complement and observations extras and
		// from the nested bundle's method, carType, bringWithMe and destiny values. It marks the
		// current driver as denied on that Request and on the static lastRequest, then sends
		// lastRequest with the profile to dispatch. The method feature is copied to lastRequest at
		// most once per activity, since lockFeature is never cleared.
		onRideCancel = new ServiceConsumer.OnServiceResponse() {
			
			@Override
			public void onResponse(String result) {
				try {
					if ( new JSONObject( result ).has( "success" )) {
						Place place = new Place();
						place.setNumber( getIntent().getExtras().getInt( "number" ) );
						place.setComplement( getIntent().getExtras().getString( "complement" ) );
						
						Request request = new Request( place, getIntent().getExtras().getString( "observations" ) );
						
						if( driver != null ) {
							request.addDenied( driver.getNumber() );
							lastRequest.addDenied( driver.getNumber() );
						}
						
						Bundle bd = getIntent().getExtras().getBundle("bundle");
						request.setFeature( bd.getString( "method" ) );
						request.setFeature( bd.getString( "carType" ) );
						request.setFeature( bd.getStringArrayList( "bringWithMe" ) );
						request.setFeature( bd.getString( "destiny" ) );
						
						if( retrieveDispatch && !lockFeature ) {
							lastRequest.setFeature( bd.getString( "method" ) );
							lockFeature = true;
						}
						
						JSONObject protocol = new JSONObject();
						protocol.put( "request",
								lastRequest.toJson() );
						protocol.put("customeruser",
								Global.get().profile.toJson());
						
						new ServiceConsumer(AcceptRideActivity.this, "dispatch",
								protocol, onDispatch).consume(false);
					} else {
						onError( new Exception() );
					}
				} catch (JSONException e) {
				    onError( e );
				}
			}
			
			@Override
			public void onError(Exception e) {
				showError( e );
			}
		};
		
		// On success, polling resumes for the redispatched ride; any failure shows the order error
		// and closes the screen.
		onDispatch = new ServiceConsumer.OnServiceResponse() {

			@Override
			public void onResponse(String result) {
				try {
					if(new JSONObject(result).has("success"))
					{
						cancelOnExit = true;
						cancelAll = false;
						postSearchForRide( DELAY_TIME );
					} else {
						onError( new Exception() );
					}
				} catch (JSONException e) {
					onError(e);
				}
			}

			@Override
			public void onError(Exception e) {
				ToastCustom.makeText(AcceptRideActivity.this,
						R.string.error_order_taxi);
				finish();
			}
		};
		
		// A failed cancel shows the communication alert and puts the screen back into polling, so
		// the ride is still tracked.
		onRideCancelFinish = new ServiceConsumer.OnServiceResponse() {

			@Override
			public void onResponse(String result) {
				stopServices();
				finish();
			}

			@Override
			public void onError(Exception e) {
				cancelAll = false;
				ServiceConsumer.showCommunicationOutAlert(AcceptRideActivity.this, null);
				postSearchForRide(DELAY_TIME);		
			}
		};
		
		// Shown after a server-reported cancel. The local ride record is deleted and the activity
		// closes only when the user confirms the dialog; errors are ignored.
		onFinishFromServer = new ServiceConsumer.OnServiceResponse() {
			@Override
			public void onResponse(String result) {
				final BaseDialog dialog = 
						new BaseDialog(
								AcceptRideActivity.this,
								R.drawable.ic_cab,
								R.string.button_call_taxi,
								R.string.ride_canceled,
								R.string.dialog_ok_button);
				
				dialog.setPositive(new BaseDialog.OnPositive() {
					
					@Override
					public void choice() {
						dialog.dismiss();
						DatabaseUtil.deleteLastOne( AcceptRideActivity.this );
						finish();
					}
				});
				dialog.show();
			}
			@Override
			public void onError(Exception e) {

			}
		};
	}
	
	/**
	 * A SoapFault with code "11" gets the no-taxi-found message; a null or any other exception
	 * shows the generic communication alert.
	 */
	private void showError(Exception e) {
		if (e instanceof SoapFault && ((SoapFault) e).faultcode.equals("11")) {
			ToastCustom.makeText(this, R.string.error_notfound_taxi);
		} else {
			ServiceConsumer.showCommunicationOutAlert(this, null);
		}
	}
	
	/**
	 * true re-inflates the loading layout and rebinds the phrase views to it. It shows a cancel
	 * button that removes the local record and cancels, fades the cab image from opaque to
	 * transparent every three seconds without end, and restarts the chronometer. false switches to
	 * the driver screen through initScreen and initActions.
	 */
	private void setLoad(boolean load) {
		if (load) {
			setContentView(R.layout.taxi_call_screen);
			
			txtRandomPhrase = (TextView) findViewById(R.id.txtRandomPhrases);
			txtRandomPhrase.setText(phrase.getPhrase());
			txtRandomPhraseTitle = (TextView) findViewById(R.id.txtTitleRanPhr);
			txtRandomPhraseTitle.setText(phrase.getTitle());
			
			ImageView loadImage = (ImageView) findViewById(R.id.cab_image);
			Button cancel = (Button) findViewById(R.id.cancel_load);
			cancel.setVisibility(View.VISIBLE);
			cancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					DatabaseUtil.deleteLastOne(AcceptRideActivity.this);
					cancelRide(false);
				}
			});
			AlphaAnimation anim = new AlphaAnimation(1f, 0f);
			anim.setRepeatCount(Animation.INFINITE);
			anim.setDuration(3000);
			startTimer();
			loadImage.startAnimation(anim);
		} else {
			initScreen();
			initActions();
		}
	}
	
	/**
	 * Sounds playHorn right away and then about every ten seconds for two minutes, with one final
	 * call on finish; the flag keeps a second countdown from starting while one is armed.
	 */
	private void startHornCountdown() {
		if(!acceptScreenWasCalled) {
			countDown = new CountDownTimer(120000, 10000) {
				@Override
				public void onTick(long millisUntilFinished) {
					playHorn();
				}
				
				@Override
				public void onFinish() {
					playHorn();
				}
			}.start();
			acceptScreenWasCalled = true;
		}
	}
	
	/**
	 * Rebinds and starts the chronometer of the current layout. On each tick the base is saved to
	 * Global so a later re-inflation resumes from it. Phrases rotate every time_random_phrases
	 * seconds, falling back to 10 if that resource is not an integer.
	 */
	private void startTimer() {
		initChronometer();
		chronometer.start();
		chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
			
			@Override
			public void onChronometerTick(Chronometer chronometer) {
				Global.get().lastChronometerTime = chronometer.getBase();
				int time = 10;
				try {
					time = Integer.parseInt(getString(R.string.time_random_phrases));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				randomPrases(time);
			}
		});
	}
	
	/**
	 * Rewrites the current phrase on every tick and advances the queue when the elapsed whole
	 * seconds are a positive multiple of timeToChange. With timeToChange 10, second 25 keeps the
	 * phrase (25 % 10 = 5) and second 30 advances it. Second 0 is skipped, so a fresh chronometer
	 * does not advance at once.
	 */
	private void randomPrases(int timeToChange) {
		// Whole seconds since the chronometer base.
		long seconds = (SystemClock.elapsedRealtime() - this.chronometer.getBase()) / 1000;
		txtRandomPhrase.setText(phrase.getPhrase());
		txtRandomPhraseTitle.setText(phrase.getTitle());
		
		if(!(seconds == 0)) {
			try {
				if(seconds % timeToChange == 0) {
					phrase = PhraseQueue.getInstance().getAndChangeCurrentPhrase();
					txtRandomPhrase.setText(phrase.getPhrase());
					txtRandomPhraseTitle.setText(phrase.getTitle());
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Used by the polling loop. It always re-inflates the driver screen first, so each poll
	 * redraws it and rebinds its buttons, then fills it the same way as populateData.
	 * JSONExceptions from missing driverinfo or cardata reach the caller, which falls back to the
	 * loading screen. It ends by scheduling the next poll, which keeps the loop alive while a
	 * driver is assigned.
	 */
	private void populateData2( JSONObject json ) throws Exception {
		
		setLoad( false );
		
			driver = new Driver(json.getJSONObject("driverinfo"));
			car = new Car(json.getJSONObject("cardata"));
			
			try {
				driverName.setText(driver.getName());
				driverRating.setRating(driver.getRate());
	
				carName.setText(car.getBrand());
				carModel.setText(car.getModel());
				carYear.setText(car.getYear());
	
				carRating.setRating(car.getRate());
			} catch (Exception e) {
				
				e.printStackTrace();
			}
	
			if(driver.getPicture() != null) {
				Global.get().cache.display(driver.getPicture(), driverImage);
			}
			if(car.getPicture() != null) {
				Global.get().cache.display(car.getPicture(), carImage);
			}
			
			lockThread = true;
			if(!hornAllready) {
				hornAllready = true;
				startHornCountdown();
			}
			postSearchForRide(DELAY_TIME);
	}
	
	
	/**
	 * Used after the first status answer, when the caller has already set the driver layout. Text
	 * and picture failures are caught separately, so a bad field does not stop the horn or the
	 * next poll.
	 */
	private void populateData(JSONObject json) throws Exception {

		driver = new Driver(json.getJSONObject("driverinfo"));
		car = new Car(json.getJSONObject("cardata"));
		
		try {
			driverName.setText(driver.getName());
			driverRating.setRating(driver.getRate());

			carName.setText(car.getBrand());
			carModel.setText(car.getModel());
			carYear.setText(car.getYear());

			carRating.setRating(car.getRate());
		} catch (Exception e) {
		}

		try {
			if(driver.getPicture() != null) {
				Global.get().cache.display(driver.getPicture(), driverImage);
			}
			if(car.getPicture() != null) {
				Global.get().cache.display(car.getPicture(), carImage);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Once set, lockThread stops postSearchForRide from switching layouts on its own.
		lockThread = true;
		if(!hornAllready) {
			hornAllready = true;
			startHornCountdown();
		}
		postSearchForRide(DELAY_TIME);
	}
	
	
	/**
	 * Stops the polling chain and the horn countdown, which is null if no driver was ever shown.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		stopServices();
		if(countDown != null) {
			countDown.cancel();
		}
	}
	
	/**
	 * Back is swallowed, so the screen closes only through cancelling, accepting or a callback
	 * that finishes the activity.
	 */
	@Override
	public void onBackPressed() {
		return;
	}
}
