/*
 * Carries the account between the profiles table, the screens that edit it and the server. The
 * cursor constructor reads one row, setters change fields, and toJson builds the request body with
 * the numeric mobile derived from the masked phone. callTaxiNeedProfile shows a yes/no dialog and
 * sends a yes to the menu's profile screen.
 */
package com.zenrozo.ntaxi.models;

import android.app.Activity;
import android.database.Cursor;

import com.zenrozo.ntaxi.R;
import com.zenrozo.ntaxi.util.MenuFeature;
import com.zenrozo.ntaxi.util.dialog.BaseDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's account, one row of the profiles table.
 */
public class Profile {

    /**
     * activated starts at 0 for a profile built with the empty constructor.
     */
    private int id, activated = 0;
    private String name, lastName, phone, email, country, activationCode;

    public Profile() {
    }

    public Profile(Cursor c) {
        id = c.getInt(c.getColumnIndex("id"));
        name = c.getString(c.getColumnIndex("name"));
        lastName = c.getString(c.getColumnIndex("lastname"));
        phone = c.getString(c.getColumnIndex("phone"));
        email = c.getString(c.getColumnIndex("email"));
        country = c.getString(c.getColumnIndex("country"));
        // The column names differ from the field names here: actived and actcode.
        activated = c.getInt(c.getColumnIndex("actived"));
        activationCode = c.getString(c.getColumnIndex("actcode"));
    }

    /**
     * The customer as the dispatch call sends it, with the keys addUser and activeUser use.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("firstname", name);
        result.put("lastname", lastName);
        // Goes through getPhoneLong, so toJson can throw NumberFormatException rather than
        // JSONException when the phone cannot be parsed. It also fails when phone is null.
        result.put("mobile", getPhoneLong());
        result.put("email", email);
        result.put("isocode", country);
        result.put("activationcode", activationCode);
        return result;
    }

    /**
     * The masked phone's digits, as SignupActivity sends them to addUser.
     */
    public long getPhoneLong() {
        // Strips whitespace, hyphens and parentheses and parses what is left: "(11) 9876-5432"
        // becomes "1198765432" and then 1198765432. Any other character, or more digits than a
        // long holds, throws NumberFormatException.
        return Long.valueOf(phone.replaceAll("[\\s\\-()]", ""));
    }

    /**
     * Asks for a profile before a taxi can be called; yes opens the profile screen the menu would
     * open.
     */
    public static void callTaxiNeedProfile(Activity activity, final MenuFeature menu) {
        // dialog is final so the two listeners below can close it.
        final BaseDialog dialog = new BaseDialog(activity, R.drawable.ic_refresh, R.string.screen_title_profile, R.string.need_profile_call, R.string.dialog_yes_button, R.string.dialog_no_button, R.layout.choice_dialog_red_green);
        dialog.setPositive(new BaseDialog.OnPositive() {
            @Override
            public void choice() {
                // The dialog is closed before the profile screen opens.
                dialog.dismiss();
                menu.showProfileScreen();
            }
        });
        dialog.setNegative(new BaseDialog.OnNegative() {
            @Override
            public void choice() {
                // cancel, unlike dismiss, also runs any cancel listener the dialog has.
                dialog.cancel();
            }
        });
        dialog.show();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public int getActivated() {
        return activated;
    }

    public void setActivated(int activated) {
        this.activated = activated;
    }

    public String getActivationCode() {
        return activationCode;
    }

    public void setActivationCode(String activationCode) {
        this.activationCode = activationCode;
    }
}
