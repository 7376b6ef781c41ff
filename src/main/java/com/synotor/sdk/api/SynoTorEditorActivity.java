/*
 * Entry point opened by an intent that carries a capture URL. The URL is accepted only when the
 * intent has data and its caller is the com.synotor.qr package. It is then stored in the recording
 * preferences and posted as an OnUpdateToStateRecorderEvent on the SDK bus if one exists. After
 * that the activity relaunches the host app's launcher activity and finishes. Every other case
 * shows a dialog that offers the store page and finishes the activity whichever button is pressed.
 */
package com.synotor.sdk.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.synotor.sdk.R;
import com.synotor.sdk.inner.Keys;
import com.synotor.sdk.inner.capture.state.OnUpdateToStateRecorderEvent;
import timber.log.Timber;

public final class SynoTorEditorActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editor_acitivty);

        Uri data = getIntent().getData();
        // getCallingActivity is non-null only when this activity was started for a result, so a
        // plain view intent falls through to the dialog.
        ComponentName callingActivity = getCallingActivity();

        if (data == null) {
            showDownloadDialog();
        } else {
            String webUrl = data.toString();

            if (callingActivity != null) {
                final boolean isCalledInQRApp = callingActivity.getPackageName().equals("com.synotor.qr");
                if (!isCalledInQRApp) {
                    showDownloadDialog();
                } else {
                    SharedPreferences settings = getSharedPreferences(Keys.RECORDING.FILE_NAME.getValue(), Context.MODE_PRIVATE);
                    // commit writes synchronously, so the URL is stored before the event is posted
                    // and the app is relaunched.
                    settings.edit().putString(Keys.RECORDING.VAR_CAPTURE_DATA.getValue(), webUrl).commit();

                    // The bus exists only after startSynoTor has run; without it the URL is still
                    // kept in the preferences.
                    if (SynoTor.getInstance() !=null && SynoTor.getInstance().getBus()!= null) {
                        SynoTor.getInstance().getBus().post(new OnUpdateToStateRecorderEvent(data));
                    }

                    launchDefaultActivity();
                    finish();
                }
            } else {
                showDownloadDialog();
            }
        }
    }

    private void showDownloadDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Please use SynoTor QR application to open this app in recording mode.");

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    openMarketPage();
                }
                finish();
            }
        };

        builder.setPositiveButton("Download SynoTor QR", clickListener);
        builder.setNegativeButton("Close app", clickListener);
        builder.show();
    }

    private void openMarketPage() {
        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
        marketIntent.setData(Uri.parse("market://details?id=com.synotor.qr"));
        // NEW_TASK opens the store page in its own task.
        marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(marketIntent);
    }

    private void launchDefaultActivity() {
        try {
            PackageManager pm = getPackageManager();
            String packageName = getApplicationContext().getPackageName();
            Intent startActivity = pm.getLaunchIntentForPackage(packageName);
            // CLEAR_TOP drops any activities above an existing launcher activity in the task. If
            // the package has no launch intent, the exception is logged and nothing starts.
            startActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(startActivity);
        } catch (Exception e) {
            Timber.e("startDefaultActivity() error: %s", e.getMessage());
        }
    }

}
