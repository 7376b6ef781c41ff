/*
 * The two bars start at the given ratings; the confirm click dismisses first, then passes the
 * bars' current values, so the callback sees what the user set rather than the starting ones.
 */
package com.zenrozo.ntaxi.util.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.RatingBar;

import com.zenrozo.ntaxi.R;

/**
 * Asks for the driver's and the car's ratings, starting from the given ones; confirm closes it
 * and hands both on.
 */
public class RateDialog extends Dialog {

    public interface OnRateComplete {
        void onRate(float driver, float car);
    }

    /**
     * onRateComplete must not be null; back or an outside touch closes the dialog without calling
     * it, since the dialog stays cancelable.
     */
    public RateDialog(Context context, final OnRateComplete onRateComplete, float driverRate, float carRate) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.rate_dialog);
        final RatingBar driver = (RatingBar) findViewById(R.id.rate_driver_bar);
        final RatingBar car = (RatingBar) findViewById(R.id.rate_car_bar);
        driver.setRating(driverRate);
        car.setRating(carRate);
        findViewById(R.id.rate_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                onRateComplete.onRate(driver.getRating(), car.getRating());
            }
        });
    }
}
