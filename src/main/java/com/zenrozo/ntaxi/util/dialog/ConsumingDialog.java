/*
 * Builds the spinner dialog in the constructor only; the caller shows it and must also dismiss it,
 * because setCancelable(false) ignores back presses and outside touches.
 */
package com.zenrozo.ntaxi.util.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zenrozo.ntaxi.R;

/**
 * The blocking progress shown while a call runs: a spinner and an optional message (string
 * resource, -1 for none).
 */
public class ConsumingDialog extends Dialog {

    public ConsumingDialog(Context context, int message) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.consuming_dialog);
        setCancelable(false);
        TextView text = (TextView) findViewById(R.id.consuming_message);
        // -1 uses GONE so only the spinner remains.
        if (message == -1)
            text.setVisibility(View.GONE);
        else
            text.setText(message);
    }
}
