/*
 * A signup screen that takes a name, last name, country and masked phone number, checks them, then
 * registers the user through remote services and stores a local profile. onCreate wires the views,
 * preselects the country with dialing code 55 and, when the "edit" extra is true, fills the fields
 * from the global profile. The finish button checks the input, then opens either an SMS
 * confirmation dialog or the registration path, depending on the sms_activate resource. From there
 * callFirstPackage yields a session key, addUser returns an activation code and a Profile row is
 * inserted. The flow then either opens ActivationActivity or calls activeUser, updates the row,
 * loads messages and shows a thanks dialog.
 */
package com.zenrozo.ntaxi.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrozo.ntaxi.AbstractController;
import com.zenrozo.ntaxi.R;
import com.zenrozo.ntaxi.database.DatabaseUtil;
import com.zenrozo.ntaxi.global.Global;
import com.zenrozo.ntaxi.models.Country;
import com.zenrozo.ntaxi.models.Profile;
import com.zenrozo.ntaxi.util.ArrayComparator;
import com.zenrozo.ntaxi.util.MenuFeature;
import com.zenrozo.ntaxi.util.MessageLoader;
import com.zenrozo.ntaxi.util.SerializerController;
import com.zenrozo.ntaxi.util.ServiceConsumer;
import com.zenrozo.ntaxi.util.SessionSaveController;
import com.zenrozo.ntaxi.util.ToastCustom;
import com.zenrozo.ntaxi.util.dialog.BaseDialog;
import com.zenrozo.ntaxi.util.dialog.BaseDialog.OnPositive;
import com.zenrozo.ntaxi.util.mask.NewMaskedWatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SignupActivity extends AbstractController{

    /**
     * These are copied from the fields only when the finish button is clicked, so the later
     * network callbacks send and save the values as they were at that click.
     */
    private String name = "", lastName = "", phone = "";
    private EditText textName, textLastName, textPhone;
    private TextView textCountry;
    private ImageView countryFlag;
    private Button btnFinishSignUp,  btnTermsCondition;
    private CheckBox acceptTerms;
    /**
     * Stays null until a country is selected, and the finish check rejects a null country. Most
     * later steps (profile country, isoCode, countrycode) read it.
     */
    private Country country;
    private MenuFeature menu;
    /**
     * Holds the mask watcher attached to the phone field so it can be removed before a new
     * country's watcher is added; otherwise two masks would reformat the same text.
     */
    private NewMaskedWatcher watch;
    private LinearLayout wrapperChooseCountry;
    /**
     * Holds the SMS dialog so recoverSessionWhatNeverExists can dismiss it before the network call
     * starts.
     */
    private BaseDialog dialog;
    /**
     * Chooses between the SMS confirmation path and activation without SMS. It is read at the end
     * of onCreate, and nothing earlier in onCreate uses it.
     */
    private boolean smsOnActivate;

    public static final int MENU_POSITION = 1;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.signup_screen);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        textName = (EditText) findViewById(R.id.profile_name);
        textLastName = (EditText) findViewById(R.id.profile_last_name);
        textPhone = (EditText) findViewById(R.id.profile_phone);
        textCountry = (TextView) findViewById(R.id.profile_country);
        countryFlag = (ImageView) findViewById(R.id.ic_flag_country);
        wrapperChooseCountry = (LinearLayout) findViewById(R.id.wrapper_choose_country);
        acceptTerms = (CheckBox) findViewById(R.id.profile_accept_terms);
        btnFinishSignUp = (Button) findViewById(R.id.btn_sign_up_profile);
        btnTermsCondition = (Button) findViewById(R.id.btn_terms_conditions);

        wrapperChooseCountry.setOnClickListener(onChooseCountryClick);
        btnFinishSignUp.setOnClickListener(onFinishSignUpClick);
        btnTermsCondition.setOnClickListener(onTermsConditionsClick);
        acceptTerms.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                // Hides the soft keyboard whenever the terms box is toggled, using the checkbox's
                // window token.
                hiddenKeyboard(acceptTerms);
            }
        });

        // Runs before setData, so in edit mode the stored profile country replaces the code-55
        // preselection.
        setCountryList();

        if(getIntent().getExtras() != null && getIntent().getExtras().getBoolean("edit"))
            setData();

        menu = new MenuFeature(this, MENU_POSITION);
        smsOnActivate = getResources().getBoolean(R.bool.sms_activate);

    }

    /**
     * The stored profile country becomes the selected one, with its title, mask and flag; the
     * stored phone is written after it, since selecting a country clears the phone field.
     */
    private void setData() {
        textName.setText(Global.get().profile.getName());
        textLastName.setText(Global.get().profile.getLastName());

        for (Country c : Global.get().preloadCountry) {
            if(c.getId().equals(Global.get().profile.getCountry())) {
                country = c;
                setCountrySelected();
            }
        }
        textPhone.setText(Global.get().profile.getPhone());

    }

    private void setCountryList() {
        // With no preloaded countries, only a toast is shown and country stays null, so the finish
        // check then fails and the invalid-data dialog appears.
        if(Global.get().preloadCountry == null)
            ToastCustom.makeText(this, R.string.error_country_list);
        else {
            // Preselect the country with dialing code 55
            for (Country current : Global.get().preloadCountry){
                // The loop does not break, so if several countries share code "55" the last one
                // stays selected.
                if(current.getCode().equals("55")){
                    country = current;
                    setCountrySelected();
                }
            }
        }

    }

    private void setCountrySelected(){
        textCountry.setText(country.getTitle());
        // Clearing the phone means the new mask starts from empty text; setData relies on this
        // order and writes the stored phone afterwards.
        textPhone.setText("");
        // The hint comes from the first mask before sorting; a mask such as "(##) ####-####" shows
        // as "(__) ____-____".
        textPhone.setHint(country.getMasks().get(0).replace("#", "_"));
        // The previous country's watcher and key listener are detached so only the new mask
        // applies.
        if(watch != null){
            textPhone.removeTextChangedListener(watch);
            textPhone.setOnKeyListener(null);
        }
        // Sorts the list returned by getMasks with ArrayComparator before handing it to the
        // watcher.
        Collections.sort(country.getMasks(), new ArrayComparator());
        watch = new NewMaskedWatcher(country.getMasks());
        textPhone.addTextChangedListener(watch);
        countryFlag.setImageBitmap(SerializerController.deserialize(country.getFlagName(), this));
    }

    private OnClickListener onChooseCountryClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Request code 989 is the one onActivityResult checks for the chosen country index.
            startActivityForResult(new Intent(SignupActivity.this, CountryChoiceActivity.class), 989);
        }
    };

    private OnClickListener onFinishSignUpClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both names must satisfy length >= minLength and length > 3, so the real minimum is
            // the larger of minLength and 4. With minLength 2, "Ana" (3 characters) is still
            // rejected.
            int minLength = getResources().getInteger(R.integer.base_min_length);
            phone = textPhone.getText().toString();
            name = textName.getText().toString();
            lastName = textLastName.getText().toString();
            if(
                    !name.equals("") &&
                    !lastName.equals("") &&
                    name.length() >= minLength &&
                    lastName.length() >= minLength &&
                    !phone.equals("") &&
                    acceptTerms.isChecked() &&
                    country != null &&
                    phone.length() >= country.getMinLenght() &&
                    name.length() > 3 &&
                    lastName.length() > 3
            ) {
                smsDialog();
            } else {
                invalidDataDialog();
            }
        }
    };

    /**
     * Static so other screens can hide the keyboard for any view; it uses the view's own context
     * and window token.
     */
    public static void hiddenKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private OnClickListener onTermsConditionsClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(new Intent(SignupActivity.this, TermsActivity.class));
        }
    };

    private void smsDialog(){

        // With SMS on, the user must confirm the dialog before registering. Without it,
        // registration starts at once. Both routes reach recoverSessionWhatNeverExists.
        if(smsOnActivate) {
            dialog = new BaseDialog(SignupActivity.this, R.drawable.ic_sms,
                    R.string.dialog_title_sms,
                    R.string.dialog_text_sms,
                    R.string.dialog_ok_button);
            dialog.setPositive(new OnPositive() {
                @Override
                public void choice() {
                    showActivationActivity();
                }
            });
            dialog.show();
        } else {
            recoverSessionWhatNeverExists();
        }
    }

    private void invalidDataDialog(){
        BaseDialog dialog = new BaseDialog(SignupActivity.this, R.drawable.ic_refresh,
                R.string.dialog_title_invalid,
                R.string.dialog_text_invalid,
                R.string.dialog_ok_button);
        dialog.show();
    }

    private void recoverSessionWhatNeverExists(){
        if(dialog != null && dialog.isShowing())
            dialog.dismiss();
        // The response text goes to recoveredSession, which drives the rest of registration.
        SplashActivity.callFirstPackage(SignupActivity.this, new ServiceConsumer.OnServiceResponse() {
            @Override
            public void onResponse(String response) {
                recoveredSession(response);
            }

            @Override
            public void onError(Exception e) {

            }
        }, true);
    }

    private void recoveredSession(String response){
        try {
            JSONObject result = new JSONObject(response);
            // Without a "sessionkey" in the response nothing further happens; JSON errors are
            // caught by the outer handler.
            if(result.has("sessionkey")) {
                Global.get().remoteId = result.getString("sessionkey");
                // The key is set in Global and persisted before the addUser request is sent.
                SessionSaveController.saveSession(SignupActivity.this, Global.get().remoteId);
                getActivationCode(new ServiceConsumer.OnServiceResponse() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject result = new JSONObject(response);
                            // Only a successful addUser reply with an activation code leads to a
                            // new Profile built from the values captured at the finish click.
                            if(result.getBoolean("success")) {
                                final String activationCode = result.getString("activationcode");
                                Global.get().profile = new Profile();
                                Global.get().profile.setName(name);
                                Global.get().profile.setLastName(lastName);
                                Global.get().profile.setPhone(phone);
                                Global.get().profile.setCountry(country.getId());
                                Global.get().profile.setId(DatabaseUtil.insertProfile(SignupActivity.this, Global.get().profile));
                                // insertProfile's returned id is treated as saved only when above
                                // zero. Zero or less goes to onError, which shows the profile-save
                                // toast.
                                if (Global.get().profile.getId() > 0) {

                                    // The SMS path passes the country id as "isoCode" to
                                    // ActivationActivity and closes this screen. The other path
                                    // activates at once with the received code.
                                    if(smsOnActivate) {
                                        Intent intent = new Intent(SignupActivity.this, ActivationActivity.class);
                                        intent.putExtra("isoCode", country.getId());
                                        startActivity(intent);
                                        finish();
                                    } else {
                                        activeWithoutSms(activationCode);
                                    }

                                } else {
                                    onError(new Exception());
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
                        ToastCustom.makeText(SignupActivity.this, R.string.error_profile_save);
                    }
                });
            }
        } catch (Exception e) {

        }

    }

    /**
     * Sends {"activationcode": code} to activeUser. Any exception while building or sending goes
     * to the caller's onError, which shows the invalid-data dialog.
     */
    private void sendActivationCode(String activationCode, ServiceConsumer.OnServiceResponse onResponse){
        JSONObject protocol = new JSONObject();

        try {
            protocol.put("activationcode", activationCode);
            ServiceConsumer consumer = new ServiceConsumer(this, "activeUser", protocol, onResponse);
            consumer.consume(true);
        } catch (Exception e){
            onResponse.onError(e);
        }
    }

    /**
     * Shown after activation; confirming it dismisses the dialog, resets the menu position to 0
     * and closes the screen.
     */
    private void thanksDialog(){
        BaseDialog dialog = new BaseDialog(SignupActivity.this, R.drawable.ic_like_hand,
                R.string.dialog_title_tranks,
                R.string.dialog_text_tranks,
                R.string.dialog_ok_button);
        dialog.setPositive(new OnPositive() {

            @Override
            public void choice() {
                dialog.dismiss();
                menu.setCurrentPosition(0);
                finish();
            }
        });
        dialog.show();
    }

    private void getMessages(String isoCode){
        // Both the response and error callbacks end in thanksDialog, so the flow finishes whether
        // or not messages load.
        MessageLoader.consume(this, isoCode, new ServiceConsumer.OnServiceResponse() {
            @Override
            public void onResponse(String response) {
                try {
                    // A failure here keeps the earlier messages; the account is active either way,
                    // so the thanks dialog still appears.
                    Global.get().preloadMessage = MessageLoader.parseMessages(new JSONObject(response));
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

    private void activeUserError(){
        ToastCustom.makeText(this, R.string.error_activation_send);
    }

    private void activeWithoutSms(String activationCode){

        // An empty activation code skips the request and shows the invalid-data dialog.
        if(!activationCode.equals("")){
            sendActivationCode(activationCode, new ServiceConsumer.OnServiceResponse() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject result = new JSONObject(response);
                        // A reply without "authenticationcode" goes to onError, so the user sees
                        // the invalid-data dialog.
                        if(result.has("authenticationcode")) {
                            final String authCode = result.getString("authenticationcode");
                            try {
                                List<BasicNameValuePair> fields = new ArrayList<BasicNameValuePair>();

                                fields.add(new BasicNameValuePair("actived", "1"));
                                fields.add(new BasicNameValuePair("actcode", activationCode));
                                fields.add(new BasicNameValuePair("authcode", authCode));

                                // Marks the profile row with id Global.get().profile.getId() as
                                // activated and stores both codes.
                                DatabaseUtil.updateFields(SignupActivity.this, "profiles", fields, Global.get().profile.getId());
                                // If the message request throws, it is retried with the country id
                                // on the profile, which was set from the same country when the
                                // profile was created.
                                try {
                                    getMessages(country.getId());
                                } catch (Exception e) {
                                    getMessages(Global.get().profile.getCountry());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                activeUserError();
                            } finally {
                                // The finally block sets the in-memory profile as activated and
                                // stores authCode even when the database update or message loading
                                // threw.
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
        } else
            invalidDataDialog();
    }

    private void showActivationActivity(){
        // Registration is the same for SMS and non-SMS users; smsOnActivate only decides what
        // happens after the profile is saved.
        recoverSessionWhatNeverExists();
    }

    private void getActivationCode(ServiceConsumer.OnServiceResponse onResponse){

        JSONObject protocol = new JSONObject();
        try {
            protocol.put("firstname", name);
            protocol.put("lastname", lastName);
            // Spaces, hyphens and parentheses are removed before parsing, so "(11) 9876-5432" is
            // sent as 1198765432. Any other character, or a number beyond the long range, throws.
            // That exception is caught below, so no request is sent and onResponse is not called.
            protocol.put("mobile", Long.valueOf(phone.replaceAll("[\\s\\-()]", "")));
            protocol.put("countrycode", country.getCode());

            ServiceConsumer consumer = new ServiceConsumer(this, "addUser", protocol, onResponse);
            consumer.consume(true);
        } catch (Exception e){

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked; only a non-null result with an "index" into preloadCountry is
        // used.
        if(requestCode == 989 && data != null){
            int which = data.getExtras().getInt("index");
            // The country is replaced only when its id changes, so choosing the current country
            // again keeps the typed phone, which setCountrySelected would clear.
            if(country == null || !country.getId().equals(Global.get().preloadCountry.get(which).getId())) {
                country = Global.get().preloadCountry.get(which);
                setCountrySelected();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
