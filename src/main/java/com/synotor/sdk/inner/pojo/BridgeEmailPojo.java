/*
 * Maps the emailData JSON object and opens a system chooser with a pre-filled ACTION_SEND intent.
 * sendEmail returns true once the chooser starts and false when no activity can handle it, so true
 * means the chooser was shown, not that a message went out.
 */
package com.synotor.sdk.inner.pojo;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import timber.log.Timber;

public final class BridgeEmailPojo {

    @SerializedName("to")
    @Expose
    private String[] recipients;

    @SerializedName("subject")
    @Expose
    private String subject;

    @SerializedName("body")
    @Expose
    private String body;

    public boolean sendEmail(Context context) {
        boolean isEmailSent = false;

        Intent emailIntent = new Intent(Intent.ACTION_SEND);

        emailIntent.setType("plain/text");

        if (subject != null) {
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }

        if (body != null) {
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        }

        // An empty recipient array is treated like a missing one and leaves EXTRA_EMAIL unset.
        if (recipients != null && recipients.length > 0) {
            emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
        }

        try {
            Intent createChooser = Intent.createChooser(emailIntent, "");
            // NEW_TASK lets the chooser start even when the Context is not an Activity.
            createChooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(createChooser);
            isEmailSent = true;

        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Timber.e("sendEmail() No email clients found error: %s ", e.getMessage());
        }

        return isEmailSent;
    }
}
