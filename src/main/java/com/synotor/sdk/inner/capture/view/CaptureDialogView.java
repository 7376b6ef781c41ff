/*
 * Builds and shows one AlertDialog whose content layout is chosen by an integer type, rebuilding
 * the builder from scratch on every show. The click listener and the cancelable flag are read
 * while building, so they must be set before show or showInActivity to take effect. dismiss closes
 * the dialog only while its host Activity is neither finishing nor destroyed, and always forgets
 * the dialog afterwards.
 */
package com.synotor.sdk.inner.capture.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.synotor.sdk.R;
import timber.log.Timber;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/*
 * Show dialogs that suggest the user to start / finish a capture process.
 */
public class CaptureDialogView {

    /**
     * Replaced on every showInActivity call. After the one-argument constructor it stays null, so
     * show() alone passes null to the builders.
     */
    private Activity activity;
    private AlertDialog dialog;
    private AlertDialog.Builder builder;
    private View.OnClickListener clickListener;
    private final int dialogType;
    private boolean cancelable = true;

    /**
     * The annotation lists no allowed values, so the types accepted are simply those handled in
     * showInActivity's switch.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface DialogType {}

    /**
     * Creates a dialog view of the given type.
     * @param dialogType type of the dialog.
     */
    public CaptureDialogView(@DialogType final int dialogType) {
        this.dialogType = dialogType;
    }

    public CaptureDialogView(Activity activity, @DialogType final int dialogType) {
        this.dialogType = dialogType;
        this.activity = activity;
    }

    /**
     * Set listener for mCta view of the dialog.
     * @param listener a View.OnClickListener
     */
    public void setClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Set whether the dialog can be cancelled or not.
     * @param isCancelable Specified whether the dialog can be cancelled on touch or back press.
     */
    public void setCancelable(boolean isCancelable) {
        cancelable = isCancelable;
    }

    public void show() {
        showInActivity(activity);
    }

    /**
     * Show the current dialog.
     */
    public void showInActivity(Activity activity) {
        this.activity = activity;
        // Rebuild dialog view.
        switch (dialogType) {

            case 1:
                builder = buildTooBigDialog();
                break;
            case 2:
                builder = buildCaptureDialog();
                break;
            case 10:
                builder = buildConnectionErrorDialog();
                break;
            case 11:
                builder = buildNoPreviewDialog();
                break;
            case 12:
                builder = buildConnectingDialog();
                break;
            default:
                builder = new Builder(this.activity);
                Timber.e("CaptureDialogView() mDialog type is not known. type: %s", dialogType);
                break;

        }

        // If showing fails, the exception is dropped and dialog keeps its previous value.
        try {
            dialog = builder.show();
        } catch (Exception e) {
            // ignore.
        }
    }

    public void dismiss() {
        if (dialog != null) {
            
            try {
                if (dialog.isShowing()) {
                    // The dialog's context is a wrapper around the Activity, so the base context
                    // is checked; a failed cast is caught below.
                    ContextWrapper contextWrapper = (ContextWrapper) dialog.getContext();
                    Context context = contextWrapper.getBaseContext();
                    
                    if (context instanceof Activity) {
                        // isDestroyed exists only from API 17, so older devices check isFinishing
                        // alone.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            if (!((Activity) context).isFinishing() && !((Activity) context).isDestroyed()) {
                                dialog.dismiss();
                            }
                        } else { //below API 17
                            if (!((Activity) context).isFinishing()) {
                                dialog.dismiss();
                            }
                        }
                    } else { //if the Context used here was not an Activity, just dismiss the dialog
                        dialog.dismiss();
                    }
                }
            } catch (final Exception e) {
                Timber.e("dismiss() couldn't close dialog properly. message: %s", e.getMessage());
            } finally {
                // Cleared even when dismissal throws, so a second dismiss call does nothing.
                dialog = null;
            }
        }
    }

    /**
     * Build the "too big" dialog.
     */
    private Builder buildTooBigDialog() {
        View view = LayoutInflater.from(activity)
                .inflate(R.layout.record_dialog_too_big,null,false);
        return buildDialog(view);
    }

    /**
     * Build the capture dialog.
     */
    private Builder buildCaptureDialog() {
        View view = LayoutInflater.from(activity)
                .inflate(R.layout.record_dialog_capture,null,false);
        return buildDialog(view);
    }

    private Builder buildConnectingDialog() {
        View view = LayoutInflater.from(activity)
                .inflate(R.layout.record_dialog_establishing_connection,null,false);


        // The spinner starts rotating before the dialog is shown.
        ImageView imageView = view.findViewById(R.id.mIvLoadingRotate);
        imageView.startAnimation(AnimationUtils.loadAnimation(this.activity, R.anim.rotate));
        return buildDialog(view);
    }

    /**
     * When a listener is set, the layout must contain an mCta view, or findViewById returns null
     * and setting the listener throws.
     */
    private Builder buildDialog(View view) {
        final Builder builder = new Builder(this.activity);
        builder.setView(view);
        builder.setCancelable(cancelable);
        if (clickListener != null) {
            view.findViewById(R.id.mCta).setOnClickListener(clickListener);
        }
        return builder;
    }

    /**
     * Build the error dialog shown when no preview is available.
     */
    private Builder buildNoPreviewDialog() {
        return buildErrorDialog(activity.getString(R.string.recorder_dialog_error_no_preview),
                activity.getString(R.string.recorder_dialog_ok_got_it));
    }

    /**
     * Build mDialog view with connection error.
     */
    private Builder buildConnectionErrorDialog() {
        return buildErrorDialog(activity.getString(R.string.recorder_dialog_error_establish_connection),
                activity.getString(R.string.recorder_dialog_ok_got_it));
    }

    /**
     * Generic method to build an error mDialog.
     */
    private Builder buildErrorDialog(String text, String ctaText) {
        // The generic error layout must contain both tvMessage and mCta; their texts are set
        // before the builder is made.
        View view = LayoutInflater.from(this.activity)
                .inflate(R.layout.record_dialog_error_generic,null,false);
        TextView content = view.findViewById(R.id.tvMessage);
        TextView cta = view.findViewById(R.id.mCta);
        content.setText(text);
        cta.setText(ctaText);
        final Builder builder = new Builder(activity);
        builder.setView(view);
        builder.setCancelable(cancelable);
        if (clickListener != null) {
            view.findViewById(R.id.mCta).setOnClickListener(clickListener);
        }
        return builder;
    }
}
