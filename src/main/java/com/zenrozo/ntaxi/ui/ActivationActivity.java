/*
 * Shows the profile held in Global (name, last name, phone and country flag) and lets the user
 * submit an activation code to the "activeUser" service or ask for a new code through "addUser". A
 * reply carrying "authenticationcode" is written to the "profiles" table and to the global
 * profile. It then loads messages for a country code and shows a thanks dialog whose OK button
 * resets the menu to position 0 and finishes the activity. setCountryFlag, called from onCreate,
 * fills the country field that the resend request later reads.
 */
package com.zenrozo.ntaxi.ui;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrozo.ntaxi.AbstractController;
import com.zenrozo.ntaxi.R;
import com.zenrozo.ntaxi.database.DatabaseUtil;
import com.zenrozo.ntaxi.global.Global;
import com.zenrozo.ntaxi.models.Country;
import com.zenrozo.ntaxi.models.Profile;
import com.zenrozo.ntaxi.util.MenuFeature;
import com.zenrozo.ntaxi.util.MessageLoader;
import com.zenrozo.ntaxi.util.SerializerController;
import com.zenrozo.ntaxi.util.ServiceConsumer;
import com.zenrozo.ntaxi.util.ToastCustom;
import com.zenrozo.ntaxi.util.dialog.BaseDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivationActivity extends AbstractController {
	/**
	 * Menu slot handed to MenuFeature; thanksDialog moves the menu to slot 0 before finishing.
	 */
	public static final int MENU_POSITION = 1;

	private EditText textActivationCode;

	private TextView textName;
	private TextView textLastName;
	private TextView textPhone;

	private ImageView countryFlag;

	private Button btnActiveProfile;

	private Button btnResendCode;

	/**
	 * Set by setCountryFlag while it scans the preloaded countries; resendActivationCode reads its
	 * code.
	 */
	private Country country;

	/**
	 * Global profile taken in onCreate; its id picks the database row that activation updates.
	 */
	private Profile current;

	/**
	 * Captured on each activate click, then read by sendActivationCode and by the response
	 * callback that stores it.
	 */
	private String activationCode;
	
	private MenuFeature menu;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activation_screen);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		textName = (TextView) findViewById(R.id.profile_name);
		textLastName = (TextView) findViewById(R.id.profile_last_name);

		textPhone = (TextView) findViewById(R.id.profile_phone);
		countryFlag = (ImageView) findViewById(R.id.ic_flag_country);

		textActivationCode = (EditText) findViewById(R.id.profile_activation_code);

		btnActiveProfile = (Button) findViewById(R.id.btn_active_profile);
		btnResendCode = (Button) findViewById(R.id.btn_resend_code);


		btnActiveProfile.setOnClickListener(onActiveProfileClick);
		btnResendCode.setOnClickListener(onResendCodeClick);
		// The global profile must already be set when this activity opens, since its fields are
		// read straight away.
		current = Global.get().profile;
		
		textName.setText(current.getName());
		textLastName.setText(current.getLastName());
		textPhone.setText(current.getPhone());

		// Must run before any resend, because it assigns the country field that
		// resendActivationCode reads.
		setCountryFlag();
		
		menu = new MenuFeature(this, MENU_POSITION);
		menu.addTopButton(R.string.top_bar_button_edit, R.layout.top_bar_button, onEditClick);
	}

	private View.OnClickListener onEditClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ProfileActivity.changeNumberDialog(ActivationActivity.this);
		}
	};

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Focus moves to the activate button once the window is attached, so the code field does
		// not start focused.
		btnActiveProfile.requestFocus();
	}

	private void setCountryFlag() {
		// Linear scan that stops at the first country whose id equals the profile's country and
		// loads that entry's flag bitmap.
		int preloadCountrySize = Global.get().preloadCountry.size();
		for (int x = 0; x < preloadCountrySize; x++) {
			country = Global.get().preloadCountry.get(x);
			if (country.getId().equals(current.getCountry())) {
				countryFlag.setImageBitmap(SerializerController.deserialize(country.getFlagName(), this));
				break;
			}
		}
	}

	private View.OnClickListener onActiveProfileClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			activationCode = textActivationCode.getText().toString();
			// An empty code skips the network call and goes straight to the invalid-code dialog.
			if (!activationCode.equals("")) {
				sendActivationCode(new ServiceConsumer.OnServiceResponse() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject result = new JSONObject(response);
							// Only a reply with "authenticationcode" counts as success; other
							// JSON, and text that fails to parse, both end in the invalid-code
							// dialog through onError.
							if (result.has("authenticationcode")) {
								
								String authCode = result.getString("authenticationcode");
								try {
									List<BasicNameValuePair> fields = new ArrayList<BasicNameValuePair>();
									fields.add(new BasicNameValuePair("actived", "1"));
									fields.add(new BasicNameValuePair("actcode", activationCode));
									fields.add(new BasicNameValuePair("authcode", authCode));
									
									// Marks the profile row active and stores both codes in it,
									// keyed by the current profile's id.
									DatabaseUtil.updateFields(ActivationActivity.this, "profiles", fields, current.getId());
									try {
										// With no extras, b is null and the call throws, so the
										// catch falls back to the profile's country field.
										Bundle b = getIntent().getExtras();										
										getMessages(b.getString("isoCode"));
									} catch ( Exception e) {
										getMessages(Global.get().profile.getCountry());
									}

								} catch (Exception e) {
									e.printStackTrace();
									activeUserError();
								} finally {									
									// The finally block runs even when the database update threw,
									// so the in-memory profile and auth code are updated in both
									// cases.
									Global.get().profile.setActivated(1);
									Global.get().profile.setActivationCode(activationCode);
									Global.get().authCode = authCode;

								}
							} else {								
								onError(new Exception());
							}
						} catch (JSONException e) {	
							onError(e);
						}						
					}					
					@Override
					public void onError(Exception e) {					
						invalidDataDialog();						
					}
				});
			} else {				
				invalidDataDialog();
			}
		}
	};

	/**
	 * Muestra mesaje de error cuando no se pudo activar un perfil.
	 */
	private void activeUserError() {
		ToastCustom.makeText(this, R.string.error_activation_send);
	}

	/**
	 * @param isoCode
	 */
	private void getMessages(String isoCode) {
		// On success the loaded messages replace the global set. Parse or network errors keep the
		// earlier set; the account is active either way, so the thanks dialog is shown.
		MessageLoader.consume(this, isoCode, new ServiceConsumer.OnServiceResponse() {
			
			@Override
			public void onResponse(String response) {
				try {
					JSONObject messages = new JSONObject(response);
					Global.get().preloadMessage = MessageLoader.parseMessages(messages);
				} catch (Exception e) {
				}
				thanksDialog();
			}
			
			@Override
			public void onError(Exception e) {	
				thanksDialog();
			}
		});
	}

	private void thanksDialog() {
		final BaseDialog dialog = new BaseDialog(this, R.drawable.ic_like_hand, R.string.dialog_title_tranks, R.string.dialog_text_tranks, R.string.dialog_ok_button);
		dialog.setPositive(new BaseDialog.OnPositive() {
			public void choice() {
				dialog.dismiss();
				menu.setCurrentPosition(0);
				finish();
			}
		});
		dialog.show();
	}
	
	/**
	 * Displays a dialog telling whether the activation code was resent
	 * @param sucess
	 */
	private void resendedDialog(boolean sucess) {
		// The title is always the thanks title; only the body text switches between the resend
		// success and error strings.
		final BaseDialog dialog = new BaseDialog(this, R.drawable.ic_like_hand, R.string.dialog_title_tranks, sucess ? R.string.activation_resend : R.string.error_activation_resend, R.string.dialog_ok_button);
		dialog.setPositive(new BaseDialog.OnPositive() {
			public void choice() {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private View.OnClickListener onResendCodeClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			resendActivationCode(new ServiceConsumer.OnServiceResponse() {				
				@Override
				public void onResponse(String response) {
					try {
						JSONObject result = new JSONObject(response);
						// A reply without "success" shows nothing; a JSON parse failure shows the
						// error toast instead.
						if (result.has("success")) {
							resendedDialog(result.getBoolean("success"));
						}											
					} catch (JSONException e) {	
						onError(e);
					}					
				}					
				@Override
				public void onError(Exception e) {					
					ToastCustom.makeText(ActivationActivity.this,  R.string.error_activation_resend);
				}
			});
		}
	};
	
	private void invalidDataDialog() {
		// No positive handler is set, so this dialog only informs.
		BaseDialog dialog = new BaseDialog(this, R.drawable.ic_refresh, R.string.dialog_title_invalid_code, R.string.dialog_text_invalid_code, R.string.dialog_ok_button);
		dialog.show();
	}
	
	private void resendActivationCode(ServiceConsumer.OnServiceResponse onResponse) {
		JSONObject protocol = new JSONObject();
		try {
			// The resend request sends the profile's names, its long phone form and the country's
			// code. Any exception while building it, such as an unset country, is reported through
			// onError as a toast.
			protocol.put("firstname", current.getName());
			protocol.put("lastname", current.getLastName());
			protocol.put("mobile", current.getPhoneLong());
			protocol.put("countrycode", country.getCode());
			ServiceConsumer service = new ServiceConsumer(this, "addUser", protocol, onResponse);
			service.consume(true);
		} catch (Exception e) {
			onResponse.onError(e);
		}
	}
	
	private void sendActivationCode(ServiceConsumer.OnServiceResponse onResponse) {
		JSONObject protocol = new JSONObject();
		try {
			// Only the typed code is sent; the reply is handled by the callback from
			// onActiveProfileClick.
			protocol.put("activationcode", activationCode);

			ServiceConsumer service = new ServiceConsumer(this, "activeUser", protocol, onResponse);
			service.consume(true);
		} catch (Exception e) {
			onResponse.onError(e);
		}
	}
}
