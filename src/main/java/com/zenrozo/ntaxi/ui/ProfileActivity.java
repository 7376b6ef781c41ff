/*
 * Shows the signed-in user's profile, read from the shared Global profile, and lets the user
 * record an email once or start over with a new number. onCreate fills the fields from that
 * profile. If the profile has no email, the save button is shown. onSaveEmailClick validates the
 * typed address and sends it through saveEmailAddress, then writes it to the local profiles table
 * and the in-memory profile before locking the field. The edit button opens changeNumberDialog,
 * which clears the stored profile and hands over to SignupActivity.
 */
package com.zenrozo.ntaxi.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.zenrozo.ntaxi.util.ServiceConsumer;
import com.zenrozo.ntaxi.util.ServiceConsumer.OnServiceResponse;
import com.zenrozo.ntaxi.util.ToastCustom;
import com.zenrozo.ntaxi.util.dialog.BaseDialog;
import com.zenrozo.ntaxi.util.dialog.BaseDialog.OnNegative;
import com.zenrozo.ntaxi.util.dialog.BaseDialog.OnPositive;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ProfileActivity extends AbstractController {

	/**
	 * Passed to MenuFeature as this screen's position in the menu.
	 */
	public static final int MENU_POSITION = 1;

	private MenuFeature menu;
	private TextView textName;
	private TextView textLastName;
	private TextView textPhone;
	private EditText textEmail;
	private Button btnSaveEmail;
	private ImageView countryFlag;

	/**
	 * Same object as Global.get().profile; setCountryFlag reads the country from it.
	 */
	private Profile current;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_screen);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		textName = (TextView) findViewById(R.id.profile_name);
		textLastName = (TextView) findViewById(R.id.profile_last_name);
		textPhone = (TextView) findViewById(R.id.profile_phone);
		textEmail = (EditText) findViewById(R.id.profile_email);
		countryFlag = (ImageView) findViewById(R.id.ic_flag_country);
		btnSaveEmail = (Button) findViewById(R.id.btn_save_email);
		btnSaveEmail.setOnClickListener(this.onSaveEmailClick);

		// Set data
		current = Global.get().profile;
		textName.setText(current.getName());
		textLastName.setText(current.getLastName());
		textPhone.setText(current.getPhone());
		// An email counts as present only if it is non-null and non-empty. A saved email is shown
		// read-only, so it can be set only once from this screen.
		if (Global.get().profile.getEmail() != null
				&& !Global.get().profile.getEmail().equals("")) {
			textEmail.setText(Global.get().profile.getEmail());
			disableEmailField();
		} else
			btnSaveEmail.setVisibility(View.VISIBLE);

		setCountryFlag();

		// Initialize menu
		menu = new MenuFeature(this, ProfileActivity.MENU_POSITION);

		// Add edit button top bar
		menu.addTopButton(R.string.top_bar_button_edit,
				R.layout.top_bar_button, onEditClick);
	}

	/**
	 * Scans every preloaded country and loads the icon of each one whose id equals the profile's
	 * country. The loop does not stop at a match, so with duplicate ids the last match is
	 * displayed. With no match, the view keeps whatever image the layout gives it.
	 */
	private void setCountryFlag() {
		// Set country flag
		for (Country country : Global.get().preloadCountry) {
			if (country.getId().equals(current.getCountry())) {
				Global.get().cache.display(country.getIcon(), countryFlag);
			}
		}
	}

	/**
	 * matcher().matches() requires the whole string to fit the pattern, not just a part of it.
	 */
	private boolean isValidEmail(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Sends {"email": email} to the "addInfo" service. Any exception while building or starting
	 * the request goes to onResponse.onError, so callers handle every failure in one place.
	 */
	private void saveEmailAddress(String email,
			final OnServiceResponse onResponse) {
		JSONObject protocol = new JSONObject();
		try {
			protocol.put("email", email);
			ServiceConsumer consumer = new ServiceConsumer(this, "addInfo",
					protocol, onResponse);
			consumer.consume(true);
		} catch (Exception e) {
			onResponse.onError(e);
		}
	}

	private OnClickListener onSaveEmailClick = new OnClickListener() {
		@Override
		public void onClick(View view) {
			final String email = textEmail.getText().toString();
			// Accepts only a non-empty address that matches the pattern and is at most 254
			// characters; anything else shows the invalid-email dialog.
			if (!email.equals("") && isValidEmail(email)
					&& email.length() < 255) {
				saveEmailAddress(email, new OnServiceResponse() {
					@Override
					public void onResponse(String result) {
						try {
							// The local row is updated first. If that throws, onError shows the
							// toast, the field stays editable and the in-memory email is
							// unchanged, so the user can retry.
							DatabaseUtil.updateField(ProfileActivity.this,
									"profiles", new BasicNameValuePair(
											"email", email), Global.get().profile.getId());
							disableEmailField();
							btnSaveEmail.setVisibility(View.GONE);
							Global.get().profile.setEmail(email);
						} catch (Exception e) {
							onError(e);
						}
					}

					@Override
					public void onError(Exception e) {
						e.printStackTrace();
						ToastCustom.makeText(ProfileActivity.this,
								R.string.error_save_email);
					}
				});
			} else
				ProfileActivity.this.invalidDataDialog();
		}
	};

	private void invalidDataDialog() {
		BaseDialog dialog = new BaseDialog(ProfileActivity.this,
				R.drawable.ic_refresh, R.string.dialog_title_invalid,
				R.string.email_invalid,
				R.string.dialog_ok_button);
		dialog.show();
	}

	/**
	 * All three are cleared so the field can neither be edited nor take focus.
	 */
	private void disableEmailField() {
		textEmail.setEnabled(false);
		textEmail.setClickable(false);
		textEmail.setFocusable(false);
	}

	private OnClickListener onEditClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			changeNumberDialog(ProfileActivity.this);
		}
	};

	/**
	 * Returns true only when the delete call threw nothing; exceptions are printed and reported as
	 * false.
	 */
	private static boolean cleanProfile(Context context) {
		try {
			DatabaseUtil.cleanSpecified("profiles", null, context);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Static so any activity can offer the change-number flow. Yes dismisses the dialog and clears
	 * the profile. On success it starts SignupActivity with "edit" set to true and finishes the
	 * calling activity; if clearing fails, a toast is shown and the user stays. No only dismisses
	 * the dialog.
	 */
	public static void changeNumberDialog(final Activity activity) {
		final BaseDialog dialog = new BaseDialog(activity, R.drawable.ic_refresh,
				R.string.dialog_title_change_number,
				R.string.dialog_text_change_number,
				R.string.dialog_yes_button,
				R.string.dialog_no_button, R.layout.choice_dialog_red_green);
		dialog.setPositive(new OnPositive() {
			@Override
			public void choice() {
				dialog.dismiss();
				boolean success = ProfileActivity.cleanProfile(activity);
				if (success) {
					Intent intent = new Intent(activity,
							SignupActivity.class);
					intent.putExtra("edit", true);
					activity.startActivity(intent);
					activity.finish();
				} else {
					ToastCustom.makeText(activity,
							R.string.activation_resend);
				}
			}
		});
		dialog.setNegative(new OnNegative() {
			@Override
			public void choice() {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

}
