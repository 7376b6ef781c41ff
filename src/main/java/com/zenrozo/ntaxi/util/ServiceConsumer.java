/*
 * Sends one SOAP call on a background AsyncTask, passing a JSON protocol string as its only
 * argument, and hands the result to an OnServiceResponse callback on the main thread. consume can
 * show a progress dialog that the user cannot cancel, and that dialog stays up through any session
 * recovery. When the server answers with fault code 12, recoverSession waits five seconds and
 * reopens the session through onSessionRecover. It retries up to five times. A returned sessionkey
 * is stored and the original call is repeated with consume(false). Session state lives in Global
 * and is also persisted through SessionSaveController.
 */
package com.zenrozo.ntaxi.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.zenrozo.ntaxi.R;
import com.zenrozo.ntaxi.global.Global;
import com.zenrozo.ntaxi.ui.SplashActivity;
import com.zenrozo.ntaxi.util.dialog.BaseDialog;
import com.zenrozo.ntaxi.util.dialog.ConsumingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ServiceConsumer {

	public interface OnServiceResponse {
		public void onResponse(String response);

		public void onError(Exception e);
	}

	/**
	 * Timeout in milliseconds given to HttpTransportSE, here 40 seconds.
	 */
	private static final int SAFE_TIMEOUT = 40 * 1000;

	private Context context;

	private String method;

	private JSONObject protocol;

	private OnServiceResponse onResponse;

	private ConsumingDialog progress = null;

	/**
	 * Counts recovery attempts made by recoverSession. It is only ever incremented, so the five
	 * attempts are shared across the whole life of this instance.
	 */
	private int count = 0;

	/**
	 * Callback for the login or first-packet call made during recovery. A response is checked for
	 * a session key, and any error schedules the next attempt.
	 */
	private OnServiceResponse onSessionRecover = new OnServiceResponse() {
		@Override
		public void onResponse(String response) {
			recoveredSession(response);
		}

		@Override
		public void onError(Exception e) {
			recoverSession();
		}
	};

	public ServiceConsumer(Context context, String method,
			JSONObject protocol, OnServiceResponse onResponse) {
		this.context = context;
		this.method = method;
		this.protocol = protocol;
		this.onResponse = onResponse;
	}

	/**
	 * When block is true, the dialog is dismissed in onPostExecute, except on fault 12. In that
	 * case it stays up until recovery either reissues the call or gives up.
	 */
	public void consume(boolean block) {
		if (block) {
			progress = new ConsumingDialog(context, -1);
			progress.setCancelable(false);
			progress.show();
		}

		new AsyncTask<Void, Void, String>() {

			private Exception exception = null;
			// Set only for fault 12. It tells onPostExecute to start recovery instead of notifying
			// the caller.
			private boolean recover = false;

			@Override
			protected String doInBackground(Void... params) {
				final String NAMESPACE = "http://ws.taxi-service.example/";
				final String URL = context.getString(R.string.service_url);
				final String SOAP_ACTION = "http://app1.taxi-service.example:80/ws/services/NTaxi";

				// Parameters may carry the authentication code, so only the method is logged
				Log.i("Consumer", "Prepare envelope for method: " + method);
				
				SoapObject request = new SoapObject(NAMESPACE, method);
				request.addProperty("arg0", protocol.toString());

				// The stored session cookie is sent on every call except the ones that open a session
				List<HeaderProperty> oCookies = new ArrayList<HeaderProperty>();
				if (Global.get().jsessionid != null
						&& !method.equals("login")
						&& !method.equals("firstPacket")){
						oCookies.add(new HeaderProperty("cookie", Global.get().jsessionid.getValue()));
				}

				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);
				envelope.setOutputSoapObject(request);
				
				envelope.dotNet = false;

				String response = null;

				try {
					HttpTransportSE transport = new HttpTransportSE(URL,
							SAFE_TIMEOUT);

					List<?> responseHeaders = transport.call(SOAP_ACTION,
							envelope, oCookies);
					
										
					// The cookie is captured only when none is held yet or a session-opening
					// method ran. Every set-cookie header is visited, so the last one wins and is
					// also persisted.
					if (Global.get().jsessionid == null
							|| method.equals("login")
							|| method.equals("firstPacket")) {
						if (responseHeaders != null) {
							final int headerSize = responseHeaders.size();

							for (int x = 0; x < headerSize; x++) {
								HeaderProperty hp = (HeaderProperty) responseHeaders
										.get(x);

								if (hp.getKey() != null
										&& hp.getKey().equalsIgnoreCase(
												"set-cookie")) {

									Global.get().jsessionid = hp;
									
									SessionSaveController.saveSession(context, hp.getValue());

								}
							}
						}
					}

					response = envelope.getResponse().toString();

	                    Log.i("Consumer", "Envelope was received for method: " + method);
				} catch (Exception e) {
					e.printStackTrace();
					if (e instanceof SoapFault) {
						SoapFault fault = (SoapFault) e;
						// Keeps only the text after the last colon, so a prefixed code such as
						// "ns:12" becomes "12"; a code without a prefix is kept whole.
						String[] faultcode = String.valueOf(fault.faultcode).split(":");

						fault.faultcode = faultcode[faultcode.length - 1];
						Log.e("ServiceConsumer", "Fault code detected: " + fault.faultcode);

						// Fault 12: the session is no longer valid on the server
						if (fault.faultcode.equals("12")) {
							recover = true;
							return null;
						} else {
							exception = e;
						}
					} else {
						exception = e;
					}
				}

				return response;
			}

			@Override
			protected void onPostExecute(String result) {
				// The dialog is left open during recovery, so the user stays blocked until the
				// repeated call finishes or recovery gives up.
				if (progress != null && !recover)
					progress.dismiss();
				if (recover)
					recoverSession();
				else if (exception != null)
					onResponse.onError(exception);
				else
					onResponse.onResponse(result);
			}

		}.execute();

	}

	/**
	 * Must run on a thread with a Looper, because new Handler() binds to the calling thread. Here
	 * it is called from onPostExecute on the main thread. Each run waits 5000 ms. Runs with count
	 * 0 to 4 each make an attempt. The sixth run dismisses the dialog and shows the communication
	 * alert.
	 */
	public void recoverSession() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (count < 5) {

					Log.i("ServiceConsumer", 
							"Try session restaure: " + count);

					String auth = Global.get().authCode;
					
					// With a stored auth code the session is reopened through login; otherwise it
					// is reopened through the first packet.
					if (auth != null)
						getIdFromServerAuth(context, auth, onSessionRecover);
					else
						SplashActivity.callFirstPackage(context, onSessionRecover, false);
				} else {
					if (progress != null)
						progress.dismiss();
					showCommunicationOutAlert(getContext(), onResponse);

				}
				count++;
			}
		}, 5000L);
	}

	/**
	 * Success needs a JSON object with a sessionkey field. Anything else, including text that
	 * cannot be parsed, schedules another attempt. The key becomes Global.remoteId and is
	 * persisted, then the original request is sent again without a new dialog.
	 */
	private void recoveredSession(String response) {
		try {
			JSONObject result = new JSONObject(response);
			if (result.has("sessionkey")) {
				Global.get().remoteId = result.getString("sessionkey");
				SessionSaveController.saveSession(context, Global.get().remoteId);
				consume(false);
			} else {
				recoverSession();
			}
		} catch (Exception e) {
			recoverSession();
		}
	}

	/**
	 * Makes a login call without a dialog, putting the auth code under authenticationcode. Any
	 * exception from building the JSON is swallowed, and then onResponse gets no call at all.
	 */
	public static void getIdFromServerAuth(Context context, String auth,
			OnServiceResponse onResponse) {

		JSONObject protocol = new JSONObject();
		try {

			protocol.put("authenticationcode", auth);

			ServiceConsumer consumer = new ServiceConsumer(context, "login", protocol, onResponse);
			consumer.consume(false);

		} catch (Exception e) {

		}

	}

	/**
	 * Pressing OK reports an Exception with no message to onResponse, when one is given.
	 * Exceptions from show are swallowed, so the alert may silently not appear.
	 */
	public static void showCommunicationOutAlert(Context context, final OnServiceResponse onResponse) {
		final BaseDialog dialog = new BaseDialog(context, R.drawable.ic_refresh, R.string.communication_out, R.string.alert_communication_off,
				R.string.dialog_ok_button);
		dialog.setPositive(new BaseDialog.OnPositive() {

			@Override
			public void choice() {
				dialog.dismiss();
				if (onResponse != null) {
					onResponse.onError(new Exception());
				}
			}
		});
		try {
			dialog.show();
		} catch (Exception e) {

		}
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public JSONObject getProtocol() {
		return protocol;
	}

	public void setProtocol(JSONObject protocol) {
		this.protocol = protocol;
	}

	public OnServiceResponse getOnResponse() {
		return onResponse;
	}

	public void setOnResponse(OnServiceResponse onResponse) {
		this.onResponse = onResponse;
	}

}
