/*
 * Models a ride's driver parsed from a JSON object and offers dialogs that act on that driver. The
 * constructor reads each known key only when it is present and keeps the defaults otherwise.
 * toJSON writes the same key names back, so a parsed driver round-trips through one set of names.
 * showMessage shows a one-button informational dialog, and callDriver asks for confirmation before
 * starting a phone call to the stored number.
 */
package com.zenrozo.ntaxi.models;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zenrozo.ntaxi.R;
import com.zenrozo.ntaxi.util.ToastCustom;
import com.zenrozo.ntaxi.util.dialog.BaseDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class Driver {

    public static final String TAG = "Driver";

    /**
     * Defaults hold whenever the JSON lacks a key: number 0, empty name, rating 5, phone 0 and
     * empty detail, while picture stays null.
     */
    private int number = 0;
    private String name = "";
    private float rate = 5;
    private long phone = 0;
    private String detail = "", picture;

    public Driver(JSONObject driver) {
        // A key whose value cannot be converted throws inside this try, so every later key is
        // skipped and keeps its default. For example, a "rating" of "abc" leaves phone, detail and
        // picture unread, and the exception is printed rather than rethrown.
        try {

            if (driver.has("drivernumber")) number = driver.getInt("drivernumber");

            if (driver.has("drivername")) name = driver.getString("drivername");

            if (driver.has("rating")) rate = (float) driver.getDouble("rating");

            if (driver.has("phone")) phone = driver.getLong("phone");

            if (driver.has("detail")) detail = driver.getString("detail");

            if (driver.has("driverpictureurl")) picture = driver.getString("driverpictureurl");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("drivernumber", number);
        result.put("drivername", name);
        // The float widens to double when stored, so a rate of 4.7f is written as roughly
        // 4.699999809.
        result.put("rating", rate);
        result.put("phone", phone);
        result.put("detail", detail);
        // With org.json, putting a null value removes the key, so a driver without a picture
        // produces JSON with no driverpictureurl entry.
        result.put("driverpictureurl", picture);
        return result;
    }

    public static void showMessage(final Context context, String message) {
        // Only a positive button is wired, and its action just closes the dialog.
        final BaseDialog dialog = new BaseDialog(context, R.drawable.ic_refresh, R.string.communication_out, message, R.string.dialog_ok_button);
        dialog.setPositive(new BaseDialog.OnPositive() {
            @Override
            public void choice() {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public void callDriver(final Context context) {

        // The phone number fills the driver_call_alert format string to build the confirmation
        // text.
        String message = context.getResources().getString(R.string.driver_call_alert, getPhone());

        final BaseDialog dialog = new BaseDialog(context, R.drawable.ic_refresh, -1, message, R.string.dialog_yes_button, R.string.dialog_no_button, R.layout.choice_dialog_red_green);

        dialog.setPositive(new BaseDialog.OnPositive() {
            @Override
            public void choice() {
                try {

                    // ACTION_CALL places the call directly instead of opening the dialer, so this
                    // dialog's yes button is the user's only confirmation.
                    Intent call = new Intent(Intent.ACTION_CALL);
                    call.setData(Uri.parse("tel:" + getPhone()));
                    context.startActivity(call);

                } catch (ActivityNotFoundException e) {
                    ToastCustom.makeText(context, R.string.error_call);
                }
                // Dismiss runs whether or not the call started, so the dialog closes in both
                // cases.
                dialog.dismiss();
            }
        });

        dialog.setNegative(new BaseDialog.OnNegative() {
            @Override
            public void choice() {
                // cancel rather than dismiss, so any cancel listener attached to the dialog also
                // fires before it closes.
                dialog.cancel();
            }
        });

        dialog.show();
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getRate() {
        return rate;
    }

    public void setRate(float rate) {
        this.rate = rate;
    }

    public long getPhone() {
        return phone;
    }

    public void setPhone(long phone) {
        this.phone = phone;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }
}
