/*
 * Every constructor ends in build, which inflates the layout and wires the positive button. The
 * one-button forms resolve a string-resource message and store the sound first. The two-button
 * forms then also wire R.id.negative in the caller's layout, which must hold icon, title, message,
 * positive and negative. The click handlers read onPositive and onNegative only when a click
 * comes, so setPositive and setNegative may be called any time before the user taps.
 */
package com.zenrozo.ntaxi.util.dialog;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrozo.ntaxi.R;

/**
 * The app's alert: icon, optional title (-1 for none), message and one or two buttons. The
 * two-button forms take the layout that styles them; the one-button forms use base_dialog and
 * may play a sound (raw resource, -1 for none) when shown. A button with no listener closes the
 * dialog.
 */
public class BaseDialog extends Dialog {

    /**
     * When set, it is called instead of closing, so the dialog stays open unless the callback
     * dismisses it.
     */
    public interface OnPositive {
        void choice();
    }

    public interface OnNegative {
        void choice();
    }

    private OnPositive onPositive;
    private OnNegative onNegative;
    /**
     * Set by either button before its callback runs, and never reset.
     */
    private boolean choosed = false;
    /**
     * Only the one-button constructors change it, so two-button dialogs always stay silent.
     */
    private int sound = -1;

    public BaseDialog(Context context, int icon, int title, int message, int positive) {
        this(context, icon, title, context.getString(message), positive, -1);
    }

    public BaseDialog(Context context, int icon, int title, String message, int positive) {
        this(context, icon, title, message, positive, -1);
    }

    public BaseDialog(Context context, int icon, int title, int message, int positive, int sound) {
        this(context, icon, title, context.getString(message), positive, sound);
    }

    public BaseDialog(Context context, int icon, int title, String message, int positive, int sound) {
        super(context);
        this.sound = sound;
        build(R.layout.base_dialog, icon, title, message, positive);
    }

    public BaseDialog(Context context, int icon, int title, int message, int positive, int negative, int layout) {
        this(context, icon, title, context.getString(message), positive, negative, layout);
    }

    public BaseDialog(Context context, int icon, int title, String message, int positive, int negative, int layout) {
        super(context);
        build(layout, icon, title, message, positive);
        // The negative button is looked up only here, so base_dialog needs none for the one-button
        // forms.
        Button button = (Button) findViewById(R.id.negative);
        button.setText(negative);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choosed = true;
                if (onNegative != null)
                    onNegative.choice();
                else
                    dismiss();
            }
        });
    }

    private void build(int layout, int icon, int title, String message, int positive) {
        // Android accepts window features only before content is set, so this must precede
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layout);
        ((ImageView) findViewById(R.id.icon)).setImageResource(icon);
        TextView titleView = (TextView) findViewById(R.id.title);
        // -1 hides the title with GONE, so it leaves no empty space above the message.
        if (title == -1)
            titleView.setVisibility(View.GONE);
        else
            titleView.setText(title);
        ((TextView) findViewById(R.id.message)).setText(message);
        Button button = (Button) findViewById(R.id.positive);
        button.setText(positive);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choosed = true;
                if (onPositive != null)
                    onPositive.choice();
                else
                    dismiss();
            }
        });
    }

    @Override
    public void show() {
        super.show();
        // Played after super.show so the sound starts with the dialog on screen;
        // MediaPlayer.create returns null when the resource can't be played, and then nothing
        // sounds.
        if (sound != -1) {
            MediaPlayer player = MediaPlayer.create(getContext(), sound);
            if (player != null)
                player.start();
        }
    }

    public void setPositive(OnPositive onPositive) {
        this.onPositive = onPositive;
    }

    public void setNegative(OnNegative onNegative) {
        this.onNegative = onNegative;
    }

    /**
     * True once one of the buttons was used.
     */
    public boolean wasChoosed() {
        return choosed;
    }
}
